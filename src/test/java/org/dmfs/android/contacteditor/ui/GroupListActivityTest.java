/*
 * Tests GroupListActivity, a picker that lists an account's groups in a dialog and returns the one
 * chosen. startPicker builds the intent the way the group section does: the raw contact URI, the
 * current group ids, and the account name and type. The tests then read the dialog items and click
 * one by index. The second test uses the neutral button to open an add dialog, types a name and
 * confirms. It checks the validation toasts, that the new group is stored under the account, and
 * that the result reports the group list as changed.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;

import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


public class GroupListActivityTest extends EditorTestBase
{
	/**
	 * This account is never registered with AccountManager; only its name and type are used, in
	 * group rows and picker extras.
	 */
	private final Account account = new Account("a@example.com", "com.google");


	private long insertGroup(String title, String accountName, String systemId)
	{
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, accountName);
		values.put(Groups.ACCOUNT_TYPE, "com.google");
		// A non-null SYSTEM_ID marks a system group; this is what the picker filters on for other
		// accounts.
		values.put(Groups.SYSTEM_ID, systemId);
		return ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
	}


	/**
	 * Starts the picker the way the group section does, for a contact of the account that is in the given groups.
	 */
	private GroupListActivity startPicker(long rawContactId, Long... currentGroups)
	{
		Intent intent = new Intent().setData(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId));
		// With no currentGroups this passes an empty list.
		intent.putExtra(GroupListActivity.PARAM_CURRENT_GROUPS, new ArrayList<Long>(Arrays.asList(currentGroups)));
		intent.putExtra(GroupListActivity.PARAM_ACCOUNT_NAME, account.name);
		intent.putExtra(GroupListActivity.PARAM_ACCOUNT_TYPE, account.type);
		GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}


	private static String[] listedGroups()
	{
		// The latest dialog is the picker's list; its items are turned into strings so they can be
		// compared with lists of names.
		return toStrings(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}


	private static String[] toStrings(CharSequence[] items)
	{
		String[] result = new String[items.length];
		for (int i = 0; i < items.length; i++)
		{
			result[i] = items[i].toString();
		}
		return result;
	}


	/**
	 * Offered: groups the contact is not in, without system groups of other accounts, sorted ignoring case.
	 */
	@Test
	public void listsChoosableGroupsAndReturnsTheChosenOne()
	{
		long rawContactId = insertRawContact(account);
		insertGroup("Zoo", account.name, null);
		insertGroup("apple", account.name, null);
		long mango = insertGroup("Mango", account.name, null);
		long family = insertGroup("Family", account.name, null);
		insertGroup("My Contacts", account.name, "Contacts");
		insertGroup("Starred", "b@example.com", "Starred");
		insertGroup("Shared", "b@example.com", null);

		GroupListActivity activity = startPicker(rawContactId, family);
		assertEquals(Arrays.asList("apple", "Mango", "My Contacts", "Shared", "Zoo"), Arrays.asList(listedGroups()));

		// Item 1 in that order is Mango.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(rawContactId, result.getLongExtra(GroupListActivity.RESULT_PARAM_RAWID, -1));
		assertEquals(mango, result.getLongExtra(GroupListActivity.RESULT_PARAM_GROUPID, -1));
		// The default is true, so a false result proves the extra is present and says nothing
		// changed.
		assertFalse(result.getBooleanExtra(GroupListActivity.RESULT_PARAM_GROUP_LIST_CHANGED, true));
	}


	private static void addGroup(String name)
	{
		// The neutral button of the picker opens the add dialog, which becomes the latest dialog
		// once the looper idles.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog addDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The name goes into the first visible text field under the add dialog's decor view.
		fields(addDialog.getWindow().getDecorView()).get(0).setText(name);
		addDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}


	@Test
	public void newGroupIsCreatedInTheAccountUnlessItsNameIsEmptyOrTaken()
	{
		insertGroup("apple", account.name, null);
		// No raw contact 7 is inserted; the id only goes into the intent data, and creating a
		// group still works.
		GroupListActivity activity = startPicker(7);

		addGroup("");
		assertEquals(activity.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
		addGroup("apple");
		assertEquals(activity.getString(R.string.group_exists), ShadowToast.getTextOfLatestToast());
		// After the two rejected names the list still holds only apple.
		assertEquals(Arrays.asList("apple"), Arrays.asList(listedGroups()));

		addGroup("Work");
		// This query confirms the new group was stored under the picker's account name and type.
		Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups.TITLE + "='Work' AND " + Groups.ACCOUNT_NAME + "=? AND "
			+ Groups.ACCOUNT_TYPE + "=?", new String[] { account.name, account.type }, null);
		assertTrue(c.moveToFirst());
		long work = c.getLong(0);
		c.close();
		// The list is rebuilt with the new group and sorted, so Work comes after apple.
		assertEquals(Arrays.asList("apple", "Work"), Arrays.asList(listedGroups()));

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(work, result.getLongExtra(GroupListActivity.RESULT_PARAM_GROUPID, -1));
		// The default is false, so true proves that creating a group set the changed flag.
		assertTrue(result.getBooleanExtra(GroupListActivity.RESULT_PARAM_GROUP_LIST_CHANGED, false));
	}
}
