/*
 * Checks EditContactActivity's menu items that reach beyond one raw contact: join, adding a raw
 * contact in another account, merging another contact's rows, and the about box. Numbers added to
 * FeatureTestApplication.sGranted change what the activity offers, as the visibility assertions
 * show, so tests add them before starting or before preparing the menu again. Activities started
 * for a result are caught with getNextStartedActivityForResult and answered with receiveResult.
 * The main looper is then idled so the answer's work is done before state or provider are checked.
 * dataOf reads back a raw contact's non-name rows in row-id order.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.aboutbox.AboutBoxActivity;
import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 9, 10, 15 and 17: join, add a raw contact in another account, merge another contact's data, the about box.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactMenuActionsTest extends EditorTestBase
{
	/**
	 * The action the editor uses to start the join picker; the same string registers a handler
	 * with the package manager below.
	 */
	private static final String JOIN_AGGREGATE = "com.android.contacts.action.JOIN_AGGREGATE";


	@Test
	public void joinAndMergeItemsFollowTheirGates()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111"))));

		// With nothing granted and no app handling the join action, neither item shows.
		Menu menu = preparedMenu(activity);
		assertFalse(menu.findItem(R.id.menu_join).isVisible());
		assertFalse(menu.findItem(R.id.menu_merge_contact).isVisible());

		// an app that handles the join action shows the item without the feature
		ResolveInfo joiner = new ResolveInfo();
		joiner.activityInfo = new ActivityInfo();
		joiner.activityInfo.packageName = "com.example.contacts";
		joiner.activityInfo.name = "JoinActivity";
		// Any activity registered for the join action is enough; preparing the menu again
		// recomputes the item's visibility.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(JOIN_AGGREGATE), joiner);
		assertTrue(preparedMenu(activity).findItem(R.id.menu_join).isVisible());

		// Granting 505 alone turns on the merge item.
		FeatureTestApplication.sGranted.add(505);
		assertTrue(preparedMenu(activity).findItem(R.id.menu_merge_contact).isVisible());
	}


	@Test
	public void joinSavesStartsThePickerAndJoinsItsAnswer()
	{
		// Granting 301 shows the join item even though no app is registered for the join action in
		// this test.
		FeatureTestApplication.sGranted.add(301);
		Account account = addAccount("a@example.com", "org.example", true);
		long ann = insertRawContact(account, StructuredName.CONTENT_ITEM_TYPE, "Ann", Phone.CONTENT_ITEM_TYPE, "111");
		long bob = insertRawContact(account, StructuredName.CONTENT_ITEM_TYPE, "Bob");
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		assertTrue(preparedMenu(activity).findItem(R.id.menu_join).isVisible());

		// the menu item goes through doSaveAction, where the trial check stops it
		shadowOf(activity).clickMenuItem(R.id.menu_join);
		assertEquals(activity.getString(R.string.trial_period_expired), ShadowToast.getTextOfLatestToast());

		field(activity.mContent, "Phone").setText("222");
		// SAVE_MODE_JOIN stores the edited phone, keeps the activity open and starts the join
		// picker with this contact's id in the AGGREGATE_ID extra.
		save(activity, EditContactActivity.SAVE_MODE_JOIN);
		assertEquals("[222]", savedValues(Phone.CONTENT_ITEM_TYPE).toString());
		assertFalse(activity.isFinishing());
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(JOIN_AGGREGATE, picker.getAction());
		assertEquals(ContentUris.parseId(contactUri(ann)), picker.getLongExtra("com.android.contacts.action.AGGREGATE_ID", -1));

		// The picker answers with Bob's contact URI. Afterwards both raw contacts share one
		// contact, the state holds two raw contacts and mContent has two children.
		shadowOf(activity).receiveResult(picker, EditContactActivity.RESULT_OK, new Intent().setData(contactUri(bob)));
		ShadowLooper.idleMainLooper();

		assertEquals(contactUri(ann), contactUri(bob));
		assertEquals(2, activity.mState.size());
		assertEquals(2, activity.mContent.getChildCount());
		assertEquals(activity.getString(R.string.contactsJoinedMessage), ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void addAsksTheAccountAgainAndAppendsItsRawContact()
	{
		addAccount("a@example.com", "org.example", true);
		addAccount("b@example.com", "org.example", true);
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// With two writable accounts the activity asks for one on start; item 0 picks the first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		field(activity.mContent, "Given name").setText("Ann");

		shadowOf(activity).clickMenuItem(R.id.menu_add);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);

		assertEquals(2, activity.mContent.getChildCount());
		assertEquals("b@example.com", text(activity.mContent.getChildAt(1).findViewById(R.id.header_account_name)));
		// the first editor keeps what was typed
		assertEquals("Ann", text(field(activity.mContent.getChildAt(0), "Given name")));

		// both are saved in one contact
		field(activity.mContent.getChildAt(1), "Phone").setText("333");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// Two raw contacts were saved and they carry the same contact id, so the added one stayed
		// in the edited contact.
		List<Long> contactIds = contactIdsOfRawContacts();
		assertEquals(2, contactIds.size());
		assertEquals(contactIds.get(0), contactIds.get(1));
	}


	@Test
	public void mergeCopiesTheOtherContactsRowsIntoThisRawContact()
	{
		// Both 204 and 505 are granted here; the first test shows that 505 turns on the merge
		// item.
		FeatureTestApplication.sGranted.addAll(Arrays.asList(204, 505));
		Account a = addAccount("a@example.com", "org.example", true);
		Account b = addAccount("b@example.com", "org.example", true);
		long ann = insertRawContact(a, StructuredName.CONTENT_ITEM_TYPE, "Ann", Phone.CONTENT_ITEM_TYPE, "111");
		long bob = insertRawContact(b, StructuredName.CONTENT_ITEM_TYPE, "Bob", Phone.CONTENT_ITEM_TYPE, "222", Email.CONTENT_ITEM_TYPE,
			"bob@example.com");
		ContentValues voicemail = new ContentValues();
		voicemail.put(Contacts.SEND_TO_VOICEMAIL, 1);
		// Bob's contact is sent to voicemail so the final check can show that this flag does not
		// travel with the merge.
		resolver.update(contactUri(bob), voicemail, null, null);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));

		shadowOf(activity).clickMenuItem(R.id.menu_merge_contact);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Bob's contact URI answers the ACTION_PICK intent; the idle lets his rows be copied into
		// the edited state.
		shadowOf(activity).receiveResult(pick, EditContactActivity.RESULT_OK, new Intent().setData(contactUri(bob)));
		ShadowLooper.idleMainLooper();

		// the contact's only account is taken without asking, and its raw contact gets the rows
		assertEquals(1, activity.mState.size());
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// Ann's raw contact now holds her phone plus Bob's phone and email, and Bob's raw contact
		// still holds his own rows, so merge copies rather than moves.
		assertEquals("[111, 222, bob@example.com]", dataOf(ann).toString());
		assertEquals("[222, bob@example.com]", dataOf(bob).toString());
		// the edited contact keeps its own voicemail flag
		Cursor c = resolver.query(contactUri(ann), new String[] { Contacts.SEND_TO_VOICEMAIL }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		c.close();
	}


	@Test
	public void aboutBoxShowsNameVersionAndText()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_info_details);
		Intent about = shadowOf(activity).getNextStartedActivity();
		// The about item starts AboutBoxActivity by explicit component, and building that activity
		// from the same intent yields the expected text.
		assertEquals(new ComponentName(activity, AboutBoxActivity.class), about.getComponent());

		AboutBoxActivity box = Robolectric.buildActivity(AboutBoxActivity.class, about).setup().get();
		assertEquals("Contact Editor Free 1.0\n\nAn editor for the contacts of every account on this device.",
			text(box.findViewById(org.dmfs.aboutbox.R.id.about_text)));
	}


	/**
	 * The data1 values of the raw contact's rows other than its name.
	 */
	private List<String> dataOf(long rawContactId)
	{
		List<String> result = new ArrayList<String>();
		// The raw contact's data sub-directory, without the name row and sorted by row id, so the
		// list order matches insertion order.
		Cursor c = resolver.query(Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), "data"),
			new String[] { Data.DATA1 }, Data.MIMETYPE + "<>?", new String[] { StructuredName.CONTENT_ITEM_TYPE }, Data._ID);
		while (c.moveToNext())
		{
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}
}
