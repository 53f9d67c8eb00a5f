/*
 * Checks that an edit in progress is not lost without asking the user. A new intent for another
 * contact raises a dialog offering to return, save or discard. Back either saves, or with feature
 * 601 asks what to do and can store the answer in the default shared preferences. Recreating the
 * activity keeps the typed text. The tests call onNewIntent, onBackPressed and
 * ActivityController.recreate, then idle the main looper before reading dialogs through
 * ShadowAlertDialog and rows through savedValues. The section helper finds a KindSectionView by
 * its title, so that section's add button and fields can be reached.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.Arrays;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.ui.widget.KindSectionView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 13: an edit is not lost without asking, and survives recreation.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactUnsavedChangesTest extends EditorTestBase
{
	@Test
	public void newIntentForAnotherContactAsksWhatToDoWithTheEdit()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		long ann = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		long bob = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "222");
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		field(activity.mContent, "Phone").setText("333");
		// Adding an email field and leaving it empty gives the edit a blank row, which the later
		// assertions show being trimmed.
		section(activity.mContent, "Email").findViewById(R.id.add).performClick();

		activity.onNewIntent(new Intent(Intent.ACTION_EDIT, contactUri(bob)));
		// The dialog appears only after the main looper runs the queued work.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The contact has unsaved changes", String.valueOf(shadowOf(dialog).getTitle()));
		// The test clicks items by index, so this order is what makes 0 mean return and 2 mean
		// discard.
		assertEquals("[Return to the contact, Save, Discard]", Arrays.toString(shadowOf(dialog).getItems()));

		// returning shows the edit as trimmed: the empty email's field is gone, and one added now is saved
		shadowOf(dialog).clickOnItem(0);
		View emails = section(activity.mContent, "Email");
		assertEquals(0, fields(emails).size());
		emails.findViewById(R.id.add).performClick();
		field(emails, "Email").setText("ann@example.com");
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		// Only the typed address is stored; the blank email row was not written.
		assertEquals("[ann@example.com]", savedValues(Email.CONTENT_ITEM_TYPE).toString());

		// At this point Ann's phone is "333", saved above, and Bob's is "222".
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		field(activity.mContent, "Phone").setText("444");
		activity.onNewIntent(new Intent(Intent.ACTION_EDIT, contactUri(bob)));
		ShadowLooper.idleMainLooper();
		// Item 2 is Discard: the change to "444" is dropped and Bob's contact is loaded.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowLooper.idleMainLooper();

		assertEquals("222", text(field(activity.mContent, "Phone")));
		// Values come back in data row order, Ann's saved "333" and then Bob's "222"; "444" was
		// never written.
		assertEquals("[333, 222]", savedValues(Phone.CONTENT_ITEM_TYPE).toString());

		// an insert while a new contact is edited adds its extras to it
		activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Given name").setText("Ann");
		// An insert intent arriving while a new contact is being edited merges its extras, and the
		// given name typed earlier is kept.
		activity.onNewIntent(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI).putExtra(Insert.PHONE, "555"));
		assertEquals("Ann", text(field(activity.mContent, "Given name")));
		assertEquals("555", text(field(activity.mContent, "Phone")));
		// so does one that carries only the MIME type
		activity.onNewIntent(new Intent(Intent.ACTION_INSERT).setType(Contacts.CONTENT_TYPE).putExtra(Insert.EMAIL, "ann@example.org"));
		assertEquals("ann@example.org", text(field(activity.mContent, "Email")));
	}


	@Test
	public void backSavesOrWithFeature601AsksAndRemembersTheAnswer()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		long ann = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");

		// with nothing loaded there is nothing to save, and back leaves
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Contacts.CONTENT_URI, ann + 100)));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// the free app saves, which stops at the trial check
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		// Here back tries to save, and the toast shows it stopped at the trial check, so the
		// activity stays open.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.trial_period_expired), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// with feature 601 an unchanged contact is just left
		FeatureTestApplication.sGranted.add(601);
		// The grant takes effect on the same activity at the next back press, with no restart, and
		// the unchanged contact is simply left.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		field(activity.mContent, "Phone").setText("333");
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the editor", String.valueOf(shadowOf(dialog).getTitle()));
		((CheckBox) dialog.findViewById(R.id.remember_checkbox)).setChecked(true);
		// Item 0 with the checkbox ticked stores "cancel" under back_button_action in the file
		// named after the package plus "_preferences".
		shadowOf(dialog).clickOnItem(0);
		assertTrue(activity.isFinishing());
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);
		assertEquals("cancel", prefs.getString("back_button_action", null));

		// the remembered "cancel" leaves at once, without writing
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(ann)));
		field(activity.mContent, "Phone").setText("444");
		activity.onBackPressed();
		// assertSame shows that no new dialog was built; the latest one is still the earlier
		// dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());
		// No save succeeded in this test, so only the original "111" is stored.
		assertEquals("[111]", savedValues(Phone.CONTENT_ITEM_TYPE).toString());
	}


	@Test
	public void editSurvivesRecreation()
	{
		Account account = addAccount("a@example.com", "org.example", true);
		long ann = insertRawContact(account, Phone.CONTENT_ITEM_TYPE, "111");
		// This is built like start, but the controller is kept so the activity can be recreated.
		ActivityController<EditContactActivity> controller = Robolectric.buildActivity(EditContactActivity.class,
			new Intent(Intent.ACTION_EDIT, contactUri(ann))).setup();
		ShadowLooper.idleMainLooper();
		field(controller.get().mContent, "Phone").setText("333");

		// recreate destroys and rebuilds the activity, so the edit has to survive through saved
		// instance state; controller.get() then returns the new instance.
		controller.recreate();
		ShadowLooper.idleMainLooper();

		EditContactActivity activity = controller.get();
		assertEquals("333", text(field(activity.mContent, "Phone")));
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals("[333]", savedValues(Phone.CONTENT_ITEM_TYPE).toString());
	}


	/**
	 * Returns the kind section with the title, or null.
	 */
	private static View section(View view, String title)
	{
		// Depth-first search: the view itself is checked before its children, and the first match
		// is returned. text casts kind_title to TextView.
		if (view instanceof KindSectionView && title.equals(text(view.findViewById(R.id.kind_title))))
		{
			return view;
		}
		// The instanceof check in the loop condition makes leaf views skip the loop and fall
		// through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = section(((ViewGroup) view).getChildAt(i), title);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
