/*
 * Covers the editor for the contact as a whole and the group membership section of
 * EditContactActivity. The aggregate editor is the last child of activity.mContent and holds the
 * ringtone and voicemail controls, which the save stores on the Contacts row. Group rows are
 * edited through GroupKindSectionView: its add button starts GroupListActivity, and the answer
 * adds a membership row. Granted feature numbers and the account type decide which kind sections
 * appear. texts() gathers the text of every view with a given id so titles and group names can be
 * compared as lists.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.ui.widget.AggrContactEditorView;
import org.dmfs.android.contacteditor.ui.widget.GroupKindSectionView;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 14 and 16: the ringtone and voicemail flag of the whole contact, groups, and the relation and SIP kinds.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactRingtoneAndGroupsTest extends EditorTestBase
{
	@Test
	public void ringtoneAndVoicemailAreSavedToTheContact()
	{
		FeatureTestApplication.sGranted.add(204);
		Account account = addAccount("a@example.com", "org.example", true);
		long ann = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		// The aggregate editor is the last child of mContent, after the raw contact editors.
		AggrContactEditorView aggregate = (AggrContactEditorView) activity.mContent.getChildAt(activity.mContent.getChildCount() - 1);
		// With no custom ringtone stored, the data view reads Default.
		assertEquals("Default", text(aggregate.findViewById(R.id.data)));

		aggregate.findViewById(R.id.ringtone).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// With no ringtone stored, the picker opens with the system default ringtone as the
		// current choice.
		assertEquals(defaultTone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Clicking voicemail turns the flag on, and the save stores it as 1.
		aggregate.findViewById(R.id.voicemail).performClick();
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);

		Cursor c = resolver.query(contactUri(ann), new String[] { Contacts.CUSTOM_RINGTONE, Contacts.SEND_TO_VOICEMAIL }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(tone.toString(), c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();

		// a new edit shows them; picking the default ringtone stores none
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		aggregate = (AggrContactEditorView) activity.mContent.getChildAt(activity.mContent.getChildCount() - 1);
		// Reopening the contact shows the stored voicemail flag as a checked box.
		assertTrue(((CheckBox) aggregate.findViewById(R.id.checkbox)).isChecked());
		aggregate.findViewById(R.id.ringtone).performClick();
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The stored tone is now handed to the picker as the current choice.
		assertEquals(tone, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, defaultTone));
		// Picking the default ringtone leaves no custom ringtone, so getCurrentRingtone returns
		// null rather than the default URI.
		assertNull(aggregate.getCurrentRingtone());
	}


	@Test
	public void groupSectionListsMembershipsAndAddsThePickedGroup()
	{
		// With 200, 205 and 209 granted and a com.google account, the Groups, Relation and
		// Internet call sections appear, as the next assertion checks.
		FeatureTestApplication.sGranted.addAll(Arrays.asList(200, 205, 209));
		Account google = addAccount("g@example.com", "com.google", true);
		long friends = insertGroup("Friends", google);
		long work = insertGroup("Work", google);
		// The membership row's value is the group id written as text.
		long ann = insertRawContact(google, GroupMembership.CONTENT_ITEM_TYPE, Long.toString(friends));
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		assertTrue(texts(activity.mContent, R.id.kind_title).containsAll(Arrays.asList("Groups", "Relation", "Internet call")));
		assertEquals("[Friends]", texts(activity.mContent, R.id.group_name_field).toString());

		GroupKindSectionView section = find(activity.mContent, GroupKindSectionView.class);
		section.findViewById(R.id.add).performClick();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The picker is started for GROUP_PICKED with the raw contact's URI, the current group ids
		// under currentgroups, and the account name and type.
		assertEquals(EditContactActivity.GROUP_PICKED, picker.requestCode);
		assertEquals(new ComponentName(activity, GroupListActivity.class), picker.intent.getComponent());
		assertEquals(ContentUris.withAppendedId(RawContacts.CONTENT_URI, ann), picker.intent.getData());
		assertEquals("[" + friends + "]", String.valueOf(picker.intent.getSerializableExtra("currentgroups")));
		assertEquals("g@example.com", picker.intent.getStringExtra("accountname"));
		assertEquals("com.google", picker.intent.getStringExtra("accounttype"));

		// The answer names the raw contact under rawid and the group under group. The new
		// membership shows at once and is saved after Friends.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("rawid", ann).putExtra("group", work));
		assertEquals("[Friends, Work]", texts(activity.mContent, R.id.group_name_field).toString());
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals("[" + friends + ", " + work + "]", savedValues(GroupMembership.CONTENT_ITEM_TYPE).toString());
	}


	@Test
	public void newGoogleContactJoinsMyContactsWithoutGroupSection()
	{
		// a single Google account without groups: its "My Contacts" group is created
		Account google = addAccount("g@example.com", "com.google", true);
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		List<String> titles = texts(activity.mContent, R.id.kind_title);
		// None of the three sections show for a new Google contact when no feature is granted.
		assertFalse(titles.contains("Groups") || titles.contains("Relation") || titles.contains("Internet call"));

		// This lookup asserts that the group exists, so starting the editor already created it,
		// before any save.
		long myContacts = myContactsGroup(google);
		field(activity.mContent, "Phone").setText("111");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals("[" + myContacts + "]", savedValues(GroupMembership.CONTENT_ITEM_TYPE).toString());

		// the group exists now: the next contact joins it
		activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Phone").setText("222");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// The second contact reuses the same group id, so the saved memberships list it twice.
		assertEquals("[" + myContacts + ", " + myContacts + "]", savedValues(GroupMembership.CONTENT_ITEM_TYPE).toString());

		// a second Google account gets a group of its own, though the first one has one
		Account other = addAccount("h@example.com", "com.google", true);
		activity = start(new Intent(Intent.ACTION_MAIN));
		// Two accounts make the activity ask; item 1 picks the new Google account.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		field(activity.mContent, "Phone").setText("333");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// The second account's My Contacts group has an id of its own, different from the first
		// account's.
		assertEquals("[" + myContacts + ", " + myContacts + ", " + myContactsGroup(other) + "]",
			savedValues(GroupMembership.CONTENT_ITEM_TYPE).toString());
	}


	private long myContactsGroup(Account account)
	{
		// Matched by title and account name only; the account type is not part of the filter, and
		// the first match is taken.
		Cursor c = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups.TITLE + "=? AND " + Groups.ACCOUNT_NAME + "=?",
			new String[] { "System Group: My Contacts", account.name }, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}


	private long insertGroup(String title, Account account)
	{
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, account.name);
		values.put(Groups.ACCOUNT_TYPE, account.type);
		return ContentUris.parseId(resolver.insert(Groups.CONTENT_URI, values));
	}


	private static List<String> texts(View view, int id)
	{
		List<String> result = new ArrayList<String>();
		// Depth-first walk: a matching view is added before its children, so the list follows the
		// order of the view tree.
		if (view.getId() == id)
		{
			result.add(text(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			result.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		}
		return result;
	}
}
