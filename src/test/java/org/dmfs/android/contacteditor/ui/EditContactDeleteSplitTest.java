/*
 * Drives EditContactActivity through its delete and split menu items on contacts built in the
 * test's resolver, then counts or compares what ends up stored. Each test creates accounts and
 * joins one raw contact per account into a single contact with contact(). It then starts the
 * editor on that contact's URI, clicks a menu item and confirms the latest alert dialog. It idles
 * the main looper so the confirmation's work runs, and only then calls save with the matching save
 * mode. deleteMessage turns the dialog's text back into a string resource id, so assertions
 * compare ids rather than text.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.RawContacts;

import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 7 and 8: deleting a contact and splitting it into its raw contacts.
 */
public class EditContactDeleteSplitTest extends EditorTestBase
{
	@Test
	public void deleteAsksTheConfirmationThatFits()
	{
		Account w1 = addAccount("w1@example.com", "org.example", true);
		Account w2 = addAccount("w2@example.com", "org.example", true);
		Account r1 = addAccount("r1@example.com", "org.example.ro", false);
		Account r2 = addAccount("r2@example.com", "org.example.ro", false);

		// The message follows the accounts of the raw contacts. One writable gives the plain
		// confirmation, two writable give the multiple one, a read-only plus a writable give the
		// read-only confirmation, and only read-only ones give the warning.
		assertEquals(R.string.deleteConfirmation, deleteMessage(contact(w1)));
		assertEquals(R.string.multipleContactDeleteConfirmation, deleteMessage(contact(w1, w2)));
		assertEquals(R.string.readOnlyContactDeleteConfirmation, deleteMessage(contact(r1, w1)));
		assertEquals(R.string.readOnlyContactWarning, deleteMessage(contact(r1, r2)));
	}


	@Test
	public void confirmedDeleteRemovesEveryRawContactOnSave()
	{
		Account w1 = addAccount("w1@example.com", "org.example", true);
		Account w2 = addAccount("w2@example.com", "org.example", true);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contact(w1, w2)));

		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets anything the positive button posted run before finishing and visibility are
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		// Delete leaves both raw contact states in place but not visible; the count after the save
		// below shows that no raw contact is left.
		assertFalse(activity.mState.get(0).isVisible() || activity.mState.get(1).isVisible());

		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals(0, count(RawContacts.CONTENT_URI));
	}


	@Test
	public void splitSavesTheRawContactsApart()
	{
		Account w1 = addAccount("w1@example.com", "org.example", true);
		// Passing the same account twice still yields two raw contacts in one contact, which is
		// enough to show the split item.
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contact(w1, w1)));
		assertTrue(preparedMenu(activity).findItem(R.id.menu_split).isVisible());

		splitAndSave(activity);

		// After the split save each state holds the id of its saved raw contact, and the two ids
		// must lead to different contact URIs.
		long first = activity.mState.get(0).getValues().getId();
		long second = activity.mState.get(1).getValues().getId();
		assertNotEquals(contactUri(first), contactUri(second));
		assertEquals(EditContactActivity.RESULT_CLOSE_VIEW_ACTIVITY, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// one raw contact: no split; a raw contact added but left empty is dropped, not split off
		activity = start(new Intent(Intent.ACTION_EDIT, contact(w1)));
		assertFalse(preparedMenu(activity).findItem(R.id.menu_split).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		assertTrue(preparedMenu(activity).findItem(R.id.menu_split).isVisible());
		splitAndSave(activity);
		// Three raw contacts exist: the two split apart in the first half plus the one just made.
		// The raw contact added by menu_add and left empty was therefore never inserted.
		assertEquals(3, count(RawContacts.CONTENT_URI));
		assertEquals(EditContactActivity.RESULT_CLOSE_VIEW_ACTIVITY, shadowOf(activity).getResultCode());
	}


	/**
	 * Keeps the order the split needs: menu item, the confirmation's positive button, looper idle,
	 * then the save in SAVE_MODE_SPLIT.
	 */
	private void splitAndSave(EditContactActivity activity)
	{
		shadowOf(activity).clickMenuItem(R.id.menu_split);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		save(activity, EditContactActivity.SAVE_MODE_SPLIT);
	}


	private int count(Uri uri)
	{
		// No projection, selection or sort, so the count is every row the URI returns.
		Cursor c = resolver.query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}


	/**
	 * Saves a raw contact in each account, all in one contact, and returns the contact's URI.
	 */
	private Uri contact(Account... accounts)
	{
		// -1 marks that nothing was inserted yet; with no accounts the loop never runs and
		// contactUri(-1) is returned.
		long first = -1;
		for (Account account : accounts)
		{
			// Each raw contact gets one email row whose address is the account name, so none of
			// them is empty.
			long rawContactId = insertRawContact(account, Email.CONTENT_ITEM_TYPE, account.name);
			if (first == -1)
			{
				first = rawContactId;
			}
			else
			{
				// Every later raw contact is joined to the first, so all of them share the contact
				// whose URI is built from the first id.
				joinRawContacts(first, rawContactId);
			}
		}
		return contactUri(first);
	}


	private int deleteMessage(Uri contact)
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contact));
		shadowOf(activity).clickMenuItem(R.id.menu_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence message = shadowOf(dialog).getMessage();
		// Tries the four delete messages in this order and returns the first id whose text equals
		// the dialog message, or 0 when none matches.
		for (int id : new int[] { R.string.deleteConfirmation, R.string.multipleContactDeleteConfirmation, R.string.readOnlyContactDeleteConfirmation,
			R.string.readOnlyContactWarning })
		{
			if (activity.getString(id).contentEquals(message))
			{
				return id;
			}
		}
		return 0;
	}
}
