/*
 * Tests the preferences screen from two directions. One test writes stored choices into the
 * default shared preferences, runs under FeatureTestApplication, and opens the editor's options
 * menu. It then follows the intent the menu starts into PreferencesActivity and checks the
 * summaries, the checkbox rows and the clear-default-account row. The other test runs under the
 * default application, where the menu item is hidden, and drives the screen directly by clicking
 * list rows and a dialog item. The preferences file is the state the tests and the screen share,
 * so values must be committed before the screen reads them.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.ListView;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;


public class PreferencesActivityTest extends EditorTestBase
{

	/**
	 * Package name plus "_preferences" is the file PreferenceManager uses for default shared
	 * preferences, so values written here are the ones the screen shows and its clicks change.
	 */
	private static SharedPreferences preferences()
	{
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}


	/**
	 * Returns the editor's options menu as it is prepared for display.
	 */
	private Menu editorMenu(EditContactActivity editor)
	{
		// Both callbacks run in the platform's order, so a visibility set in either step shows in
		// the returned menu.
		RoboMenu menu = new RoboMenu(editor);
		editor.onCreateOptionsMenu(menu);
		editor.onPrepareOptionsMenu(menu);
		return menu;
	}


	/**
	 * Clicks the preference in the screen's list, as a tap does.
	 */
	private static void click(PreferencesActivity activity, String key)
	{
		// Rows are matched by identity against findPreference, so only preferences listed directly
		// on this screen's adapter can be clicked.
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == activity.findPreference(key))
			{
				// An item click on the screen's ListView is dispatched to the preference, as a tap
				// would be, so its click handling and any dialog run.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// Reached only when no adapter row holds the preference, for example a key that does not
		// exist.
		throw new AssertionError("no preference " + key);
	}


	@Test
	@Config(application = FeatureTestApplication.class)
	public void editorMenuOpensPreferencesShowingStoredChoices()
	{
		// commit is synchronous, so the values are on disk before the activity is built; the keys
		// left unset show their default summaries below ("never" and "ask").
		preferences().edit().putString("date_format", "dd.MM.yyyy").putString("photo_size", "256").putBoolean("default_account_set", true).commit();
		FeatureTestApplication.sGranted.add(302);
		EditContactActivity editor = start(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
		Menu menu = editorMenu(editor);
		assertTrue(menu.findItem(R.id.menu_preferences).isVisible());
		editor.onOptionsItemSelected(menu.findItem(R.id.menu_preferences));
		// The menu only records the start; the test builds the activity itself from the recorded
		// intent.
		Intent intent = shadowOf(editor).getNextStartedActivity();
		assertEquals(new ComponentName(editor, PreferencesActivity.class), intent.getComponent());

		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		assertEquals("dd.MM.yyyy", String.valueOf(activity.findPreference("date_format").getSummary()));
		assertEquals(activity.getString(R.string.expand_more_section_option_never), String.valueOf(activity.findPreference("expand_more_section").getSummary()));
		assertEquals(activity.getString(R.string.back_key_option_ask), String.valueOf(activity.findPreference("back_button_action").getSummary()));
		// The stored "256" is shown as a square size, not as the raw value.
		assertEquals("256 x 256", String.valueOf(activity.findPreference("photo_size").getSummary()));
		for (String key : new String[] { "use_alternative_date_picker", "disable_phone_number_auto_format", "multi_photo", "bug_notification_enable" })
		{
			assertTrue(key, activity.findPreference(key) instanceof CheckBoxPreference);
		}

		// The row starts enabled because "default_account_set" was stored as true; the click
		// writes false and disables the row during the same click.
		Preference clear = activity.findPreference("clear_default_account");
		assertTrue(clear.isEnabled());
		click(activity, "clear_default_account");
		assertFalse(preferences().getBoolean("default_account_set", true));
		assertFalse(clear.isEnabled());
	}


	@Test
	public void freeAppHidesPreferencesAndTheScreenFollowsChanges()
	{
		assertFalse(editorMenu(start(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI))).findItem(R.id.menu_preferences).isVisible());

		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// nothing stored to clear: the button is disabled and a click changes nothing
		assertFalse(activity.findPreference("clear_default_account").isEnabled());
		// The flag is written after the screen was built; the row stays disabled and ignores the
		// click, so the stored value remains true.
		preferences().edit().putBoolean("default_account_set", true).commit();
		click(activity, "clear_default_account");
		assertTrue(preferences().getBoolean("default_account_set", false));

		// a chosen value is stored and shown as the summary
		click(activity, "date_format");
		// Runs the posted work so the ListPreference's dialog exists before getDialog is called.
		ShadowLooper.idleMainLooper();
		ListPreference dateFormat = (ListPreference) activity.findPreference("date_format");
		// The fourth entry (index 3) is the one whose value is "long", as the next two assertions
		// show.
		shadowOf((AlertDialog) dateFormat.getDialog()).clickOnItem(3);
		ShadowLooper.idleMainLooper();
		assertEquals("long", preferences().getString("date_format", null));
		assertEquals("Milliseconds (long)", String.valueOf(dateFormat.getSummary()));
	}
}
