/*
 * Tests the label button of a generic data row. The test stores a phone row with type work through
 * the content resolver and opens its contact in the editor. It finds the phone editor in the view
 * tree, taps the label and checks that the single-choice dialog marks the stored type. Picking
 * home then updates both the row's values and the label text. editorOf is shared with
 * DateEditorViewTest in the same package.
 */
package org.dmfs.android.contacteditor.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource.EditType;
import org.dmfs.android.contacteditor.ui.EditContactActivity;
import org.dmfs.android.contacteditor.ui.EditorTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


public class GenericEditorViewTest extends EditorTestBase
{

	/**
	 * Returns the first editor of the mime type in the view tree.
	 */
	static GenericEditorView editorOf(View view, String mimeType)
	{
		// Searches depth-first, checking a view before its children, and returns null when no
		// editor of that mime type exists. mKind is read directly, which only works from within
		// this package.
		if (view instanceof GenericEditorView && ((GenericEditorView) view).mKind.mimeType.equals(mimeType))
		{
			return (GenericEditorView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			GenericEditorView editor = editorOf(((ViewGroup) view).getChildAt(i), mimeType);
			if (editor != null)
			{
				return editor;
			}
		}
		return null;
	}


	/**
	 * The label dialog checks the row's current type; picking another one relabels the row.
	 */
	@Test
	public void labelDialogChecksTheCurrentType()
	{
		long rawContactId = insertRawContact(null, Phone.CONTENT_ITEM_TYPE, "555 1234");
		ContentValues type = new ContentValues();
		type.put(Phone.TYPE, Phone.TYPE_WORK);
		// The update selects by raw contact id, so every data row of that raw contact gets the
		// work type.
		resolver.update(Data.CONTENT_URI, type, Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawContactId) });
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(rawContactId)));

		GenericEditorView editor = editorOf(activity.getWindow().getDecorView(), Phone.CONTENT_ITEM_TYPE);
		editor.findViewById(R.id.edit_label).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int checked = list.getCheckedItemPosition();
		assertEquals(Phone.TYPE_WORK, ((EditType) list.getAdapter().getItem(checked)).rawValue);
		// A position other than 0 shows the check comes from the row's stored type, not from a
		// default first item.
		assertNotEquals(0, checked);

		// The position of home is searched rather than assumed, so the test does not depend on the
		// order of the type list.
		int home = 0;
		while (((EditType) list.getAdapter().getItem(home)).rawValue != Phone.TYPE_HOME)
		{
			home++;
		}
		// The click goes through the dialog's item listener, which writes the new type into mEntry
		// and refreshes the label button.
		list.performItemClick(list.getChildAt(home), home, home);
		assertEquals(Phone.TYPE_HOME, (int) editor.mEntry.getAsInteger(Phone.TYPE));
		assertEquals(activity.getString(Phone.getTypeLabelResource(Phone.TYPE_HOME)), text(editor.findViewById(R.id.edit_label)));
	}
}
