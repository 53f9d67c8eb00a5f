/*
 * Tracks the edits to one raw contact. Each row, whether the raw contact itself or one of its data
 * rows, is a ValuesDelta that keeps the values read apart from the values put since, plus a delete
 * mark. Data rows are grouped by their MIMETYPE value. fromBefore wraps what was read, editors put
 * new values into the rows, mergeAfter replays those edits onto a freshly read copy, and buildDiff
 * turns them into provider operations. Both classes are Parcelable, so the edit state survives
 * being saved and restored.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A raw contact and its data rows, as read and as edited. The edits are written back by {@link #buildDiff(ArrayList)}.
 */
public class EntityDelta implements Parcelable
{
	private final ValuesDelta mValues;
	/**
	 * Lists are created on first lookup by getMimeEntries, so a mime type may map to an empty
	 * list.
	 */
	private final HashMap<String, ArrayList<ValuesDelta>> mEntries = new HashMap<String, ArrayList<ValuesDelta>>();


	public EntityDelta(ValuesDelta values)
	{
		mValues = values;
	}


	/**
	 * Wraps a raw contact as read, with no edits yet.
	 */
	public static EntityDelta fromBefore(Entity before)
	{
		EntityDelta entity = new EntityDelta(ValuesDelta.fromBefore(before.getEntityValues()));
		for (ContentValues child : before.getSubValues())
		{
			entity.addEntry(ValuesDelta.fromBefore(child));
		}
		return entity;
	}


	/**
	 * Replays the local edits on the freshly read remote raw contact. Returns the merged entity, or null when an existing raw contact is gone remotely.
	 */
	static EntityDelta mergeAfter(EntityDelta remote, EntityDelta local)
	{
		if (remote == null)
		{
			// A new local raw contact has nothing remote to merge with and is kept whole; an
			// existing one that is gone remotely loses all its edits.
			return local.isContactInsert() ? local : null;
		}
		remote.mValues.mergeLocal(local.mValues);
		for (ArrayList<ValuesDelta> children : local.mEntries.values())
		{
			for (ValuesDelta child : children)
			{
				// New local rows are added to the remote copy unless they are deleted, since a
				// deleted row that was never saved needs no write.
				if (child.isInsert())
				{
					if (child.isVisible())
					{
						remote.addEntry(child);
					}
					continue;
				}
				// Existing rows are matched by _id across all mime types; a row that is gone
				// remotely loses its local edits.
				ValuesDelta remoteChild = remote.getEntry(child.getId());
				if (remoteChild != null)
				{
					remoteChild.mergeLocal(child);
				}
			}
		}
		return remote;
	}


	public ValuesDelta getValues()
	{
		return mValues;
	}


	/**
	 * Returns the rows of the given mime type, an empty list when there are none.
	 */
	public ArrayList<ValuesDelta> getMimeEntries(String mimeType)
	{
		// Stores the new empty list, so later adds through the returned list land in the entity.
		ArrayList<ValuesDelta> entries = mEntries.get(mimeType);
		if (entries == null)
		{
			entries = new ArrayList<ValuesDelta>();
			mEntries.put(mimeType, entries);
		}
		return entries;
	}


	public boolean hasMimeEntries(String mimeType)
	{
		// Checks for emptiness too, since getMimeEntries may have left an empty list behind.
		return mEntries.containsKey(mimeType) && !mEntries.get(mimeType).isEmpty();
	}


	public int getMimeEntriesCount(String mimeType, boolean onlyVisible)
	{
		int count = 0;
		for (ValuesDelta entry : getMimeEntries(mimeType))
		{
			if (!onlyVisible || entry.isVisible())
			{
				count++;
			}
		}
		return count;
	}


	private ValuesDelta getEntry(Long id)
	{
		for (ArrayList<ValuesDelta> children : mEntries.values())
		{
			for (ValuesDelta child : children)
			{
				if (id.equals(child.getId()))
				{
					return child;
				}
			}
		}
		return null;
	}


	public ValuesDelta addEntry(ValuesDelta entry)
	{
		// The row's MIMETYPE picks the list, so it must be set before adding; a row without one
		// goes under the null key.
		getMimeEntries(entry.getAsString(Data.MIMETYPE)).add(entry);
		return entry;
	}


	/**
	 * Returns true if a visible row of the entry's mime type has the same values, leaving out the ignored columns.
	 */
	public boolean containsEntryIgnore(ValuesDelta entry, Set<String> ignore)
	{
		for (ValuesDelta child : getMimeEntries(entry.getAsString(Data.MIMETYPE)))
		{
			if (child.isVisible() && child.sameValues(entry, ignore))
			{
				return true;
			}
		}
		return false;
	}


	public boolean isContactInsert()
	{
		return mValues.isInsert();
	}


	public void markDeleted()
	{
		mValues.markDeleted();
	}


	public boolean isVisible()
	{
		return mValues.isVisible();
	}


	/**
	 * Adds the operations that write this raw contact's edits. Updates of an existing raw contact follow an assert of its version, so they fail when it
	 * changed underneath.
	 */
	void buildDiff(ArrayList<ContentProviderOperation> diff)
	{
		if (mValues.isInsert())
		{
			// A new raw contact that is deleted before saving writes nothing.
			if (mValues.isVisible())
			{
				// This is the position the raw contact insert will have in the whole batch, and
				// each data insert refers back to it for its RAW_CONTACT_ID. With 3 operations
				// already in diff, the raw contact is operation 3 and its rows take their id from
				// result 3.
				int insertIndex = diff.size();
				diff.add(mValues.buildDiff(RawContacts.CONTENT_URI).build());
				for (ArrayList<ValuesDelta> children : mEntries.values())
				{
					for (ValuesDelta child : children)
					{
						if (child.isVisible())
						{
							diff.add(child.buildDiff(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, insertIndex).build());
						}
					}
				}
			}
			return;
		}

		Long rawContactId = mValues.getId();
		if (!mValues.isVisible())
		{
			// Only the raw contact is deleted; the edits to its data rows are not written.
			diff.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)).build());
			return;
		}

		// The writes are collected apart so that the version assert is added only when there is
		// something to write, and so that it comes ahead of those writes.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = mValues.buildDiff(RawContacts.CONTENT_URI);
		if (builder != null)
		{
			operations.add(builder.build());
		}
		for (ArrayList<ValuesDelta> children : mEntries.values())
		{
			for (ValuesDelta child : children)
			{
				builder = child.buildDiff(Data.CONTENT_URI);
				if (builder != null)
				{
					if (child.isInsert())
					{
						// An existing raw contact has a real id, so its new rows take that id
						// directly instead of a back reference.
						builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
					}
					operations.add(builder.build());
				}
			}
		}
		if (!operations.isEmpty())
		{
			// Expects exactly one raw contact with this id and the VERSION that was read, for
			// example 7. If the provider has since moved the version on, the count is 0, the
			// assert fails and the batch stops ahead of this raw contact's writes.
			diff.add(ContentProviderOperation.newAssertQuery(RawContacts.CONTENT_URI)
				.withSelection(RawContacts._ID + "=?", new String[] { String.valueOf(rawContactId) })
				.withValue(RawContacts.VERSION, mValues.getAsLong(RawContacts.VERSION)).withExpectedCount(1).build());
			diff.addAll(operations);
		}
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(mValues, flags);
		// Rows are flattened into one count-prefixed list; createFromParcel regroups them by
		// MIMETYPE through addEntry.
		ArrayList<ValuesDelta> children = new ArrayList<ValuesDelta>();
		for (ArrayList<ValuesDelta> entries : mEntries.values())
		{
			children.addAll(entries);
		}
		dest.writeInt(children.size());
		for (ValuesDelta child : children)
		{
			dest.writeParcelable(child, flags);
		}
	}

	public static final Parcelable.Creator<EntityDelta> CREATOR = new Parcelable.Creator<EntityDelta>()
	{
		@Override
		public EntityDelta createFromParcel(Parcel in)
		{
			EntityDelta entity = new EntityDelta(in.readParcelable(Entity.sClassLoader));
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				entity.addEntry(in.readParcelable(Entity.sClassLoader));
			}
			return entity;
		}


		@Override
		public EntityDelta[] newArray(int size)
		{
			return new EntityDelta[size];
		}
	};

	/**
	 * One row: the values as read (none for a new row) and the values put since.
	 */
	public static class ValuesDelta implements Parcelable
	{
		/**
		 * Starts below -1, which callers use for "no row".
		 */
		private static long sNextInsertId = -2;

		/**
		 * Null for a row that was never read, which is what isInsert tests.
		 */
		private ContentValues mBefore;
		/**
		 * The values put since reading; for a new row, all of its values, including the temporary
		 * _id.
		 */
		private ContentValues mAfter = new ContentValues();
		private boolean mDeleted;
		private boolean mFromTemplate;


		/**
		 * mAfter starts empty, so every value comes from the row as read until something is put.
		 */
		public static ValuesDelta fromBefore(ContentValues before)
		{
			ValuesDelta values = new ValuesDelta();
			values.mBefore = before;
			return values;
		}


		/**
		 * A new row with the given values. It gets a negative temporary _id, so editors can tell new rows apart before they are saved.
		 */
		public static synchronized ValuesDelta fromAfter(ContentValues after)
		{
			// The given object becomes mAfter and has the _id put into it, so the caller's
			// ContentValues changes too. Successive calls hand out -2, -3, -4, and static
			// synchronized keeps those ids unique across threads.
			ValuesDelta values = new ValuesDelta();
			values.mAfter = after;
			after.put(BaseColumns._ID, sNextInsertId--);
			return values;
		}


		/**
		 * Returns the values of a new row without its temporary _id.
		 */
		private ContentValues getInsertValues()
		{
			// Copies the values so the temporary _id stays in mAfter for lookups such as getId.
			ContentValues values = new ContentValues(mAfter);
			values.remove(BaseColumns._ID);
			return values;
		}


		/**
		 * Returns the values that hold the key: the ones put since reading, else the ones read; null when neither holds it.
		 */
		private ContentValues valuesOf(String key)
		{
			// containsKey holds even for a value put as null, so putting null hides the value that
			// was read.
			return mAfter.containsKey(key) ? mAfter : mBefore;
		}


		public String getAsString(String key)
		{
			ContentValues values = valuesOf(key);
			return values == null ? null : values.getAsString(key);
		}


		public Long getAsLong(String key)
		{
			ContentValues values = valuesOf(key);
			return values == null ? null : values.getAsLong(key);
		}


		public Integer getAsInteger(String key)
		{
			ContentValues values = valuesOf(key);
			return values == null ? null : values.getAsInteger(key);
		}


		public byte[] getAsByteArray(String key)
		{
			ContentValues values = valuesOf(key);
			return values == null ? null : values.getAsByteArray(key);
		}


		public Long getId()
		{
			// Negative for new rows made by fromAfter; the _id that was read otherwise.
			return getAsLong(BaseColumns._ID);
		}


		public boolean isInsert()
		{
			return mBefore == null;
		}


		public boolean isVisible()
		{
			return !mDeleted;
		}


		public void markDeleted()
		{
			mDeleted = true;
		}


		/**
		 * True if writing this row changes nothing.
		 */
		public boolean isNoop()
		{
			// A new row is a no-op only when deleted, because it was never saved. An existing row
			// is a no-op only when it is kept and unchanged, so a deleted existing row is never a
			// no-op.
			return isInsert() ? mDeleted : !mDeleted && getChanges().size() == 0;
		}


		/**
		 * Marks a row that only stands ready to be filled in; trimming drops it.
		 */
		public void setFromTemplate(boolean fromTemplate)
		{
			mFromTemplate = fromTemplate;
		}


		public boolean isFromTemplate()
		{
			return mFromTemplate;
		}


		public void put(String key, String value)
		{
			mAfter.put(key, value);
		}


		public void put(String key, int value)
		{
			mAfter.put(key, value);
		}


		public void put(String key, long value)
		{
			mAfter.put(key, value);
		}


		public void put(String key, byte[] value)
		{
			mAfter.put(key, value);
		}


		/**
		 * Returns a copy of the values read with the values put since on top.
		 */
		public ContentValues getCompleteValues()
		{
			ContentValues values = new ContentValues();
			if (mBefore != null)
			{
				values.putAll(mBefore);
			}
			// Put second, so values put since win over the values read for the same key.
			values.putAll(mAfter);
			return values;
		}


		/**
		 * Returns the values put since reading that differ from the values read.
		 */
		private ContentValues getChanges()
		{
			// With before {data1: a} and after {data1: a, data2: b}, the changes are {data2: b}.
			// For a new row nothing is removed.
			ContentValues changes = new ContentValues(mAfter);
			for (String key : mAfter.keySet())
			{
				if (mBefore != null && sameValue(mAfter, mBefore, key))
				{
					changes.remove(key);
				}
			}
			return changes;
		}


		private static boolean sameValue(ContentValues one, ContentValues two, String key)
		{
			Object oneValue = one.get(key);
			Object twoValue = two.get(key);
			// Byte arrays compare by content, and a byte array never equals a value that is not an
			// array.
			if (oneValue instanceof byte[] || twoValue instanceof byte[])
			{
				return oneValue instanceof byte[] && twoValue instanceof byte[] && Arrays.equals((byte[]) oneValue, (byte[]) twoValue);
			}
			// Everything else compares by its string form, so Long 1 equals String 1, and a
			// missing key equals a null value.
			return TextUtils.equals(one.getAsString(key), two.getAsString(key));
		}


		boolean sameValues(ValuesDelta other, Set<String> ignore)
		{
			ContentValues mine = getCompleteValues();
			ContentValues others = other.getCompleteValues();
			// Uses the union of both rows' keys, minus the ignored ones; a key found on one side
			// only still matches if its value there is null.
			Set<String> keys = new HashSet<String>(mine.keySet());
			keys.addAll(others.keySet());
			keys.removeAll(ignore);
			for (String key : keys)
			{
				if (!sameValue(mine, others, key))
				{
					return false;
				}
			}
			return true;
		}


		/**
		 * Puts the local row's edits and delete on this row.
		 */
		void mergeLocal(ValuesDelta local)
		{
			// Local values overwrite remote values of the same key, a local delete sticks, and the
			// template mark follows the local row.
			mAfter.putAll(local.mAfter);
			mDeleted |= local.mDeleted;
			mFromTemplate = local.mFromTemplate;
		}


		/**
		 * Returns the operation that writes this row to the given table, or null when nothing changed.
		 */
		ContentProviderOperation.Builder buildDiff(Uri tableUri)
		{
			if (isInsert())
			{
				// A new row inserts its values without the temporary _id; a deleted new row writes
				// nothing.
				return mDeleted ? null : ContentProviderOperation.newInsert(tableUri).withValues(getInsertValues());
			}
			Uri rowUri = ContentUris.withAppendedId(tableUri, getId());
			if (mDeleted)
			{
				return ContentProviderOperation.newDelete(rowUri);
			}
			ContentValues changes = getChanges();
			// Only changed columns are written. The result is null when none changed, so unchanged
			// rows add no operation.
			return changes.size() == 0 ? null : ContentProviderOperation.newUpdate(rowUri).withValues(changes);
		}


		@Override
		public int describeContents()
		{
			return 0;
		}


		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// The field order here must match createFromParcel; mBefore is null for new rows.
			dest.writeParcelable(mBefore, flags);
			dest.writeParcelable(mAfter, flags);
			dest.writeInt(mDeleted ? 1 : 0);
			dest.writeInt(mFromTemplate ? 1 : 0);
		}

		public static final Parcelable.Creator<ValuesDelta> CREATOR = new Parcelable.Creator<ValuesDelta>()
		{
			@Override
			public ValuesDelta createFromParcel(Parcel in)
			{
				ValuesDelta values = new ValuesDelta();
				values.mBefore = in.readParcelable(Entity.sClassLoader);
				values.mAfter = in.readParcelable(Entity.sClassLoader);
				values.mDeleted = in.readInt() != 0;
				values.mFromTemplate = in.readInt() != 0;
				return values;
			}


			@Override
			public ValuesDelta[] newArray(int size)
			{
				return new ValuesDelta[size];
			}
		};
	}
}
