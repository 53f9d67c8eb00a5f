/*
 * Exercises the PhotoEditorView of EditContactActivity. What a tap produces depends on whether a
 * photo is set, on whether the raw contact's account is read-only, and on features 401 and 402
 * added to FeatureTestApplication.sGranted. Image intents are caught with
 * getNextStartedActivityForResult and answered with an 8x8 ARGB_8888 bitmap under the data extra.
 * The state is then saved and the photo rows read back from RawContactsEntity. insertPhoto builds
 * contacts that already have a photo row, and items turns a dialog's list into comparable labels.
 */
package org.dmfs.android.contacteditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.ui.widget.PhotoEditorView;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 11: the photo of a raw contact.
 */
@Config(application = FeatureTestApplication.class)
public class EditContactPhotoTest extends EditorTestBase
{
	@Test
	public void tappingAnEmptyPhotoPicksOneFromTheGalleryAndSavesIt()
	{
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));

		photo(activity).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The gallery request asks for a 1:1 crop at 96 by 96 pixels and for the result to come
		// back in the intent's data.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals("true", pick.getStringExtra("crop"));
		assertEquals(1, pick.getIntExtra("aspectX", 0));
		assertEquals(1, pick.getIntExtra("aspectY", 0));
		assertEquals(96, pick.getIntExtra("outputX", 0));
		assertEquals(96, pick.getIntExtra("outputY", 0));
		assertTrue(pick.getBooleanExtra("return-data", false));

		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		// The bitmap in the answer sets the photo right away, and the save then writes exactly one
		// non-null photo row.
		assertTrue(photo(activity).hasSetPhoto());
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals(1, savedPhotos().size());
		assertNotNull(savedPhotos().get(0));
	}


	@Test
	public void tappingASetPhotoOffersPrimaryRemoveAndChange()
	{
		// With a null account the raw contact gets the full option list below, unlike the
		// read-only one later.
		long rawContactId = insertPhoto(null);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(rawContactId)));

		photo(activity).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The order fixes the indexes used below: 1 removes the picture, 2 changes it.
		assertEquals("[Use this photo, Remove picture, Change picture]", items(options.getListView().getAdapter()).toString());
		shadowOf(options).clickOnItem(2);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		photo(activity).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Remove clears the view, and after the save no photo row is left, not even the one
		// insertPhoto wrote.
		assertFalse(photo(activity).hasSetPhoto());
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals(0, savedPhotos().size());

		// a read-only raw contact's photo can only be made primary, and an empty one is not picked
		Account readOnly = addAccount("ro@example.com", "org.example.ro", false);
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertPhoto(readOnly))));
		photo(activity).performClick();
		assertEquals("[Use this photo]", items(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()).toString());
		// A read-only raw contact without a photo starts no picker when tapped.
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertRawContact(readOnly))));
		photo(activity).performClick();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}


	@Test
	public void takeOrPickDialogWithFeature402()
	{
		FeatureTestApplication.sGranted.add(402);
		EditContactActivity activity = start(new Intent(Intent.ACTION_MAIN));

		photo(activity).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// With 402 granted an empty photo first asks how to get one; item 0 starts the camera with
		// an EXTRA_OUTPUT URI.
		assertEquals("[Take photo, Select photo from gallery]", items(choice.getListView().getAdapter()).toString());
		shadowOf(choice).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// no file written: the returned bitmap goes to the crop activity, whose answer sets the photo
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request carries the camera's bitmap in its data extra.
		assertNotNull(crop.getParcelableExtra("data"));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		assertTrue(photo(activity).hasSetPhoto());
	}


	@Test
	public void photoGridOfOneRawContactWithFeature401()
	{
		FeatureTestApplication.sGranted.add(401);
		EditContactActivity activity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertPhoto(null))));

		photo(activity).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The grid is searched for in the dialog's decor view, since the dialog is not an
		// AlertDialog list.
		GridView grid = find(dialog.getWindow().getDecorView(), GridView.class);
		// the photo and an empty slot to add one
		assertEquals(2, grid.getAdapter().getCount());

		// the empty slot offers take or pick; the picked photo is added to the grid
		ShadowLooper.idleMainLooper();
		// Position 1 is the empty slot. The idle above lets pending layout run so the grid has a
		// child view to click.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Take photo, Select photo from gallery]", items(menu.getListView().getAdapter()).toString());
		shadowOf(menu).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		// Adding one photo grows the grid from 2 entries to 3, and the save stores 2 photo rows:
		// the inserted one and the picked one.
		assertEquals(3, grid.getAdapter().getCount());
		save(activity, EditContactActivity.SAVE_MODE_DEFAULT);
		assertEquals(2, savedPhotos().size());
		assertNotNull(savedPhotos().get(1));

		// with the multi_photo preference off, a set photo gets the options dialog
		activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit().putBoolean("multi_photo", false).commit();
		activity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertPhoto(null))));
		photo(activity).performClick();
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}


	private static PhotoEditorView photo(EditContactActivity activity)
	{
		return (PhotoEditorView) activity.findViewById(R.id.edit_photo);
	}


	private static Bitmap bitmap()
	{
		return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
	}


	/**
	 * Saves a raw contact with a photo row and returns its id.
	 */
	private long insertPhoto(Account account)
	{
		long rawContactId = insertRawContact(account);
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		// A photo row with this small blob makes the editor treat the photo as set, as the options
		// dialog in the tests shows.
		values.put(Photo.PHOTO, new byte[] { 1, 2, 3 });
		resolver.insert(Data.CONTENT_URI, values);
		return rawContactId;
	}


	private List<byte[]> savedPhotos()
	{
		List<byte[]> result = new ArrayList<byte[]>();
		// Reads the photo rows of every raw contact, so counts include all raw contacts saved so
		// far in the test, in the order the provider returns them.
		Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, new String[] { Photo.PHOTO }, Data.MIMETYPE + "=?", new String[] { Photo.CONTENT_ITEM_TYPE }, null);
		while (c.moveToNext())
		{
			result.add(c.getBlob(0));
		}
		c.close();
		return result;
	}


	private static List<String> items(ListAdapter adapter)
	{
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// String.valueOf of each item gives the labels the assertions compare as one list
			// string.
			result.add(String.valueOf(adapter.getItem(i)));
		}
		return result;
	}
}
