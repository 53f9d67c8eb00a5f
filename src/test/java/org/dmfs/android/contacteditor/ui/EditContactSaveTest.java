/*
 * Checks what the editor writes to the contacts provider when it saves, and what it leaves alone
 * when the user discards. Each test starts EditContactActivity through EditorTestBase, types into
 * fields found by their hint, and reads the stored rows back through the shared resolver. Most
 * tests call save, which runs PersistTask directly on the activity's mState and so skips the trial
 * check. One test goes through the menu to show that the real save path stops at that check when
 * no feature is granted.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts.People;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import java.util.Arrays;
import java.util.Collections;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 and 6: saving (from PersistTask on, behind the trial check) and discarding.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactSaveTest extends EditorTestBase
{
	@Test
	public void saveWritesTheRowsAndReturnsTheLookupUri()
	{
		// ACTION_MAIN opens an empty new contact, and its name and phone fields are visible right
		// away.
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Given name").setText("Ann");
		field(activity.mContent, "Family name").setText("Lee");
		field(activity.mContent, "Phone").setText("5551234");

		// Running PersistTask directly writes the rows even with no feature granted; the menu path
		// in the next test would stop first.
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);

		// The number typed as "5551234" is stored as "555-1234", so the save formats phone numbers
		// before writing them.
		assertEquals(Arrays.asList("555-1234"), savedValues(Phone.CONTENT_ITEM_TYPE));
		assertEquals("Ann Lee", column(StructuredName.GIVEN_NAME) + " " + column(StructuredName.FAMILY_NAME));
		// The provider starts empty for each test, so after one save the first raw contact id is
		// the only one.
		long rawContactId = rawContactIds()[0];
		// The result data is the contact lookup URI derived from the raw contact's URI, not the
		// raw contact URI itself.
		assertEquals(RawContacts.getContactLookupUri(resolver, ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)), shadowOf(activity)
			.getResultIntent().getData());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void saveFromTheMenuStopsAtTheTrialCheck()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Given name").setText("Ann");

		// sGranted is empty here, so the menu save is refused with the trial message, nothing is
		// written and the activity stays open.
		shadowOf(activity).clickMenuItem(R.id.menu_done);

		assertEquals(activity.getString(R.string.trial_period_expired), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rawContactIds().length);
		assertFalse(activity.isFinishing());
	}


	@Test
	public void emptyRowsAndRawContactsWithOnlyMembershipsAreNotWritten()
	{
		// sGranted is cleared before every test, so this grant holds only for this test.
		FeatureTestApplication.sGranted.add(200);
		addAccount("me@gmail.com", "com.google", true);

		// a Google contact starts with a "My Contacts" membership and blank name, phone and email rows
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// The membership row exists before anything is typed, which makes the second half of the
		// test possible: a contact holding only that row.
		assertEquals(1, activity.mState.get(0).getMimeEntriesCount(GroupMembership.CONTENT_ITEM_TYPE, true));
		field(activity.mContent, "Email").setText("ann@example.com");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals(Arrays.asList("ann@example.com"), savedValues(Email.CONTENT_ITEM_TYPE));
		// The blank phone and name rows from the new Google contact are dropped rather than stored
		// as empty values.
		assertEquals(Collections.emptyList(), savedValues(Phone.CONTENT_ITEM_TYPE));
		assertEquals(Collections.emptyList(), savedValues(StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(1, savedValues(GroupMembership.CONTENT_ITEM_TYPE).size());

		// nothing but the membership: no raw contact is written
		activity = start(new Intent(Intent.ACTION_MAIN));
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// Still one raw contact: a raw contact whose only row is the preset membership is not
		// created.
		assertEquals(1, rawContactIds().length);
		// When nothing is written, the activity reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}


	@Test
	public void versionConflictIsRetriedAndALegacyCallerGetsAPeopleUri()
	{
		Account account = addAccount("me@example.com", "org.example", true);
		long rawContactId = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111", Email.CONTENT_ITEM_TYPE, "ann@old.example.com");
		// The editor is opened through the legacy People URI, with the raw contact id appended.
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(People.CONTENT_URI, rawContactId)));
		field(activity.mContent, "Email").setText("ann@new.example.com");

		// another app changes the raw contact meanwhile, so its version no longer matches
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, "222");
		// This update touches every phone row, and here there is only the one inserted above; the
		// phone changes from "111" to "222" behind the editor's back.
		resolver.update(Data.CONTENT_URI, values, Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE });

		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);

		// After the retry, the email typed in the editor and the phone "222" from the other update
		// are both kept, so the retry does not write back the stale "111".
		assertEquals(Arrays.asList("ann@new.example.com"), savedValues(Email.CONTENT_ITEM_TYPE));
		assertEquals(Arrays.asList("222"), savedValues(Phone.CONTENT_ITEM_TYPE));
		assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
		// Because the caller used a People URI, the result is a People URI as well, built from the
		// contact id rather than the raw contact id.
		assertEquals(ContentUris.withAppendedId(People.CONTENT_URI, ContentUris.parseId(contactUri(rawContactId))), shadowOf(activity)
			.getResultIntent().getData());
	}


	@Test
	public void discardLeavesWithoutWriting()
	{
		Account account = addAccount("me@example.com", "org.example", true);
		Uri contact = contactUri(insertRawContact(account, Email.CONTENT_ITEM_TYPE, "ann@example.com"));
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contact));
		field(activity.mContent, "Email").setText("bob@example.com");
		field(activity.mContent, "Given name").setText("Bob");

		shadowOf(activity).clickMenuItem(R.id.menu_discard);

		assertTrue(activity.isFinishing());
		// Discard sets no result intent at all.
		assertNull(shadowOf(activity).getResultIntent());
		assertEquals(Arrays.asList("ann@example.com"), savedValues(Email.CONTENT_ITEM_TYPE));
		// The typed given name never reached the provider, so there is still no name row.
		assertEquals(Collections.emptyList(), savedValues(StructuredName.CONTENT_ITEM_TYPE));
	}


	/**
	 * Returns the named column of the first structured-name row. The result of moveToFirst is not
	 * checked, so at least one such row must exist.
	 */
	private String column(String column)
	{
		Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, new String[] { column }, Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		String result = c.getString(0);
		c.close();
		return result;
	}


	private long[] rawContactIds()
	{
		// The rows are sorted by _ID, so index 0 is the oldest raw contact.
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, null, null, RawContacts._ID);
		long[] result = new long[c.getCount()];
		// The index advances together with moveToNext, and the array is sized from getCount.
		for (int i = 0; c.moveToNext(); i++)
		{
			result[i] = c.getLong(0);
		}
		c.close();
		return result;
	}
}
