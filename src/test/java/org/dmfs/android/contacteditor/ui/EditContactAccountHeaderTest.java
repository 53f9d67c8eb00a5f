/*
 * Robolectric tests of the account header on each raw contact editor in EditContactActivity. They
 * run under FeatureTestApplication, so a test turns features on by adding ids to its static
 * sGranted set. Accounts, raw contacts, joins, activity start and save come from the
 * EditorTestBase helpers. The tests cover collapse state kept per raw contact id in preferences,
 * the icon menu's items as they depend on granted features and on each raw contact's account, and
 * copying to another account and removing a raw contact, checked through what gets saved.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 12: the account header of a raw contact's editor.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactAccountHeaderTest extends EditorTestBase
{
	@Test
	public void expandStateIsKeptPerRawContact()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		long first = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		long second = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "222");
		joinRawContacts(first, second);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(first)));

		// A click on the first editor's expand control collapses its content.
		activity.mContent.getChildAt(0).findViewById(R.id.expand_editor).performClick();
		assertEquals(View.GONE, activity.mContent.getChildAt(0).findViewById(R.id.content).getVisibility());
		// The default shared preferences hold "expand_" plus the raw contact id. The read's
		// default is true, so false proves the collapse was stored.
		assertFalse(activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).getBoolean("expand_" + first, true));

		// A fresh activity restores the state: the first editor starts collapsed, and the second,
		// which has no stored entry, starts open. Clicking again reopens the first.
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(first)));
		assertEquals(View.GONE, activity.mContent.getChildAt(0).findViewById(R.id.content).getVisibility());
		assertEquals(View.VISIBLE, activity.mContent.getChildAt(1).findViewById(R.id.content).getVisibility());
		activity.mContent.getChildAt(0).findViewById(R.id.expand_editor).performClick();
		assertEquals(View.VISIBLE, activity.mContent.getChildAt(0).findViewById(R.id.content).getVisibility());
	}


	@Test
	public void iconMenuOffersWhatTheFeaturesAndTheRawContactAllow()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		Account readOnly = addAccount("ro@example.com", "org.example.ro", false);
		long writable = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		joinRawContacts(writable, insertRawContact(readOnly, Phone.CONTENT_ITEM_TYPE, "222"));

		// the free app offers nothing, so no menu opens
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Comparing the latest dialog before and after the tap shows whether any dialog opened.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.header_icon).performClick();
		assertEquals(before, ShadowDialog.getLatestDialog());

		// The same activity is started again after the grant, so the menu reflects the newly
		// granted ids.
		FeatureTestApplication.sGranted.addAll(Arrays.asList(501, 502, 503, 504));
		activity = start(new Intent(Intent.ACTION_MAIN));
		assertEquals("[Change account, Copy to account]", iconMenu(activity, 0));

		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(writable)));
		// When editing the joined contact, the two editors get different menus: three items for
		// the first and only copy for the second.
		assertEquals("[Copy to account, Move to account, Remove from contact]", iconMenu(activity, 0));
		assertEquals("[Copy to account]", iconMenu(activity, 1));
	}


	@Test
	public void copyAddsARawContactInTheChosenAccountAndRemoveDropsOne()
	{
		FeatureTestApplication.sGranted.addAll(Arrays.asList(502, 504));
		Account account = addAccount("a@example.com", "org.example", true);
		addAccount("b@example.com", "org.example", true);
		long first = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		joinRawContacts(first, insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "222"));
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(first)));

		// The first menu item opens the account chooser once the main looper has run.
		iconMenu(activity, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		// the phone account first, the raw contact's own account left out
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter choices = accounts.getListView().getAdapter();
		assertEquals(2, choices.getCount());
		// Two choices remain after the raw contact's own account is left out: a null item first,
		// then the other account.
		assertNull(choices.getItem(0));
		assertEquals(new Account("b@example.com", "org.example"), choices.getItem(1));
		// Choosing the other account appends a third editor whose header shows that account's
		// name.
		shadowOf(accounts).clickOnItem(1);
		assertEquals(3, activity.mContent.getChildCount());
		assertEquals("b@example.com", text(activity.mContent.getChildAt(2).findViewById(R.id.header_account_name)));

		// Item 1 of the second editor's menu removes that editor, so 3 editors become 2.
		iconMenu(activity, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, activity.mContent.getChildCount());

		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// The saved phones are the first raw contact's "111" and its copy; the removed editor's
		// "222" is not among them.
		assertEquals("[111, 111]", savedValues(Phone.CONTENT_ITEM_TYPE).toString());
		// the copy is saved in the edited contact
		List<Long> contactIds = contactIdsOfRawContacts();
		assertEquals(2, contactIds.size());
		// Equal contact ids show both saved raw contacts ended up in one contact.
		assertEquals(contactIds.get(0), contactIds.get(1));
	}


	/**
	 * Taps the icon of the editor's header and returns the items of the menu that opens.
	 */
	private static String iconMenu(EditContactActivity activity, int editor)
	{
		// assertNotSame makes a tap that opens no dialog fail, instead of reading an older menu.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.mContent.getChildAt(editor).findViewById(R.id.header_icon).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, menu);
		ListAdapter adapter = menu.getListView().getAdapter();
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Items are turned into strings with String.valueOf, so the list's toString gives the
			// "[a, b]" form that the asserts compare.
			result.add(String.valueOf(adapter.getItem(i)));
		}
		return result.toString();
	}
}
