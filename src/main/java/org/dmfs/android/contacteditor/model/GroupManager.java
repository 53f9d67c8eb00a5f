/*
 * Reads and writes rows of the Android contacts Groups table through a ContentResolver. An
 * instance is bound at construction to one account name, account type and resolver. Its two
 * lookups each return the id of the first non-deleted matching row, or -1 when nothing matches,
 * and its createGroup inserts a visible group into that account. The static helpers need no
 * instance: one inserts a caller-built Group and returns the new row id, and the other loads all
 * non-deleted groups into a map keyed by row id.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * GroupManager can load the group information from contact db.
 * 
 * 
 */
public class GroupManager
{
	/**
	 * Tag for log messages.
	 */
	private final static String TAG = "org.dmfs.android.contacteditorpp.GroupManager";
	/**
	 * Current account name.
	 */
	private final String mAccountName;
	/**
	 * Current account type.
	 */
	private final String mAccountType;

	/**
	 * The groups URI for all queries and insertions.
	 */
	private final Uri mGroupsUri;
	/**
	 * The current context.
	 */
	private final Context mContext;
	/**
	 * The cached content resolver.
	 */
	private final ContentResolver mContentResolver;

	public GroupManager(Context context, String accountName, String accountType)
	{
		mAccountName = accountName;
		mAccountType = accountType;
		mContext = context;
		mContentResolver = mContext.getContentResolver();

		// Rebuilding CONTENT_URI without adding anything gives a Uri equal to it, with no query
		// parameters.
		mGroupsUri = Groups.CONTENT_URI.buildUpon().build();
	}

	public long getGroupIdByName(String groupName)
	{
		// The title is passed as a bound selection argument. The filter has no account columns, so
		// a group from any account can match, and with several matches only the first cursor row
		// is used.
		Cursor c = mContentResolver.query(mGroupsUri, new String[] { Groups._ID }, Groups.DELETED + "=0 and "
				+ Groups.TITLE + "=?", new String[] { groupName }, null);
		try
		{
			// A null cursor and an empty result both give -1, so callers must test for -1 before
			// using the id.
			if (c == null || !c.moveToFirst())
			{
				return -1;
			}
			return c.getLong(0);

		}
		finally
		{
			// Runs on both return paths, so the cursor is closed whether or not a row was found.
			if (c != null)
			{
				c.close();
			}
		}
	}

	public long getAccountGroup()
	{
		// SYSTEM_ID is compared with the account name. TITLE and DELETED are fetched, but only
		// column 0, the id, is read.
		Cursor c = mContentResolver.query(mGroupsUri, new String[] { Groups._ID, Groups.TITLE, Groups.DELETED },
				Groups.DELETED + "=0 and " + Groups.SYSTEM_ID + "=?", new String[] { mAccountName }, null);
		try
		{
			if (c == null || !c.moveToFirst())
			{
				return -1;
			}
			return c.getLong(0);

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

	}

	/**
	 * Creates a new visible group in this manager's account.
	 */
	public void createGroup(String name, String notes)
	{
		ContentValues values = new ContentValues();
		Log.v(TAG, "create group:" + name + ", " + mAccountType + ", " + mAccountName);
		values.put(Groups.ACCOUNT_TYPE, mAccountType);
		values.put(Groups.ACCOUNT_NAME, mAccountName);
		values.put(Groups.NOTES, notes);
		values.put(Groups.TITLE, name);
		values.put(Groups.GROUP_VISIBLE, 1);
		mContentResolver.insert(mGroupsUri, values);
	}

	public static long createGroup(Context context, Group group, String accountType, String accountName)
	{
		Log.v(TAG, "creating group " + group.displayName + " in " + accountType + ":" + accountName);

		ContentValues values = new ContentValues();
		values.put(Groups.ACCOUNT_TYPE, accountType);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.NOTES, group.notes);
		values.put(Groups.TITLE, group.displayName);
		// The visibility flag is copied from the Group unchanged, unlike the instance method,
		// which always writes 1.
		values.put(Groups.GROUP_VISIBLE, group.visible);

		Uri result = context.getContentResolver().insert(Groups.CONTENT_URI, values);

		// The new row id is taken from the last path segment of the Uri returned by insert.
		return ContentUris.parseId(result);
	}

	/**
	 * Holds one groups row. The constructor order is not the query column order: displayName comes
	 * before rowId, and accountType before accountName.
	 */
	public static class Group
	{
		public final long rowId;
		public final String displayName;
		public final String notes;
		public final String accountName;
		public final String accountType;
		public final String systemId;
		public final int visible;

		public Group(String displayName, long rowId, String accountType, String accountName, String systemId,
				String notes, int visible)
		{
			this.displayName = displayName;
			this.rowId = rowId;
			this.accountName = accountName;
			this.accountType = accountType;
			this.systemId = systemId;
			this.notes = notes;
			this.visible = visible;
		}
	}

	public static Map<Long, Group> loadGroupMap(ContentResolver resolver)
	{
		Map<Long, Group> result = new HashMap<Long, Group>();
		// Column indexes are 0 id, 1 title, 2 deleted (never read), 3 system id, 4 account name, 5
		// account type, 6 notes and 7 visibility.
		Cursor c = resolver.query(Groups.CONTENT_URI.buildUpon().build(), new String[] { Groups._ID, Groups.TITLE,
				Groups.DELETED, Groups.SYSTEM_ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.NOTES,
				Groups.GROUP_VISIBLE }, Groups.DELETED + "=0", null, null);
		// If the query returns a null cursor, the method returns an empty map.
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					// Each row gets its own try, so a row that fails to read is logged and skipped
					// while the rows after it still load.
					try
					{
						Log.v(TAG,
									" " + c.getString(1) + "   " + c.getString(3) + "   " + c.getLong(0) + "   "
											+ c.getString(5) + "   " + c.getString(4) + "   " + c.getString(6));

						Group group =
								new Group(c.getString(1), c.getLong(0), c.getString(5), c.getString(4),
										c.getString(3), c.getString(6), c.getInt(7));

						result.put(c.getLong(0), group);
					}
					catch (Exception e)
					{
						Log.v(TAG, "can not load group");
						e.printStackTrace();
					}
				}
			}
			finally
			{
				c.close();
			}
		}

		return result;

	}
}
