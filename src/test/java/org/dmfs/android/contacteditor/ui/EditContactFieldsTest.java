/*
 * Starts EditContactActivity with ACTION_MAIN to edit a new contact, then checks that typing and
 * tapping in the generated field editors changes the ValuesDelta rows held in activity.mState,
 * with no save. field() locates an EditText by its visible label, and editorOf climbs two parents
 * to the row editor that owns the label, delete and more buttons. Dialogs those buttons open are
 * answered through Robolectric's latest-dialog shadows, and the looper is idled where a button's
 * work is posted.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 4: editing the fields of a new phone-account contact.
 */
public class EditContactFieldsTest extends EditorTestBase
{
	@Test
	public void typeIntoAFieldAndPickItsLabel()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// The first email row of the first raw contact state; text typed into its view is expected
		// to land here directly.
		ValuesDelta email = activity.mState.get(0).getMimeEntries(Email.CONTENT_ITEM_TYPE).get(0);
		View editor = editorOf(field(activity.mContent, "Email"));

		field(editor, "Email").setText("ann@example.com");
		assertEquals("ann@example.com", email.getAsString(Email.DATA));

		// the type list: Home, Work, Other, Mobile, Custom
		editor.findViewById(R.id.edit_label).performClick();
		// Index 1 of that list is Work, which must also set TYPE_WORK in the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Work", text(editor.findViewById(R.id.edit_label)));
		assertEquals(Email.TYPE_WORK, (int) email.getAsInteger(Email.TYPE));

		// the custom label asks for its text
		editor.findViewById(R.id.edit_label).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(custom).getView()).setText(" Club ");
		custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's posted work before the label is read.
		ShadowLooper.idleMainLooper();
		assertEquals("Club", text(editor.findViewById(R.id.edit_label)));
		assertEquals(Email.TYPE_CUSTOM, (int) email.getAsInteger(Email.TYPE));
		assertEquals("Club", email.getAsString(Email.LABEL));
	}


	@Test
	public void deleteARowAddARowAndShowMore()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		ValuesDelta phone = activity.mState.get(0).getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0);
		// The phone section sits two parents above the phone row editor; its add button is
		// searched from there.
		View section = (View) editorOf(field(activity.mContent, "Phone")).getParent().getParent();

		editorOf(field(section, "Phone")).findViewById(R.id.edit_delete).performClick();
		// Deleting marks the ValuesDelta as not visible instead of removing it from the state, and
		// the section then shows no field.
		assertFalse(phone.isVisible());
		assertEquals(0, fields(section).size());

		section.findViewById(R.id.add).performClick();
		section.findViewById(R.id.add).performClick();
		assertEquals(2, fields(section).size());
		// Two adds starting from zero rows give two fields in the view and two visible phone
		// entries in the state.
		assertEquals(2, activity.mState.get(0).getMimeEntriesCount(Phone.CONTENT_ITEM_TYPE, true));

		// the name's optional fields show after "more"
		View name = editorOf(field(activity.mContent, "Given name"));
		// The name editor first shows 2 fields; after more it shows 8, and the first of them is
		// the name prefix.
		assertEquals(2, fields(name).size());
		name.findViewById(R.id.edit_more).performClick();
		assertEquals(8, fields(name).size());
		assertEquals("Name prefix", String.valueOf(fields(name).get(0).getHint()));
	}


	@Test
	public void phoneNumbersAreFormattedUnlessSwitchedOff()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Phone").setText("2125551234");
		assertEquals("(212) 555-1234", text(field(activity.mContent, "Phone")));
		assertEquals("(212) 555-1234", activity.mState.get(0).getMimeEntries(Phone.CONTENT_ITEM_TYPE).get(0).getAsString(Phone.NUMBER));

		// The flag goes into the default preferences file, named after the package plus
		// _preferences, and a new activity is started so that it is read.
		RuntimeEnvironment.getApplication().getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit()
			.putBoolean("disable_phone_number_auto_format", true).commit();
		activity = start(new Intent(Intent.ACTION_MAIN));
		field(activity.mContent, "Phone").setText("2125551234");
		assertEquals("2125551234", text(field(activity.mContent, "Phone")));
	}


	private static View editorOf(EditText field)
	{
		return (View) field.getParent().getParent();
	}
}
