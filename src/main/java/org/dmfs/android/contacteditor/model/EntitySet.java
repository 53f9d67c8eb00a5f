/*
 * Holds every raw contact of one edit and turns them into a single batch. fromQuery reads raw
 * contacts and their data rows from RawContactsEntity, and mergeAfter replays the local edits onto
 * a fresh read after the provider has changed underneath. buildDiff concatenates each entity's
 * operations, then adds aggregation exceptions that either split all raw contacts apart or join
 * new ones to the edited contact. The split flag travels with merges and parcels.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The raw contacts being edited together.
 */
public class EntitySet extends ArrayList<EntityDelta> implements Parcelable
{
	/**
	 * Raw contact columns are copied from the first cursor row of each raw contact; readColumns
	 * skips any the cursor lacks.
	 */
	private static final String[] RAW_CONTACT_COLUMNS = { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE,
		RawContacts.SOURCE_ID, RawContacts.VERSION, RawContacts.DIRTY, RawContacts.DELETED };
	private static final String[] DATA_COLUMNS = { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY, Data.IS_SUPER_PRIMARY, Data.DATA1, Data.DATA2,
		Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14,
		Data.DATA15, Data.SYNC1, Data.SYNC2, Data.SYNC3, Data.SYNC4 };

	/**
	 * Set when the raw contacts are to be saved apart.
	 */
	private boolean mSplitRawContacts;


	/**
	 * Reads the raw contacts that match the selection, with their data rows.
	 */
	public static EntitySet fromQuery(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder)
	{
		// Keeps raw contacts in the order first met, so sortOrder decides the set's order.
		LinkedHashMap<Long, Entity> entities = new LinkedHashMap<Long, Entity>();
		Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, null, selection, selectionArgs, sortOrder);
		try
		{
			while (c.moveToNext())
			{
				// The cursor has one row per data row, so a raw contact's columns repeat and are
				// read only once.
				long rawContactId = c.getLong(c.getColumnIndexOrThrow(RawContacts._ID));
				Entity entity = entities.get(rawContactId);
				if (entity == null)
				{
					entity = new Entity(readColumns(c, RAW_CONTACT_COLUMNS, new ContentValues()));
					entities.put(rawContactId, entity);
				}
				int dataId = c.getColumnIndexOrThrow(RawContactsEntity.DATA_ID);
				// A null DATA_ID adds no data row, so a raw contact without data still gets its
				// entity.
				if (!c.isNull(dataId))
				{
					ContentValues values = new ContentValues();
					// _ID here holds the raw contact id, so the data row's id is taken from
					// DATA_ID.
					values.put(Data._ID, c.getLong(dataId));
					entity.addSubValue(readColumns(c, DATA_COLUMNS, values));
				}
			}
		}
		finally
		{
			c.close();
		}

		EntitySet state = new EntitySet();
		for (Entity entity : entities.values())
		{
			state.add(EntityDelta.fromBefore(entity));
		}
		return state;
	}


	private static ContentValues readColumns(Cursor c, String[] columns, ContentValues values)
	{
		for (String column : columns)
		{
			int index = c.getColumnIndex(column);
			if (index < 0)
			{
				continue;
			}
			// Keeps the cursor's types: integers become Long and blobs become byte arrays, which
			// ValuesDelta compares by string form and by content; other types are read as strings.
			switch (c.getType(index))
			{
				case Cursor.FIELD_TYPE_NULL:
					values.putNull(column);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					values.put(column, c.getLong(index));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					values.put(column, c.getBlob(index));
					break;
				default:
					values.put(column, c.getString(index));
			}
		}
		return values;
	}


	public static EntitySet fromSingle(EntityDelta delta)
	{
		EntitySet state = new EntitySet();
		state.add(delta);
		return state;
	}


	/**
	 * Replays the local edits on the freshly read remote set and returns it.
	 */
	public static EntitySet mergeAfter(EntitySet remote, EntitySet local)
	{
		for (EntityDelta localEntity : local)
		{
			// New local raw contacts get null, so EntityDelta.mergeAfter returns them unchanged
			// and they are appended.
			EntityDelta remoteEntity = localEntity.isContactInsert() ? null : remote.getByRawContactId(localEntity.getValues().getId());
			EntityDelta merged = EntityDelta.mergeAfter(remoteEntity, localEntity);
			// Matched raw contacts were merged in place; an existing one that is gone remotely
			// comes back null and is dropped.
			if (remoteEntity == null && merged != null)
			{
				remote.add(merged);
			}
		}
		remote.mSplitRawContacts = local.mSplitRawContacts;
		return remote;
	}


	/**
	 * Returns the operations that write all edits in one batch, followed by aggregation exceptions: a split keeps every raw contact apart; otherwise
	 * each new raw contact is kept together with the first existing raw contact, or in a new contact with the first new one, so that the edit is saved
	 * as one contact.
	 */
	public ArrayList<ContentProviderOperation> buildDiff()
	{
		ArrayList<ContentProviderOperation> diff = new ArrayList<ContentProviderOperation>();
		ArrayList<Integer> insertIndexes = new ArrayList<Integer>();
		for (EntityDelta entity : this)
		{
			// Records the index of each raw contact's first operation. For a new raw contact that
			// is its RawContacts insert, which the exceptions refer back to. An existing raw
			// contact that writes an assert and two updates at 0 to 2 makes the next new one's
			// insert index 3.
			insertIndexes.add(diff.size());
			entity.buildDiff(diff);
		}
		if (mSplitRawContacts)
		{
			// Every pair of visible raw contacts is kept apart, so 3 visible raw contacts give 3
			// exceptions.
			for (int i = 0; i < size(); i++)
			{
				for (int j = i + 1; j < size(); j++)
				{
					// A deleted raw contact needs no exception, and a deleted new one has no insert to refer to.
					if (!get(i).isVisible() || !get(j).isVisible())
					{
						continue;
					}
					addException(diff, AggregationExceptions.TYPE_KEEP_SEPARATE, i, j, insertIndexes);
				}
			}
		}
		else
		{
			// The first visible raw contact, replaced by the first visible existing one where the first is new.
			int anchor = -1;
			for (int i = 0; i < size(); i++)
			{
				// Example: for new A, existing B and new C, the anchor is 0 at first, then B at 1
				// replaces it, and C, being new, doesn't. With nothing visible the anchor stays -1
				// and no exception is added.
				if (get(i).isVisible() && (anchor == -1 || get(anchor).isContactInsert() && !get(i).isContactInsert()))
				{
					anchor = i;
				}
			}
			for (int i = 0; i < size(); i++)
			{
				// Only new raw contacts are joined to the anchor; other existing ones get no
				// exception.
				if (i != anchor && get(i).isContactInsert() && get(i).isVisible())
				{
					addException(diff, AggregationExceptions.TYPE_KEEP_TOGETHER, anchor, i, insertIndexes);
				}
			}
		}
		return diff;
	}


	/**
	 * Adds the aggregation exception of the given type for the raw contacts at the two positions.
	 */
	private void addException(ArrayList<ContentProviderOperation> diff, int type, int first, int second, ArrayList<Integer> insertIndexes)
	{
		// Aggregation exceptions are set by an update of their table.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI).withValue(
			AggregationExceptions.TYPE, type);
		rawContactReference(builder, AggregationExceptions.RAW_CONTACT_ID1, get(first), insertIndexes.get(first));
		rawContactReference(builder, AggregationExceptions.RAW_CONTACT_ID2, get(second), insertIndexes.get(second));
		diff.add(builder.build());
	}


	/**
	 * Puts the raw contact's id, or for a new raw contact a back reference to its insert, under the given key.
	 */
	private static void rawContactReference(ContentProviderOperation.Builder builder, String key, EntityDelta entity, int insertIndex)
	{
		if (!entity.isContactInsert())
		{
			builder.withValue(key, entity.getValues().getId());
		}
		else
		{
			builder.withValueBackReference(key, insertIndex);
		}
	}


	/**
	 * Returns the id of the first raw contact that exists already, or -1.
	 */
	public long findRawContactId()
	{
		// Searches in list order; returns -1 when every raw contact is new or the set is empty.
		for (EntityDelta entity : this)
		{
			if (!entity.isContactInsert())
			{
				return entity.getValues().getId();
			}
		}
		return -1;
	}


	public EntityDelta getByRawContactId(long rawContactId)
	{
		for (EntityDelta entity : this)
		{
			if (entity.getValues().getId() == rawContactId)
			{
				return entity;
			}
		}
		return null;
	}


	/**
	 * Makes the next save keep every raw contact in a contact of its own.
	 */
	public void splitRawContacts()
	{
		mSplitRawContacts = true;
	}


	/**
	 * Drops new raw contacts that were deleted before they were ever saved. Deleted raw contacts that exist stay, so their delete is saved.
	 */
	public void compress()
	{
		// Goes backwards so that removing doesn't shift the positions still to visit.
		for (int i = size() - 1; i >= 0; i--)
		{
			if (get(i).isContactInsert() && !get(i).isVisible())
			{
				remove(i);
			}
		}
	}


	public boolean isModified()
	{
		// Builds the whole batch to decide, exceptions included, so a split set with two visible
		// raw contacts counts as modified even without edits.
		return !buildDiff().isEmpty();
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writes the count first, then the entities, then the split flag; createFromParcel reads
		// them in the same order.
		dest.writeInt(size());
		for (EntityDelta entity : this)
		{
			dest.writeParcelable(entity, flags);
		}
		dest.writeInt(mSplitRawContacts ? 1 : 0);
	}

	public static final Parcelable.Creator<EntitySet> CREATOR = new Parcelable.Creator<EntitySet>()
	{
		@Override
		public EntitySet createFromParcel(Parcel in)
		{
			EntitySet state = new EntitySet();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				state.add(in.readParcelable(Entity.sClassLoader));
			}
			state.mSplitRawContacts = in.readInt() != 0;
			return state;
		}


		@Override
		public EntitySet[] newArray(int size)
		{
			return new EntitySet[size];
		}
	};
}
