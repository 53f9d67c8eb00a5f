package org.dmfs.android.contacteditor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import java.util.Map;

import org.dmfs.android.contacteditor.model.GroupManager.Group;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contactsprovider.ContactsStandInProvider;


@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest
{
	private Context context;
	private ContentResolver resolver;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
	}


	/**
	 * Writes rows straight through the resolver, bypassing GroupManager, so a test can set DELETED
	 * and SYSTEM_ID; the account type is always "com.google".
	 */
	private long insertGroup(String title, String accountName, String systemId, int deleted)
	{
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.ACCOUNT_TYPE, "com.google");
		values.put(Groups.SYSTEM_ID, systemId);
		values.put(Groups.DELETED, deleted);
		return ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
	}


	@Test
	public void createdGroupsLoadIntoTheMapAndDeletedOnesDoNot()
	{
		// The assertions below show the name "Friends", the notes "close ones" and the visible
		// value 1 carried through, with the account taken from the last two arguments.
		long id = GroupManager.createGroup(context, new Group("Friends", -1L, null, null, null, "close ones", 1), "com.google", "a@example.com");
		long deleted = insertGroup("Old", "a@example.com", null, 1);

		Map<Long, Group> groups = GroupManager.loadGroupMap(resolver);
		// A size of 1 proves the deleted row is left out of the map.
		assertEquals(1, groups.size());
		assertFalse(groups.containsKey(deleted));
		Group group = groups.get(id);
		assertEquals(id, group.rowId);
		assertEquals("Friends", group.displayName);
		assertEquals("close ones", group.notes);
		assertEquals("a@example.com", group.accountName);
		assertEquals("com.google", group.accountType);
		assertEquals(1, group.visible);
	}


	/**
	 * The instance createGroup writes a visible group into the manager's own account.
	 */
	@Test
	public void managerCreatesAndFindsGroupsOfItsAccount()
	{
		GroupManager manager = new GroupManager(context, "a@example.com", "com.google");
		// A deleted "Work" row exists first. The query below sees only one non-deleted row, and
		// getGroupIdByName returns that live row's id, not the deleted one's.
		insertGroup("Work", "a@example.com", null, 1);
		manager.createGroup("Work", "colleagues");

		Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.NOTES,
			Groups.GROUP_VISIBLE }, Groups.DELETED + "=0", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The four columns are joined into one string, so a single assert checks account name,
		// account type, notes and GROUP_VISIBLE 1 together.
		assertEquals("a@example.com|com.google|colleagues|1", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getInt(4));
		assertEquals(c.getLong(0), manager.getGroupIdByName("Work"));
		c.close();
		assertEquals(-1, manager.getGroupIdByName("Nobody"));

		// No group has a SYSTEM_ID yet, so -1 is expected.
		assertEquals(-1, manager.getAccountGroup());
		// A live group whose SYSTEM_ID is the account name becomes the account group; a manager
		// for another account still gets -1.
		long accountGroup = insertGroup("My Contacts", "a@example.com", "a@example.com", 0);
		assertEquals(accountGroup, manager.getAccountGroup());
		assertEquals(-1, new GroupManager(context, "b@example.com", "com.google").getAccountGroup());
	}
}
