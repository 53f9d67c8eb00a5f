/*
 * Enforces the limits a ContactsSource sets on a raw contact's rows. Counting helpers tell how
 * many visible rows a kind or a type has. insertChild uses them to add rows with a sensible type,
 * and parseExtras feeds insert-intent extras through it. trimEmpty runs before saving and marks
 * deleted the rows and new raw contacts that hold nothing. Rows marked deleted are left out of
 * every count.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contacteditor.ContactsUtils;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.ContactsSource.EditField;
import org.dmfs.android.contacteditor.model.ContactsSource.EditType;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

/**
 * Rules for changing an {@link EntityDelta} within the limits of its {@link ContactsSource}.
 */
public class EntityModifier
{
	public static boolean hasEditTypes(DataKind kind)
	{
		return kind.typeList != null && kind.typeList.size() > 0;
	}


	/**
	 * Returns true if the state may get another row of the kind.
	 */
	public static boolean canInsert(EntityDelta state, DataKind kind)
	{
		// A negative maximum means no limit. With typeOverallMax 1 and one visible row the answer
		// is false; deleted rows don't count.
		return kind.typeOverallMax < 0 || state.getMimeEntriesCount(kind.mimeType, true) < kind.typeOverallMax;
	}


	/**
	 * Returns the type of the entry, or null if it has none or one the kind doesn't know.
	 */
	public static EditType getCurrentType(ValuesDelta entry, DataKind kind)
	{
		if (!hasEditTypes(kind))
		{
			return null;
		}
		// A row with no type value, or with one not in typeList, gets null.
		Integer rawValue = entry.getAsInteger(kind.typeColumn);
		for (EditType type : kind.typeList)
		{
			if (rawValue != null && type.rawValue == rawValue)
			{
				return type;
			}
		}
		return null;
	}


	/**
	 * Returns the types that another row may take: those below their own limit, and always the given type.
	 */
	public static List<EditType> getValidTypes(EntityDelta state, DataKind kind, EditType forceInclude)
	{
		List<EditType> validTypes = new ArrayList<EditType>();
		if (!hasEditTypes(kind))
		{
			return validTypes;
		}
		for (EditType type : kind.typeList)
		{
			// forceInclude keeps a row's own type choosable when that type's limit is reached.
			// With specificMax 1 and one HOME row, HOME is left out unless it is forced.
			if (type == forceInclude || type.specificMax < 0 || countType(state, kind, type) < type.specificMax)
			{
				validTypes.add(type);
			}
		}
		return validTypes;
	}


	private static int countType(EntityDelta state, DataKind kind, EditType type)
	{
		int count = 0;
		for (ValuesDelta entry : state.getMimeEntries(kind.mimeType))
		{
			if (entry.isVisible() && getCurrentType(entry, kind) == type)
			{
				count++;
			}
		}
		return count;
	}


	/**
	 * Adds a new row of the kind with its default values and the first valid primary type that no row uses yet, else the first valid primary type.
	 */
	public static ValuesDelta insertChild(EntityDelta state, DataKind kind)
	{
		ContentValues values = new ContentValues(kind.defaultValues);
		values.put(Data.MIMETYPE, kind.mimeType);
		EditType best = null;
		for (EditType type : getValidTypes(state, kind, null))
		{
			// Secondary types are never picked. Once best is a used type, the next unused type
			// replaces it and then stays. For HOME used and WORK and MOBILE unused, HOME gives way
			// to WORK, and MOBILE does not displace WORK because WORK is unused.
			if (!type.secondary && (best == null || countType(state, kind, best) > 0 && countType(state, kind, type) == 0))
			{
				best = type;
			}
		}
		// With no valid primary type, the row gets no type value at all.
		if (best != null)
		{
			values.put(kind.typeColumn, best.rawValue);
		}
		// fromAfter gives the row a temporary negative _id.
		return state.addEntry(ValuesDelta.fromAfter(values));
	}


	/**
	 * Adds an empty row of the mime type if the source has the kind and the state has no visible row of it.
	 */
	public static void ensureKindExists(EntityDelta state, ContactsSource source, String mimeType)
	{
		DataKind kind = source.getKindForMimetype(mimeType);
		if (kind != null && state.getMimeEntriesCount(mimeType, true) == 0)
		{
			insertChild(state, kind);
		}
	}


	/**
	 * Marks template rows and new or edited rows whose fields are all blank deleted, and new raw contacts that are left with nothing but group memberships.
	 * Rows left as read stay, whatever columns hold their data.
	 */
	public static void trimEmpty(EntitySet set, Sources sources)
	{
		if (set == null)
		{
			return;
		}
		for (EntityDelta state : set)
		{
			// Level 3, so the kinds carry their fields.
			ContactsSource source = sources.getInflatedSource(state.getValues().getAsString(RawContacts.ACCOUNT_TYPE), 3);
			boolean hasValues = false;
			for (DataKind kind : source.getSortedDataKinds())
			{
				for (ValuesDelta entry : state.getMimeEntries(kind.mimeType))
				{
					if (!entry.isVisible())
					{
						continue;
					}
					// Kinds without fields are never trimmed, and no-op rows stay. Otherwise a
					// template row is deleted even if it has been filled in, and any other row is
					// deleted only if every field is blank.
					if (!kind.fieldList.isEmpty() && !entry.isNoop() && (entry.isFromTemplate() || isEmpty(entry, kind)))
					{
						entry.markDeleted();
					}
					else if (!GroupMembership.CONTENT_ITEM_TYPE.equals(kind.mimeType))
					{
						// Group memberships alone don't make a raw contact worth keeping; any
						// other kept row does.
						hasValues = true;
					}
				}
			}
			// Only new raw contacts are deleted; existing ones are kept however empty they are.
			if (state.isContactInsert() && !hasValues)
			{
				state.markDeleted();
			}
		}
	}


	private static boolean isEmpty(ValuesDelta entry, DataKind kind)
	{
		for (EditField field : kind.fieldList)
		{
			// Whitespace-only text counts as blank.
			if (ContactsUtils.isGraphic(entry.getAsString(field.column)))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Adds the values of {@link Insert} extras as rows of the kinds the source has.
	 */
	public static void parseExtras(Context context, ContactsSource source, EntityDelta state, Bundle extras)
	{
		if (extras == null)
		{
			return;
		}

		DataKind kind = source.getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE);
		String name = extras.getString(Insert.NAME);
		String phoneticName = extras.getString(Insert.PHONETIC_NAME);
		if (kind != null && (ContactsUtils.isGraphic(name) || ContactsUtils.isGraphic(phoneticName)))
		{
			// When the kind is full, the name goes into the first visible row instead of a new
			// one.
			ValuesDelta child = canInsert(state, kind) ? insertChild(state, kind) : firstVisible(state, kind);
			if (ContactsUtils.isGraphic(name))
			{
				// The last word is the family name, the words before it the given name.
				name = name.trim();
				// For example, Alpha Beta Gamma gives the given name Alpha Beta and the family
				// name Gamma; the single word Alpha sets only the given name.
				int split = name.lastIndexOf(' ');
				child.put(StructuredName.GIVEN_NAME, split < 0 ? name : name.substring(0, split).trim());
				if (split >= 0)
				{
					child.put(StructuredName.FAMILY_NAME, name.substring(split + 1));
				}
			}
			if (ContactsUtils.isGraphic(phoneticName))
			{
				child.put(StructuredName.PHONETIC_GIVEN_NAME, phoneticName);
			}
		}

		kind = source.getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
		// Only the first phone, email, postal address and IM may be marked primary.
		parseExtras(state, kind, extras, Insert.PHONE_TYPE, Insert.PHONE, Phone.NUMBER, Insert.PHONE_ISPRIMARY);
		parseExtras(state, kind, extras, Insert.SECONDARY_PHONE_TYPE, Insert.SECONDARY_PHONE, Phone.NUMBER, null);
		parseExtras(state, kind, extras, Insert.TERTIARY_PHONE_TYPE, Insert.TERTIARY_PHONE, Phone.NUMBER, null);

		kind = source.getKindForMimetype(Email.CONTENT_ITEM_TYPE);
		parseExtras(state, kind, extras, Insert.EMAIL_TYPE, Insert.EMAIL, Email.DATA, Insert.EMAIL_ISPRIMARY);
		parseExtras(state, kind, extras, Insert.SECONDARY_EMAIL_TYPE, Insert.SECONDARY_EMAIL, Email.DATA, null);
		parseExtras(state, kind, extras, Insert.TERTIARY_EMAIL_TYPE, Insert.TERTIARY_EMAIL, Email.DATA, null);

		kind = source.getKindForMimetype(StructuredPostal.CONTENT_ITEM_TYPE);
		// The whole postal extra goes into the street column.
		parseExtras(state, kind, extras, Insert.POSTAL_TYPE, Insert.POSTAL, StructuredPostal.STREET, Insert.POSTAL_ISPRIMARY);

		kind = source.getKindForMimetype(Im.CONTENT_ITEM_TYPE);
		parseExtras(state, kind, extras, Insert.IM_PROTOCOL, Insert.IM_HANDLE, Im.DATA, Insert.IM_ISPRIMARY);

		kind = source.getKindForMimetype(Organization.CONTENT_ITEM_TYPE);
		String company = extras.getString(Insert.COMPANY);
		String title = extras.getString(Insert.JOB_TITLE);
		// Unlike the name, company and title are dropped when the kind is full.
		if (kind != null && canInsert(state, kind) && (ContactsUtils.isGraphic(company) || ContactsUtils.isGraphic(title)))
		{
			ValuesDelta child = insertChild(state, kind);
			// Either value may be null when only the other extra is given.
			child.put(Organization.COMPANY, company);
			child.put(Organization.TITLE, title);
		}

		kind = source.getKindForMimetype(Note.CONTENT_ITEM_TYPE);
		// Notes take no type extra and no primary extra.
		parseExtras(state, kind, extras, null, Insert.NOTES, Note.NOTE, null);
	}


	private static ValuesDelta firstVisible(EntityDelta state, DataKind kind)
	{
		for (ValuesDelta entry : state.getMimeEntries(kind.mimeType))
		{
			if (entry.isVisible())
			{
				return entry;
			}
		}
		return null;
	}


	/**
	 * Adds a row with the extra's value in the column. A type extra is either a type's raw value or the label of a custom type.
	 */
	private static void parseExtras(EntityDelta state, DataKind kind, Bundle extras, String typeExtra, String valueExtra, String column, String primaryExtra)
	{
		CharSequence value = extras.getCharSequence(valueExtra);
		// Skipped when the source lacks the kind, the value is blank, or the kind is full.
		if (kind == null || !ContactsUtils.isGraphic(value) || !canInsert(state, kind))
		{
			return;
		}
		ValuesDelta child = insertChild(state, kind);
		child.put(column, value.toString());

		// Overrides the type that insertChild chose; an Integer is used as the raw value without
		// being checked against typeList.
		Object type = typeExtra == null ? null : extras.get(typeExtra);
		if (type instanceof Integer)
		{
			child.put(kind.typeColumn, (Integer) type);
		}
		else if (type instanceof String && hasEditTypes(kind))
		{
			// A String is a custom label. It goes into the first type that has a custom column,
			// and that type's raw value is set; if no type has a custom column, the type
			// insertChild chose stays.
			for (EditType editType : kind.typeList)
			{
				if (editType.customColumn != null)
				{
					child.put(kind.typeColumn, editType.rawValue);
					child.put(editType.customColumn, (String) type);
					break;
				}
			}
		}
		// getBoolean gives false when the extra is absent.
		if (primaryExtra != null && extras.getBoolean(primaryExtra))
		{
			child.put(Data.IS_PRIMARY, 1);
		}
	}
}
