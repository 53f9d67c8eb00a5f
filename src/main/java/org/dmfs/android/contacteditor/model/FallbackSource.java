/*
 * Builds the default set of contact data kinds that every contacts source starts from. Each
 * inflate method creates a DataKind for one ContactsContract mimetype and registers it through
 * addKind. It fills in fields and types only when that registration stored the new object, so
 * repeated inflation never duplicates entries. Each method then returns whatever kind
 * getKindForMimetype now holds. inflate calls the common kinds in a fixed order and records the
 * level with setInflatedLevel last. The SIP, group and relation kinds are defined here but only
 * invoked by subclasses such as GoogleSource.
 */
package org.dmfs.android.contacteditor.model;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;

import java.util.ArrayList;

import org.dmfs.android.contacteditor.FeatureManager;
import org.dmfs.android.contacteditor.R;

/**
 * The source of the phone account, which keeps contacts on the device only. Its kinds are the base of every account's kinds.
 */
public class FallbackSource extends ContactsSource
{
	/**
	 * Text keyboard with each word capitalised and the person-name variation; every name-like
	 * field uses it, including nickname and the related person in a relation.
	 */
	private static final int FLAGS_PERSON_NAME = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
	/**
	 * Plain text with sentence capitalisation; organization company and title add word
	 * capitalisation on top of it, and notes add multi-line input.
	 */
	private static final int FLAGS_TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

	/**
	 * Assigned by GoogleSource.inflate from the application's feature manager; nothing in this
	 * class reads or sets it.
	 */
	protected FeatureManager mFeatureManager;


	/**
	 * Only the phone account's title and icon are set here; the data kinds are built later when
	 * inflate runs.
	 */
	public FallbackSource()
	{
		titleRes = R.string.account_phone;
		iconRes = R.drawable.ic_launcher_phone;
	}


	/**
	 * The call order fixes the order in which kinds are registered with addKind, and the level is
	 * recorded only after all eleven kinds exist.
	 */
	@Override
	protected void inflate(Context context, int inflateLevel)
	{
		inflateStructuredName(inflateLevel);
		inflateNickname(inflateLevel);
		inflatePhone(inflateLevel);
		inflateEmail(inflateLevel);
		inflateStructuredPostal(inflateLevel);
		inflateIm(inflateLevel);
		inflateOrganization(inflateLevel);
		inflatePhoto(inflateLevel);
		inflateNote(inflateLevel);
		inflateWebsite(inflateLevel);
		inflateEvent(inflateLevel);

		setInflatedLevel(inflateLevel);
	}


	/**
	 * Adds a kind with types in the given column, unless this source has the kind already.
	 */
	private DataKind typedKind(DataKind kind, String typeColumn, EditType... types)
	{
		// addKind gives back the passed object only when it was newly stored; otherwise the
		// existing kind is returned untouched, so a second call for the same mimetype keeps the
		// first type list.
		DataKind added = addKind(kind);
		if (added == kind)
		{
			kind.typeColumn = typeColumn;
			// A fresh list replaces any previous one and keeps the types in argument order, e.g.
			// mobile, home and work first for phones.
			kind.typeList = new ArrayList<EditType>();
			for (EditType type : types)
			{
				kind.typeList.add(type);
			}
		}
		return added;
	}


	protected DataKind inflateStructuredName(int inflateLevel)
	{
		DataKind kind = new DataKind(StructuredName.CONTENT_ITEM_TYPE, R.string.nameLabelsGroup, -1);
		if (addKind(kind) == kind)
		{
			// At most one structured name per contact; given and family names are the only fields
			// not marked optional.
			kind.typeOverallMax = 1;
			kind.fieldList.add(new EditField(StructuredName.PREFIX, R.string.name_prefix, FLAGS_PERSON_NAME).setOptional(true));
			kind.fieldList.add(new EditField(StructuredName.GIVEN_NAME, R.string.name_given, FLAGS_PERSON_NAME));
			kind.fieldList.add(new EditField(StructuredName.MIDDLE_NAME, R.string.name_middle, FLAGS_PERSON_NAME).setOptional(true));
			kind.fieldList.add(new EditField(StructuredName.FAMILY_NAME, R.string.name_family, FLAGS_PERSON_NAME));
			kind.fieldList.add(new EditField(StructuredName.SUFFIX, R.string.name_suffix, FLAGS_PERSON_NAME).setOptional(true));
			kind.fieldList.add(new EditField(StructuredName.PHONETIC_GIVEN_NAME, R.string.name_phonetic_given, FLAGS_PERSON_NAME).setOptional(true));
			kind.fieldList.add(new EditField(StructuredName.PHONETIC_MIDDLE_NAME, R.string.name_phonetic_middle, FLAGS_PERSON_NAME).setOptional(true));
			kind.fieldList.add(new EditField(StructuredName.PHONETIC_FAMILY_NAME, R.string.name_phonetic_family, FLAGS_PERSON_NAME).setOptional(true));
		}
		// Returns the registered kind rather than the local one, so a kind added earlier for this
		// mimetype wins over this definition.
		return getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE);
	}


	protected DataKind inflateNickname(int inflateLevel)
	{
		DataKind kind = new DataKind(Nickname.CONTENT_ITEM_TYPE, R.string.nicknameLabelsGroup, 110);
		if (addKind(kind) == kind)
		{
			// Nickname is secondary and limited to one entry, with a single field labelled by the
			// group title.
			kind.secondary = true;
			kind.typeOverallMax = 1;
			kind.fieldList.add(new EditField(Nickname.NAME, R.string.nicknameLabelsGroup, FLAGS_PERSON_NAME));
		}
		return getKindForMimetype(Nickname.CONTENT_ITEM_TYPE);
	}


	protected DataKind inflatePhone(int inflateLevel)
	{
		DataKind kind = new DataKind(Phone.CONTENT_ITEM_TYPE, R.string.phoneLabelsGroup, 10);
		// Types are stored in Phone.TYPE; fax, pager and custom are secondary, and custom keeps
		// its free-text label in Phone.LABEL. The number field is added only when this call
		// registered the kind.
		if (typedKind(kind, Phone.TYPE, phoneType(Phone.TYPE_MOBILE), phoneType(Phone.TYPE_HOME), phoneType(Phone.TYPE_WORK),
			phoneType(Phone.TYPE_FAX_WORK).setSecondary(true), phoneType(Phone.TYPE_FAX_HOME).setSecondary(true),
			phoneType(Phone.TYPE_PAGER).setSecondary(true), phoneType(Phone.TYPE_OTHER),
			phoneType(Phone.TYPE_CUSTOM).setSecondary(true).setCustomColumn(Phone.LABEL)) == kind)
		{
			kind.fieldList.add(new EditField(Phone.NUMBER, R.string.phoneLabelsGroup, InputType.TYPE_CLASS_PHONE));
		}
		return getKindForMimetype(Phone.CONTENT_ITEM_TYPE);
	}


	/**
	 * Each type reuses the platform's label resource for that phone type constant, so no app
	 * strings are needed.
	 */
	private static EditType phoneType(int type)
	{
		return new EditType(type, Phone.getTypeLabelResource(type));
	}


	protected DataKind inflateEmail(int inflateLevel)
	{
		DataKind kind = new DataKind(Email.CONTENT_ITEM_TYPE, R.string.emailLabelsGroup, 15);
		// Among email types only custom is secondary, with its label in Email.LABEL; the address
		// field uses the email-address keyboard variation.
		if (typedKind(kind, Email.TYPE, emailType(Email.TYPE_HOME), emailType(Email.TYPE_WORK), emailType(Email.TYPE_OTHER),
			emailType(Email.TYPE_MOBILE), emailType(Email.TYPE_CUSTOM).setSecondary(true).setCustomColumn(Email.LABEL)) == kind)
		{
			kind.fieldList.add(new EditField(Email.DATA, R.string.emailLabelsGroup, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		}
		return getKindForMimetype(Email.CONTENT_ITEM_TYPE);
	}


	private static EditType emailType(int type)
	{
		return new EditType(type, Email.getTypeLabelResource(type));
	}


	protected DataKind inflateStructuredPostal(int inflateLevel)
	{
		DataKind kind = new DataKind(StructuredPostal.CONTENT_ITEM_TYPE, R.string.postalLabelsGroup, 25);
		if (typedKind(kind, StructuredPostal.TYPE, postalType(StructuredPostal.TYPE_HOME), postalType(StructuredPostal.TYPE_WORK),
			postalType(StructuredPostal.TYPE_OTHER), postalType(StructuredPostal.TYPE_CUSTOM).setSecondary(true).setCustomColumn(StructuredPostal.LABEL)) == kind)
		{
			// Shared flags for the address parts: postal-address variation with word
			// capitalisation. Street adds multi-line input and at least two lines, while postcode
			// uses plain text without these flags.
			int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			kind.fieldList.add(new EditField(StructuredPostal.STREET, R.string.postal_street, flags | InputType.TYPE_TEXT_FLAG_MULTI_LINE).setMinLines(2));
			kind.fieldList.add(new EditField(StructuredPostal.POBOX, R.string.postal_pobox, flags).setOptional(true));
			kind.fieldList.add(new EditField(StructuredPostal.NEIGHBORHOOD, R.string.postal_neighborhood, flags).setOptional(true));
			kind.fieldList.add(new EditField(StructuredPostal.CITY, R.string.postal_city, flags));
			kind.fieldList.add(new EditField(StructuredPostal.REGION, R.string.postal_region, flags).setOptional(true));
			kind.fieldList.add(new EditField(StructuredPostal.POSTCODE, R.string.postal_postcode, InputType.TYPE_CLASS_TEXT));
			kind.fieldList.add(new EditField(StructuredPostal.COUNTRY, R.string.postal_country, flags).setOptional(true));
		}
		return getKindForMimetype(StructuredPostal.CONTENT_ITEM_TYPE);
	}


	private static EditType postalType(int type)
	{
		return new EditType(type, StructuredPostal.getTypeLabelResource(type));
	}


	protected DataKind inflateIm(int inflateLevel)
	{
		DataKind kind = new DataKind(Im.CONTENT_ITEM_TYPE, R.string.imLabelsGroup, 20);
		// Types are keyed on Im.PROTOCOL rather than Im.TYPE, so the editor's choice selects the
		// service; custom protocols store their name in Im.CUSTOM_PROTOCOL.
		if (typedKind(kind, Im.PROTOCOL, imType(Im.PROTOCOL_AIM), imType(Im.PROTOCOL_MSN), imType(Im.PROTOCOL_YAHOO), imType(Im.PROTOCOL_SKYPE),
			imType(Im.PROTOCOL_QQ), imType(Im.PROTOCOL_GOOGLE_TALK), imType(Im.PROTOCOL_ICQ), imType(Im.PROTOCOL_JABBER),
			imType(Im.PROTOCOL_CUSTOM).setSecondary(true).setCustomColumn(Im.CUSTOM_PROTOCOL)) == kind)
		{
			// Since the type column is the protocol, Im.TYPE is never picked in the editor and is
			// given TYPE_OTHER through defaultValues instead.
			kind.defaultValues.put(Im.TYPE, Im.TYPE_OTHER);
			kind.fieldList.add(new EditField(Im.DATA, R.string.imLabelsGroup, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		}
		return getKindForMimetype(Im.CONTENT_ITEM_TYPE);
	}


	private static EditType imType(int protocol)
	{
		return new EditType(protocol, Im.getProtocolLabelResource(protocol));
	}


	protected DataKind inflateOrganization(int inflateLevel)
	{
		DataKind kind = new DataKind(Organization.CONTENT_ITEM_TYPE, R.string.organizationLabelsGroup, 30);
		// Work, other and custom types, with the custom label in Organization.LABEL. Company and
		// title are required and capitalised per word; department and job description are
		// optional.
		if (typedKind(kind, Organization.TYPE, orgType(Organization.TYPE_WORK), orgType(Organization.TYPE_OTHER),
			orgType(Organization.TYPE_CUSTOM).setSecondary(true).setCustomColumn(Organization.LABEL)) == kind)
		{
			kind.fieldList.add(new EditField(Organization.COMPANY, R.string.ghostData_company, FLAGS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
			kind.fieldList.add(new EditField(Organization.TITLE, R.string.ghostData_title, FLAGS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
			kind.fieldList.add(new EditField(Organization.DEPARTMENT, R.string.ghostData_department, FLAGS_TEXT).setOptional(true));
			kind.fieldList.add(new EditField(Organization.JOB_DESCRIPTION, R.string.ghostData_role, FLAGS_TEXT).setOptional(true));
		}
		return getKindForMimetype(Organization.CONTENT_ITEM_TYPE);
	}


	private static EditType orgType(int type)
	{
		return new EditType(type, Organization.getTypeLabelResource(type));
	}


	protected DataKind inflatePhoto(int inflateLevel)
	{
		// No title and no input type, at most one photo per contact, and a single PHOTO field.
		DataKind kind = new DataKind(Photo.CONTENT_ITEM_TYPE, -1, -1);
		if (addKind(kind) == kind)
		{
			kind.typeOverallMax = 1;
			kind.fieldList.add(new EditField(Photo.PHOTO, -1, -1));
		}
		return getKindForMimetype(Photo.CONTENT_ITEM_TYPE);
	}


	protected DataKind inflateNote(int inflateLevel)
	{
		// Notes are secondary, one per contact, and multi-line with at least two lines.
		DataKind kind = new DataKind(Note.CONTENT_ITEM_TYPE, R.string.label_notes, 120);
		if (addKind(kind) == kind)
		{
			kind.secondary = true;
			kind.typeOverallMax = 1;
			kind.fieldList.add(new EditField(Note.NOTE, R.string.label_notes, FLAGS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE).setMinLines(2));
		}
		return getKindForMimetype(Note.CONTENT_ITEM_TYPE);
	}


	protected DataKind inflateWebsite(int inflateLevel)
	{
		DataKind kind = new DataKind(Website.CONTENT_ITEM_TYPE, R.string.websiteLabelsGroup, 115);
		// Website labels come from this app's own string resources rather than platform label
		// lookups; custom keeps its label in Website.LABEL.
		if (typedKind(kind, Website.TYPE, new EditType(Website.TYPE_HOMEPAGE, R.string.website_homepage), new EditType(Website.TYPE_BLOG,
			R.string.website_blog), new EditType(Website.TYPE_PROFILE, R.string.website_profile), new EditType(Website.TYPE_HOME, R.string.website_home),
			new EditType(Website.TYPE_WORK, R.string.website_work), new EditType(Website.TYPE_FTP, R.string.website_ftp), new EditType(Website.TYPE_OTHER,
				R.string.website_other), new EditType(Website.TYPE_CUSTOM, R.string.website_custom).setSecondary(true).setCustomColumn(Website.LABEL)) == kind)
		{
			// Secondary, and new rows carry TYPE_OTHER as their default type.
			kind.secondary = true;
			kind.defaultValues.put(Website.TYPE, Website.TYPE_OTHER);
			kind.fieldList.add(new EditField(Website.URL, R.string.websiteLabelsGroup, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI));
		}
		return getKindForMimetype(Website.CONTENT_ITEM_TYPE);
	}


	protected DataKind inflateEvent(int inflateLevel)
	{
		DataKind kind = new DataKind(Event.CONTENT_ITEM_TYPE, R.string.eventLabelsGroup, 35);
		// Birthday is capped at one entry through setSpecificMax(1), while anniversary, other and
		// custom may repeat; the value is a date-only START_DATE field.
		if (typedKind(kind, Event.TYPE, new EditType(Event.TYPE_BIRTHDAY, R.string.event_birthday).setSpecificMax(1), new EditType(Event.TYPE_ANNIVERSARY,
			R.string.event_anniversary), new EditType(Event.TYPE_OTHER, R.string.event_other), new EditType(Event.TYPE_CUSTOM, R.string.event_custom)
			.setSecondary(true).setCustomColumn(Event.LABEL)) == kind)
		{
			kind.fieldList.add(new EditField(Event.START_DATE, R.string.eventLabelsGroup, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE));
		}
		return getKindForMimetype(Event.CONTENT_ITEM_TYPE);
	}


	/**
	 * Not called by inflate here; GoogleSource calls it only under a platform and feature check.
	 * Allows one secondary SIP address per contact, entered with the email-address keyboard.
	 */
	protected DataKind inflateSip(int inflateLevel)
	{
		DataKind kind = new DataKind(SipAddress.CONTENT_ITEM_TYPE, R.string.label_sip_address, 125);
		if (addKind(kind) == kind)
		{
			kind.secondary = true;
			kind.typeOverallMax = 1;
			kind.fieldList.add(new EditField(SipAddress.SIP_ADDRESS, R.string.label_sip_address, InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		}
		return getKindForMimetype(SipAddress.CONTENT_ITEM_TYPE);
	}


	/**
	 * Group membership gets no fields or types; only the kind is registered so getKindForMimetype
	 * can return it.
	 */
	protected DataKind inflateGroup(int inflateLevel)
	{
		DataKind kind = new DataKind(GroupMembership.CONTENT_ITEM_TYPE, R.string.label_groups, 40);
		addKind(kind);
		return getKindForMimetype(GroupMembership.CONTENT_ITEM_TYPE);
	}


	/**
	 * Relation types take their labels from the platform through relationType; the related
	 * person's name is one secondary field with person-name input.
	 */
	protected DataKind inflateRelation(int inflateLevel)
	{
		DataKind kind = new DataKind(Relation.CONTENT_ITEM_TYPE, R.string.label_relation, 130);
		if (typedKind(kind, Relation.TYPE, relationType(Relation.TYPE_ASSISTANT), relationType(Relation.TYPE_BROTHER), relationType(Relation.TYPE_CHILD),
			relationType(Relation.TYPE_DOMESTIC_PARTNER), relationType(Relation.TYPE_FATHER), relationType(Relation.TYPE_FRIEND),
			relationType(Relation.TYPE_MANAGER), relationType(Relation.TYPE_MOTHER), relationType(Relation.TYPE_PARENT), relationType(Relation.TYPE_PARTNER),
			relationType(Relation.TYPE_REFERRED_BY), relationType(Relation.TYPE_RELATIVE), relationType(Relation.TYPE_SISTER),
			relationType(Relation.TYPE_SPOUSE), relationType(Relation.TYPE_CUSTOM).setSecondary(true).setCustomColumn(Relation.LABEL)) == kind)
		{
			kind.secondary = true;
			kind.fieldList.add(new EditField(Relation.NAME, R.string.label_relation, FLAGS_PERSON_NAME));
		}
		return getKindForMimetype(Relation.CONTENT_ITEM_TYPE);
	}


	private static EditType relationType(int type)
	{
		return new EditType(type, Relation.getTypeLabelResource(type));
	}
}
