/*
 * Hosts the editor for one aggregated contact: it loads the contact's raw contacts into an
 * EntitySet (mState), inflates one editor view per visible raw contact plus an optional aggregate
 * editor, and writes the edits back as a ContentProvider batch. Loading, account selection and
 * saving run in WeakAsyncTask subclasses that fill or read mState in the background and then call
 * bindEditors or onSaveCompleted. Photos, ringtones, groups, merges and joins go out through
 * startActivityForResult and return in onActivityResult, matched by request code and by raw
 * contact ids kept in fields. Dialogs, options menus and context menus turn user choices into
 * edits of mState, followed by a rebuild or a save.
 */
package org.dmfs.android.contacteditor.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.aboutbox.AboutBoxActivity;
import org.dmfs.android.collect.Lists;
import org.dmfs.android.contacteditor.ContactsUtils;
import org.dmfs.android.contacteditor.FeatureManager;
import org.dmfs.android.contacteditor.IFeaturedApplication;
import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.Editor;
import org.dmfs.android.contacteditor.model.Entity;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;
import org.dmfs.android.contacteditor.model.EntitySet;
import org.dmfs.android.contacteditor.model.GoogleSource;
import org.dmfs.android.contacteditor.model.GroupManager;
import org.dmfs.android.contacteditor.model.GroupManager.Group;
import org.dmfs.android.contacteditor.model.Sources;
import org.dmfs.android.contacteditor.ui.widget.AggrContactEditorView;
import org.dmfs.android.contacteditor.ui.widget.BaseContactEditorView;
import org.dmfs.android.contacteditor.ui.widget.ContactEditorView;
import org.dmfs.android.contacteditor.ui.widget.GroupEditorView;
import org.dmfs.android.contacteditor.ui.widget.GroupKindSectionView;
import org.dmfs.android.contacteditor.ui.widget.HeaderView;
import org.dmfs.android.contacteditor.ui.widget.PhotoEditorView;
import org.dmfs.android.contacteditor.util.EmptyService;
import org.dmfs.android.contacteditor.util.WeakAsyncTask;

/**
 * Activity for editing contact details.
 */
public final class EditContactActivity extends Activity implements View.OnClickListener, Comparator<EntityDelta>,
		MediaScannerConnection.MediaScannerConnectionClient, HeaderView.OnIconClickListener
{
	/**
	 * Context-menu item ids for the photo grid; PICK and TAKE minus one also serve as the two
	 * positions in the pick-photo dialog.
	 */
	private static final int CONTEXT_PICK_PHOTO = 1;
	private static final int CONTEXT_TAKE_PHOTO = 2;
	private static final int CONTEXT_REMOVE_PHOTO = 3;
	private static final int CONTEXT_USE_PHOTO_AS_PRIMARY = 4;
	/**
	 * Ids passed to showDialog and built in onCreateDialog; the framework caches each created
	 * dialog by id until removeDialog drops it.
	 */
	private static final int DIALOG_CONFIRM_DELETE = 1;
	private static final int DIALOG_CONFIRM_READONLY_DELETE = 2;
	private static final int DIALOG_CONFIRM_MULTIPLE_DELETE = 3;
	private static final int DIALOG_CONFIRM_READONLY_HIDE = 4;
	private static final int DIALOG_SHOW_PHOTOS = 5;
	private static final int DIALOG_BACK_BUTTON = 6;
	private static final int DIALOG_UNSAVED_CONTACT = 7;
	/**
	 * Result code set by onSaveCompleted after a successful split, together with the contact
	 * lookup URI.
	 */
	public static final int RESULT_CLOSE_VIEW_ACTIVITY = 777;
	/**
	 * Save modes passed to doSaveAction and PersistTask and dispatched in onSaveCompleted;
	 * INTERMEDIATE saves without finishing or opening anything.
	 */
	public static final int SAVE_MODE_DEFAULT = 0;
	public static final int SAVE_MODE_SPLIT = 1;
	public static final int SAVE_MODE_JOIN = 2;
	public static final int SAVE_MODE_INTERMEDIATE = 3;
	private static final String TAG = "EditContactActivity";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onRestoreInstanceState.
	 */
	private static final String KEY_RAW_CONTACT_ID_REQUESTING_PHOTO = "photorequester";
	private static final String KEY_RAW_CONTACT_ID_PHOTO_DIALOG = "photodialog";
	private static final String KEY_CURRENT_PHOTO_FILE = "currentphotofile";
	private static final String KEY_QUERY_SELECTION = "queryselection";
	private static final String KEY_CONTACT_ID = "contactid";
	private static final String KEY_CONTACT_ID_FOR_JOIN = "contactidforjoin";
	private static final String KEY_CONTACT_RINGTONE = "contactringtone";
	private static final String KEY_EDIT_STATE = "state";
	private static final String KEY_NEW_INTENT = "newintent";
	/**
	 * Parses the trial_period string resource in doSaveAction.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Directory where doTakePhoto asks the camera to write a new picture, under external storage
	 * DCIM/Camera.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Contact id stored just before the join picker opens; joinAggregate joins it with the contact
	 * the user picks, and it survives restarts through the saved state.
	 */
	private long mContactIdForJoin;
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	public static final int GROUP_PICKED = 3025;
	public static final int RELATION_PICKED = 3026;
	/**
	 * Default edge length in pixels of a contact photo, used when the photo_size preference is
	 * unset.
	 */
	private static final int ICON_SIZE = 96;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int REQUEST_JOIN_CONTACT = 3022;
	private static final int REQUEST_MERGE_CONTACT = 3027;
	private static final int RINGTONE_PICKED = 3024;
	/**
	 * Container of the editor views that bindEditors rebuilds; every lookup by raw contact id
	 * walks its children.
	 */
	LinearLayout mContent;
	/**
	 * Header whose account icon opened the context menu; onContextItemSelected acts on its
	 * EntityDelta.
	 */
	private HeaderView mContextMenuTargetHeader;
	/**
	 * File the camera was told to write; restored from the saved state so a camera result arriving
	 * after recreation still finds it.
	 */
	private File mCurrentPhotoFile;
	/**
	 * Raw contact id of the editor waiting for a picked or cropped photo, or -1 when none is
	 * waiting.
	 */
	private long mRawContactIdRequestingPhoto = -1;
	/**
	 * Raw contact id whose photos the multi-photo grid dialog shows; set by PhotoStubListener
	 * before the dialog is built.
	 */
	private long mRawContactIdPhotoDialog = -1;
	/**
	 * Id of the aggregate contact being edited; -1 for a new contact or when the contact was not
	 * loaded through a contacts-provider URI.
	 */
	private long mContactId = -1;
	/**
	 * Grid inside the photo dialog; non-null only while that dialog exists, which tells
	 * onActivityResult to add a picked photo to the grid.
	 */
	private GridView mPhotoGridView = null;
	/**
	 * Gate for optional features, queried by number throughout the activity and its tasks.
	 */
	FeatureManager mFeatureManager;

	/**
	 * The set of edited entities, or <code>null</code> if the view hasn't been initialized yet.
	 */
	EntitySet mState;

	/**
	 * A list of dialogs managed by this activity.
	 */
	private ArrayList<Dialog> mManagedDialogs = Lists.newArrayList();

	/**
	 * The actual selection string derived from the {@link Data#CONTACT_ID} or {@link RawContacts#_ID}. We remember this, in case the user joins contacts and
	 * we need to re-query to get an updated EntitySet.
	 */
	String mQuerySelection;

	/**
	 * Maps {@link Account}s to {@link ArrayList}s of {@link EntityDelta}s indicating the impacted accounts. This is used to merge data when changing accounts.
	 */
	private Map<Account, ArrayList<EntityDelta>> mAccountMap = new HashMap<Account, ArrayList<EntityDelta>>();
	/**
	 * Same file as the default shared preferences; keys read here include back_button_action,
	 * multi_photo, photo_size and expand_more_section.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Intent that arrived over unsaved edits, held until the unsaved-contact dialog decides
	 * whether to load it.
	 */
	private Intent mNewIntent;

	@Override
	protected void onCreate(Bundle icicle)
	{
		// Entity.sClassLoader is set before super.onCreate and before any saved state is read, so
		// Entity code using it already sees this activity's loader.
		Entity.sClassLoader = getClassLoader();
		super.onCreate(icicle);
		// Use the Holo theme on Honeycomb and later
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// The theme is applied before setContentView so the layout inflates with it.
			setTheme(android.R.style.Theme_Holo_Light);
		}

		// Requires the application object to implement IFeaturedApplication; any other application
		// class makes this cast throw.
		mFeatureManager = ((IFeaturedApplication) getApplicationContext()).getFeatureManager();

		final Intent intent = getIntent();
		final String action = intent.getAction();

		setContentView(R.layout.act_edit);
		mPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// On Honeycomb and later the whole bar holding the done button is hidden, leaving
			// saving to the options menu and the back key.
			View okButton = findViewById(R.id.btn_done);
			if (okButton.getParent() instanceof View)
			{
				((View) okButton.getParent()).setVisibility(View.GONE);
			}
		}
		else
		{
			// Bind buttons
			findViewById(R.id.btn_done).setOnClickListener(this);
			findViewById(R.id.btn_discard).setOnClickListener(this);
		}

		mContent = (LinearLayout) findViewById(R.id.editors);

		// When the saved state holds an EntitySet neither branch below runs;
		// onRestoreInstanceState rebuilds the editors instead.
		final boolean hasIncomingState = (icicle != null && icicle.containsKey(KEY_EDIT_STATE));

		// The HTC save-to-existing action takes the same path as ACTION_EDIT: the intent's URI
		// names the contact to load.
		if ((Intent.ACTION_EDIT.equals(action) || "com.android.htccontacts.ACTION_SAVE_DATA_TO_EXIST_CONTACT".equals(action))
				&& !hasIncomingState)
		{
			// Load the contact data to edit
			new QueryEntitiesTask(this).execute(intent);
		}
		else if ((Intent.ACTION_INSERT.equals(action) || Intent.ACTION_MAIN.equals(action)) && !hasIncomingState)
		{
			// Trigger dialog to pick account type for new contact
			doAddAction();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		// ignore the main intent
		if (!Intent.ACTION_MAIN.equals(intent.getAction()))
		{
			// Trimming runs before isModified, so the check sees the state as it would be saved.
			Sources sources = Sources.getInstance(this);
			EntityModifier.trimEmpty(mState, sources);
			if (mState != null && mState.isModified())
			{
				ContentResolver resolver = getContentResolver();
				Uri uri = intent.getData();
				String authority = uri != null ? uri.getAuthority() : null;
				String type = intent.resolveType(resolver);
				long newContactId = -1;

				// Only contacts-provider URIs yield an id. Any other URI, or none, leaves
				// newContactId at -1, which differs from a loaded contact and triggers the
				// unsaved-session dialog.
				if (ContactsContract.AUTHORITY.equals(authority))
				{
					if (ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(type))
					{
						newContactId = ContentUris.parseId(uri);
					}
					else if (RawContacts.CONTENT_ITEM_TYPE.equals(type))
					{
						long rawContactId = ContentUris.parseId(uri);
						newContactId = ContactsUtils.queryForContactId(resolver, rawContactId);
					}
				}

				// Example: while editing contact 42, an intent for contact 42 continues the
				// session and merges the new extras; an intent for contact 57, or one without a
				// contacts URI (-1), asks the user first.
				if (newContactId != mContactId)
				{
					Log.v(TAG, "unsaved session found");
					mNewIntent = intent;
					showDialog(DIALOG_UNSAVED_CONTACT);
				}
				else
				{
					Log.v(TAG, "continuing unsaved session");
					// Extras are merged into the first raw contact only, which is the first in
					// bindEditors' sort order.
					Bundle extras = intent.getExtras();
					boolean extrasPresent = extras != null && extras.size() > 0;
					boolean hasEntities = mState.size() > 0;
					if (extrasPresent && hasEntities)
					{
						EntityDelta entity = mState.get(0);
						String accountType = entity.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
						ContactsSource source = sources.getInflatedSource(accountType, 3);
						EntityModifier.parseExtras(this, source, entity, extras);
						bindEditors();
					}
				}
			}
			else
			{
				// With nothing modified the current edit is dropped, and the new intent restarts
				// the load or add flow from scratch.
				setIntent(intent);
				onCreate(null);
			}
		}
	}

	/**
	 * Called by QueryEntitiesTask once the aggregate id is known; bindEditors passes it on to the
	 * aggregate editor.
	 */
	protected void setContactId(long contactId)
	{
		mContactId = contactId;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Save the edited contact if edit was not canceled
		if (hasValidState())
		{
			// An empty or missing EntitySet is not saved, so after a restart mState stays null and
			// bindEditors does nothing.
			outState.putParcelable(KEY_EDIT_STATE, mState);
		}

		// Photo request ids are kept because the camera or gallery result may arrive after the
		// activity has been recreated.
		outState.putLong(KEY_RAW_CONTACT_ID_REQUESTING_PHOTO, mRawContactIdRequestingPhoto);
		outState.putLong(KEY_RAW_CONTACT_ID_PHOTO_DIALOG, mRawContactIdPhotoDialog);
		if (mCurrentPhotoFile != null)
		{
			outState.putString(KEY_CURRENT_PHOTO_FILE, mCurrentPhotoFile.toString());
		}

		outState.putString(KEY_QUERY_SELECTION, mQuerySelection);
		outState.putLong(KEY_CONTACT_ID_FOR_JOIN, mContactIdForJoin);
		outState.putLong(KEY_CONTACT_ID, mContactId);
		// The pending intent is parcelled too, so the unsaved-contact dialog can still load it
		// after a restart.
		outState.putParcelable(KEY_NEW_INTENT, mNewIntent);
		// The ringtone lives in the aggregate editor view rather than in mState, so it is saved
		// separately.
		AggrContactEditorView aggrContacts = getAggrContactView();
		if (aggrContacts != null)
		{
			outState.putString(KEY_CONTACT_RINGTONE, aggrContacts.getCurrentRingtone());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Null when the state was not saved; bindEditors then leaves the screen empty.
		mState = savedInstanceState.getParcelable(KEY_EDIT_STATE);
		mRawContactIdRequestingPhoto = savedInstanceState.getLong(KEY_RAW_CONTACT_ID_REQUESTING_PHOTO);
		mRawContactIdPhotoDialog = savedInstanceState.getLong(KEY_RAW_CONTACT_ID_PHOTO_DIALOG);
		String photoFileString = savedInstanceState.getString(KEY_CURRENT_PHOTO_FILE);
		if (photoFileString != null)
		{
			mCurrentPhotoFile = new File(photoFileString);
		}

		mQuerySelection = savedInstanceState.getString(KEY_QUERY_SELECTION);
		mContactIdForJoin = savedInstanceState.getLong(KEY_CONTACT_ID_FOR_JOIN);
		mContactId = savedInstanceState.getLong(KEY_CONTACT_ID);
		mNewIntent = savedInstanceState.getParcelable(KEY_NEW_INTENT);

		// Update the UI widgets
		bindEditors();

		// The ringtone is restored after bindEditors because the aggregate editor exists only once
		// the editors are rebuilt.
		AggrContactEditorView aggrContacts = getAggrContactView();
		if (aggrContacts != null)
		{
			aggrContacts.setRingtone(savedInstanceState.getString(KEY_CONTACT_RINGTONE));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The media scanner connection exists only after a camera photo was scanned.
		if (mMediaScannerConnection != null)
		{
			mMediaScannerConnection.disconnect();
		}
		// Showing managed dialogs are dismissed here so they do not outlive the activity window.
		for (Dialog dialog : mManagedDialogs)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
	}

	/**
	 * Creates the dialogs managed by this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each id builds a fresh dialog; later showDialog calls reuse the cached instance until
		// removeDialog drops it.
		switch (id)
		{
			// All four delete confirmations share DeleteClickListener, which marks every raw
			// contact deleted and saves; the read-only hide variant offers no cancel button.
			case DIALOG_CONFIRM_READONLY_HIDE:
				return new AlertDialog.Builder(this).setTitle(R.string.deleteConfirmation_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.readOnlyContactWarning)
						.setPositiveButton(android.R.string.ok, new DeleteClickListener()).setCancelable(false).create();

			case DIALOG_CONFIRM_DELETE:
				return new AlertDialog.Builder(this).setTitle(R.string.deleteConfirmation_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfirmation)
						.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DeleteClickListener()).setCancelable(false).create();

			case DIALOG_CONFIRM_READONLY_DELETE:
				return new AlertDialog.Builder(this).setTitle(R.string.deleteConfirmation_title).setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.readOnlyContactDeleteConfirmation).setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DeleteClickListener()).setCancelable(false).create();

			case DIALOG_CONFIRM_MULTIPLE_DELETE:
				return new AlertDialog.Builder(this).setTitle(R.string.deleteConfirmation_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.multipleContactDeleteConfirmation)
						.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DeleteClickListener()).setCancelable(false).create();

			case DIALOG_BACK_BUTTON:
				// The list items come from back_key_options_quit and the stored codes from
				// back_key_options_quit_values at the same index.
				LayoutInflater inflater = getLayoutInflater();
				AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.quit_dialog_title)).setCancelable(true)
						.setItems(R.array.back_key_options_quit, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// When the footer checkbox is ticked the chosen code is stored,
								// and onBackPressed later applies it without asking; position 0
								// leaves without saving and position 1 saves.
								String[] values = getResources().getStringArray(R.array.back_key_options_quit_values);
								AlertDialog dlg = (AlertDialog) dialog;
								CheckBox cb = (CheckBox) dlg.findViewById(R.id.remember_checkbox);
								if (cb.isChecked())
								{
									mPreferences.edit().putString("back_button_action", values[which]).commit();
								}
								switch (which)
								{
									case 0:
										finish();
										break;
									case 1:
										doSaveAction(SAVE_MODE_DEFAULT);
										break;
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling keeps the user in the editor, rebuilt from the state
								// onBackPressed just trimmed.
								bindEditors();
							}
						}).create();

				// The footer holding the remember checkbox is appended to the dialog's list before
				// the dialog is returned.
				ListView listView = dlg.getListView();
				View footerView = inflater.inflate(R.layout.quit_footer, null, false);
				listView.addFooterView(footerView);
				return dlg;
			case DIALOG_UNSAVED_CONTACT:
				// Non-cancellable choice offered when a new intent arrives over unsaved edits.
				return new AlertDialog.Builder(this).setTitle(getString(R.string.unsaved_session_found)).setCancelable(false)
						.setItems(R.array.unsaved_contact_options_quit, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Choice 0 returns to the edit: the editors are rebuilt on the state
								// that onNewIntent trimmed, as the cancel listener would.
								switch (which)
								{
									case 0:
										bindEditors();
										break;
									case 1:
										doSaveAction(SAVE_MODE_INTERMEDIATE);
										// save first, then load the new intent
									case 2:
										// Reached from position 2 directly or after position 1's
										// intermediate save; either way onCreate(null) restarts
										// loading for the held intent.
										setIntent(mNewIntent);
										onCreate(null);
										break;
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								bindEditors();
							}
						}).create();

			case DIALOG_SHOW_PHOTOS:
				// Create a new GridView
				mPhotoGridView = new GridView(this);
				// A fresh grid is built each time this dialog is created; PhotoStubListener
				// removes the previous dialog first, so this runs on every opening.
				mPhotoGridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.edit_photo_size));
				int spacing = getResources().getDimensionPixelSize(R.dimen.edit_photo_spacing);
				mPhotoGridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
				mPhotoGridView.setVerticalSpacing(spacing);
				mPhotoGridView.setNumColumns(GridView.AUTO_FIT);
				mPhotoGridView.setClickable(true);
				// Tapping a tile that holds a photo makes it the contact's primary and
				// super-primary photo and closes the dialog; tapping the empty tile opens the
				// context menu to take or pick one.
				mPhotoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// getView with a null convert view builds a new PhotoEditorView for the
						// position only to ask whether it holds a photo.
						if (((PhotoEditorView) mPhotoGridView.getAdapter().getView(position, null, null)).hasSetPhoto())
						{
							// Photos of the other editors lose the super-primary flag, so only one
							// photo of the whole contact keeps it.
							int count = mContent.getChildCount();
							for (int i = 0; i < count; i++)
							{
								View v = mContent.getChildAt(i);
								if (v instanceof BaseContactEditorView)
								{
									BaseContactEditorView ceView = (BaseContactEditorView) v;
									PhotoEditorView photoEditor = ceView.getPhotoEditor();
									if (!photoEditor.equals(view))
									{
										photoEditor.setSuperPrimary(false);
									}
								}
							}
							if (mPhotoGridView != null)
							{
								// Flags are set on the grid's entries, then the main editor of the
								// same raw contact is refreshed from the EntityDelta and the grid
								// list is re-read.
								PhotoAdapter pa = (PhotoAdapter) mPhotoGridView.getAdapter();
								pa.setSuperPrimary(position);
								pa.setPrimary(position);
								updatePhoto(mRawContactIdPhotoDialog, pa.getEntityDelta());
								pa.updateSet();
								pa.notifyDataSetChanged();
							}
							try
							{
								// The dialog is removed rather than dismissed, so the next opening
								// rebuilds it from current data; clearing the grid field sends
								// later photo results down the editor path.
								removeDialog(DIALOG_SHOW_PHOTOS);
								mPhotoGridView = null;
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							view.showContextMenu();
						}

					}
				});
				// The grid shows the raw contact recorded by PhotoStubListener; the adapter is
				// created writable here.
				final EntityDelta ed = mState.getByRawContactId(mRawContactIdPhotoDialog);
				mPhotoGridView.setAdapter(new PhotoAdapter(this, ed, false));

				// PhotoDialog registers the grid for context menus.
				return new PhotoDialog(this, mPhotoGridView);

			default:
				return null;
		}
	}

	/**
	 * Add given dialog to a local list of dialogs managed by this activity. This allows us to clean up dialogs when the activity is destroyed.
	 */
	private void startManagingDialog(Dialog dialog)
	{
		// Guarded by the list itself; onDestroy later dismisses every entry that is still showing.
		synchronized (mManagedDialogs)
		{
			mManagedDialogs.add(dialog);
		}
	}

	/**
	 * Show the given dialog and add it to the managed dialogs list for automatic clean up.
	 * 
	 * @param dialog
	 *            Dialog to show and manage.
	 */
	void showAndManageDialog(Dialog dialog)
	{
		startManagingDialog(dialog);
		dialog.show();
	}

	/**
	 * Check if our internal {@link #mState} is valid, usually checked before performing user actions.
	 */
	protected boolean hasValidState()
	{
		// False before any load finishes and also for an empty set, for example a query that
		// matched no raw contacts.
		return mState != null && mState.size() > 0;
	}

	/**
	 * Rebuild the editors to match our underlying {@link #mState} object, usually called once initial {@link Contacts} data has been loaded.
	 */
	protected void bindEditors()
	{
		if (!hasValidState())
		{
			return;
		}

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Sources sources = Sources.getInstance(this);

		// Sort the editors
		Collections.sort(mState, this);

		// Remove any existing editors and rebuild any visible
		mContent.removeAllViews();
		// Sorting puts writable before read-only, Google sources first, then orders by account
		// name and raw contact id; see compare.
		int size = mState.size();
		// The account map is rebuilt from scratch so it mirrors the raw contacts shown now;
		// ChangeAccountTask reads it to find merge targets.
		mAccountMap.clear();
		for (int i = 0; i < size; i++)
		{
			// TODO: Handle this similar to EntityModifier.trimEntities() in a
			// perfect world.
			EntityDelta entity = mState.get(i);
			EntityDelta.ValuesDelta values = entity.getValues();
			// Skipped are entries without values, entries not visible and rows without an _ID;
			// they get no editor and no account map entry.
			if (values == null || !values.isVisible() || values.getAsLong(RawContacts._ID) == null)
			{
				continue;
			}

			String accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);
			String accountName = values.getAsString(RawContacts.ACCOUNT_NAME);
			// Raw contacts without both account name and type are grouped under the null key,
			// which HashMap accepts.
			Account account = null;
			if (accountType != null && accountName != null)
			{
				account = new Account(accountName, accountType);
			}
			ArrayList<EntityDelta> accountMembers = mAccountMap.get(account);
			if (accountMembers == null)
			{
				accountMembers = new ArrayList<EntityDelta>();
				mAccountMap.put(account, accountMembers);
			}
			// Add the EntityDelta if it's not already in the array.
			if (!accountMembers.contains(entity))
			{
				accountMembers.add(entity);
			}

			// The source decides between the editable and read-only layout and is handed to the
			// editor to build its fields.
			final ContactsSource source = sources.getInflatedSource(accountType, 3);
			final long rawContactId = values.getAsLong(RawContacts._ID);

			final BaseContactEditorView editor;
			if (!source.readOnly)
			{
				editor = (BaseContactEditorView) inflater.inflate(R.layout.item_contact_editor, mContent, false);
			}
			else
			{
				editor = (BaseContactEditorView) inflater.inflate(R.layout.item_read_only_contact_editor, mContent, false);
			}

			editor.setHeaderIconClickListener(this);

			PhotoEditorView photoEditor = editor.getPhotoEditor();

			// Feature 401 with the multi_photo preference on (its default) routes photo taps to
			// the grid dialog; otherwise they use the single-photo PhotoListener.
			if (mFeatureManager.hasFeature(401) && mPreferences.getBoolean("multi_photo", true))
			{
				photoEditor.setEditorListener(new PhotoStubListener(rawContactId, source.readOnly, photoEditor));
			}
			else
			{
				photoEditor.setEditorListener(new PhotoListener(rawContactId, source.readOnly, photoEditor));
			}
			mContent.addView(editor);
			// expand_more_section is stored as a string and parsed here; a non-numeric value
			// throws NumberFormatException.
			editor.setState(entity, source, Integer.parseInt(mPreferences.getString("expand_more_section", "0")));
		}

		// The aggregate editor is added after all raw contact editors, and getAggrContactView
		// finds it by scanning the children.
		if (mFeatureManager.hasFeature(204))
		{
			AggrContactEditorView aggrEditor = (AggrContactEditorView) inflater.inflate(R.layout.item_aggr_contact_editor, mContent, false);
			aggrEditor.setContactId(mContactId);
			aggrEditor.getRingTonepickerView().setOnClickListener(new RingtoneListener(aggrEditor));
			mContent.addView(aggrEditor);
		}

		mContent.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		// Reached only before Honeycomb, where the button bar is visible; done saves, discard
		// finishes without saving.
		if (v.getId() == R.id.btn_done)
		{
			doSaveAction(SAVE_MODE_DEFAULT);
		}
		else if (v.getId() == R.id.btn_discard)
		{
			doRevertAction();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Without feature 601, back always saves, even with no changes; with nothing loaded there
		// is nothing to save, and it just leaves.
		if (!mFeatureManager.hasFeature(601))
		{
			// finish only schedules the close; the doSaveAction call that follows then returns
			// false because the state is invalid.
			if (!hasValidState())
			{
				finish();
			}
			doSaveAction(SAVE_MODE_DEFAULT);
		}
		else
		{
			Sources sources = Sources.getInstance(this);
			EntityModifier.trimEmpty(mState, sources);
			if (mState != null && mState.isModified())
			{
				// Stored codes: empty means ask with DIALOG_BACK_BUTTON, cancel leaves without
				// saving, anything else saves.
				String backButtonAction = mPreferences.getString("back_button_action", "");
				if (TextUtils.isEmpty(backButtonAction))
				{
					showDialog(DIALOG_BACK_BUTTON);
				}
				else if (backButtonAction.equals("cancel"))
				{
					finish();
				}
				else
				{
					doSaveAction(SAVE_MODE_DEFAULT);
				}
			}
			else
			{
				// An unmodified state closes without saving.
				finish();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every cancelled or failed result is ignored, including a cancelled join picker.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		switch (requestCode)
		{
			case GROUP_PICKED:
			{
				// The group picker returns the raw contact id it was opened for, the chosen group
				// id and whether the group list changed; group_list_changed defaults to true, so a
				// missing extra reloads the groups.
				long rawid = data.getLongExtra("rawid", -1);
				Log.v(TAG, "group picked for " + rawid);
				BaseContactEditorView view = null;
				for (int i = 0; i < mContent.getChildCount(); i++)
				{
					View v = mContent.getChildAt(i);
					if (v instanceof BaseContactEditorView)
					{
						BaseContactEditorView ceView = (BaseContactEditorView) v;
						if (ceView.getRawContactId() == rawid)
						{
							view = ceView;
							break;
						}
					}
				}
				if (view != null)
				{
					GroupKindSectionView groups = view.getGroupSection();
					if (groups != null)
					{
						if (data.getBooleanExtra("group_list_changed", true))
						{
							Log.v(TAG, "group list changed, reloading groups");
							// reload groups
							// - not very efficient but at least it works
							ContentResolver resolver = getContentResolver();
							// GroupEditorView holds the group map statically, so one reload serves
							// every editor.
							GroupEditorView.setGroups(GroupManager.loadGroupMap(resolver));
						}
						// A missing group extra passes -1 to addGroup.
						groups.addGroup(data.getLongExtra("group", -1));
					}
				}
			}
				break;

			case REQUEST_MERGE_CONTACT:
			{

				try
				{
					// The picked contact's raw contacts are loaded as a separate EntitySet and
					// copied into this contact's accounts.
					Uri uri = data.getData();

					ContentResolver resolver = getContentResolver();

					// The picked contact, whose raw contacts are copied into this contact's
					// accounts.
					long pickedContactId = ContentUris.parseId(uri);

					// The selection is built from the parsed id, for example contact_id=57,
					// matching every raw contact aggregated under that contact.
					final String selection = RawContacts.CONTACT_ID + "=" + pickedContactId;

					EntitySet entSet = EntitySet.fromQuery(resolver, selection, null, null);

					if (entSet.size() != 0)
					{

						// Copy mode with useThisAccounts limits targets to accounts this contact
						// already uses; when only one qualifies it is chosen without a dialog.
						new ChangeAccountTask(this, true).useThisAccounts(true).execute(entSet.toArray(new EntityDelta[entSet.size()]));

					}
					else
					{
						Toast.makeText(this, R.string.no_contact_data, Toast.LENGTH_LONG).show();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(this, "Error!", Toast.LENGTH_LONG).show();
				}
			}
				break;
			case PHOTO_PICKED_WITH_DATA:
			{
				// With the multi-photo grid open, the returned bitmap fills the grid's empty slot
				// instead of going to an editor; the grid field being non-null is what selects
				// this case.
				if (mPhotoGridView != null && mFeatureManager.hasFeature(401) && mPreferences.getBoolean("multi_photo", true))
				{
					Bitmap photo = data.getParcelableExtra("data");
					Log.v(TAG, "update view");
					PhotoAdapter pa = (PhotoAdapter) mPhotoGridView.getAdapter();
					pa.addPhoto(photo);
					updatePhoto(mRawContactIdPhotoDialog, pa.getEntityDelta());
					pa.updateSet();
					pa.notifyDataSetChanged();
					mRawContactIdRequestingPhoto = -1;
					return;
				}
				// Otherwise the photo goes to the editor whose raw contact id matches the one
				// recorded by doPickPhotoAction; no match leaves the request pending.
				BaseContactEditorView requestingEditor = null;
				for (int i = 0; i < mContent.getChildCount(); i++)
				{
					View v = mContent.getChildAt(i);
					if (v instanceof BaseContactEditorView)
					{
						BaseContactEditorView ceView = (BaseContactEditorView) v;
						if (ceView.getRawContactId() == mRawContactIdRequestingPhoto)
						{
							requestingEditor = ceView;
							break;
						}
					}
				}
				if (requestingEditor != null)
				{
					Bitmap photo = data.getParcelableExtra("data");
					requestingEditor.setPhotoBitmap(photo);
					mRawContactIdRequestingPhoto = -1;
				}
				return;
			}
			case CAMERA_WITH_DATA:
				// The camera wrote the file named in EXTRA_OUTPUT; it is scanned into the media
				// store and cropped once onScanCompleted fires.
				if (mCurrentPhotoFile.exists())
				{
					// before the crop start, the picture should be scanned first
					doCropPhoto(mCurrentPhotoFile);
					return;
				}
				// No file was written, so crop the bitmap returned with the result
				if (data != null)
				{
					final Bitmap photo = data.getParcelableExtra("data");
					if (photo != null)
					{
						// A started crop activity returns through PHOTO_PICKED_WITH_DATA; when
						// none can be started, the image is scaled and centre-cropped locally and
						// handed to the requesting editor.
						if (doCropBitmap(photo))
						{
							photo.recycle();
							return;
						}
						Bitmap copy = autoCropImage(photo);
						setPhoto(copy);
						photo.recycle();
						return;
					}

					Log.e(TAG, "Cannot crop image");
					Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.no_photo_returned, Toast.LENGTH_LONG).show();
				}
				return;
			case REQUEST_JOIN_CONTACT:
				// The result code was already checked at the top, so this only guards against a
				// missing result intent.
				if (resultCode == RESULT_OK && data != null)
				{
					// contactIdForJoin is the recently saved one
					// and joinContactId is selected aggregate by the user
					long joiningAggregate = ContentUris.parseId(data.getData());
					// joinAggregate applies the join and reloads the editors for the joined
					// contact.
					joinAggregate(joiningAggregate);
				}
				// continue with the ringtone update
			case RINGTONE_PICKED:
			{
				// Choosing the default ringtone in the picker is stored as null, meaning no custom
				// ringtone for the contact.
				AggrContactEditorView aggrContacts = getAggrContactView();
				if (aggrContacts != null)
				{
					Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null)
					{
						if (uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)))
						{
							uri = null;
						}
					}
					aggrContacts.setRingtone(uri != null ? uri.toString() : null);
				}
			}
				break;
		}
	}

	/**
	 * Only children that are ContactEditorView instances are considered; the first whose raw
	 * contact id matches re-reads its photos from ed, and no match does nothing.
	 */
	protected void updatePhoto(long rawContactId, EntityDelta ed)
	{
		ContactEditorView cView = null;
		for (int i = 0; i < mContent.getChildCount(); i++)
		{
			View v = mContent.getChildAt(i);
			if ((v instanceof ContactEditorView))
			{
				ContactEditorView ceView = (ContactEditorView) v;
				if (ceView.getRawContactId() == rawContactId)
				{
					cView = ceView;
					break;
				}
			}
		}
		if (cView != null)
		{
			cView.updatePhoto(ed);
		}
	}

	/**
	 * Returns null when feature 204 is off or before bindEditors has run.
	 */
	protected AggrContactEditorView getAggrContactView()
	{
		for (int i = 0; i < mContent.getChildCount(); i++)
		{
			View v = mContent.getChildAt(i);
			if (v instanceof AggrContactEditorView)
			{
				return (AggrContactEditorView) v;
			}
		}
		return null;
	}

	/**
	 * photo_size is stored as a string; a value stored under another type makes getString throw
	 * ClassCastException, which falls back to 96.
	 */
	private int getIconSize()
	{
		int iconSize = ICON_SIZE;

		try
		{
			iconSize = Integer.parseInt(mPreferences.getString("photo_size", Integer.toString(ICON_SIZE)));
		}
		catch (ClassCastException e)
		{
		}

		return iconSize;
	}

	/**
	 * Scales so the shorter side equals the icon size, then cuts out the centred square. Example
	 * with 96: a 200x300 image scales to 96x144 and the crop starts at (0, 24). The input bitmap
	 * is recycled here, so callers must not draw it afterwards.
	 */
	protected Bitmap autoCropImage(final Bitmap bitmap)
	{
		int iconSize = getIconSize();
		int imageHeight = bitmap.getHeight();
		int imageWidth = bitmap.getWidth();

		int newHeight = iconSize;
		int newWidth = iconSize;

		// scale and crop
		if (imageWidth < imageHeight)
		{
			newHeight = iconSize * imageHeight / imageWidth;
		}
		else
		{
			newWidth = iconSize * imageWidth / imageHeight;
		}

		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		bitmap.recycle();

		// Crop the center of the image
		Bitmap cropped = Bitmap.createBitmap(scaled, (newWidth - iconSize) / 2, (newHeight - iconSize) / 2, iconSize, iconSize);

		scaled.recycle();

		return cropped;
	}

	/**
	 * Sends a locally cropped bitmap to the editor that requested a photo and clears the request;
	 * no matching editor leaves the request in place.
	 */
	protected void setPhoto(Bitmap bitmap)
	{
		BaseContactEditorView view = null;
		for (int i = 0; i < mContent.getChildCount(); i++)
		{
			View v = mContent.getChildAt(i);
			if (v instanceof BaseContactEditorView)
			{
				BaseContactEditorView ceView = (BaseContactEditorView) v;
				if (ceView.getRawContactId() == mRawContactIdRequestingPhoto)
				{
					view = ceView;
					break;
				}
			}
		}
		if (view != null)
		{
			view.setPhotoBitmap(bitmap);
			mRawContactIdRequestingPhoto = -1;
		}
	}

	/**
	 * The first call only connects; onMediaScannerConnected then scans mCurrentPhotoFile. Later
	 * calls reuse the connection and scan f directly. Both paths end in onScanCompleted, which
	 * starts the crop.
	 */
	protected void doCropPhoto(File f)
	{
		try
		{
			// Add the image to the media store
			if (mMediaScannerConnection == null)
			{
				mMediaScannerConnection = new MediaScannerConnection(this, this);
				mMediaScannerConnection.connect();
			}
			else
			{
				mMediaScannerConnection.scanFile(f.getAbsolutePath(), null);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Cannot crop image", e);
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true once a crop activity is started with the bitmap in its extras; false after
	 * logging and a toast, leaving the caller to crop locally.
	 */
	protected boolean doCropBitmap(Bitmap bitmap)
	{
		try
		{
			// Launch gallery to crop the photo
			final Intent intent = getCropBitmapIntent(bitmap);
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Cannot crop image", e);
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
		return false;
	}

	/**
	 * Crop request for a square of iconSize pixels returned inline as the data extra, which
	 * onActivityResult reads under PHOTO_PICKED_WITH_DATA.
	 */
	public Intent getCropImageIntent(Uri photoUri)
	{
		int iconSize = getIconSize();
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setDataAndType(photoUri, "image/*");
		i.putExtra("crop", "true");
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("outputX", iconSize);
		i.putExtra("outputY", iconSize);
		i.putExtra("return-data", true);
		return i;
	}

	/**
	 * Same crop request, but the source bitmap travels in the intent extras instead of a URI.
	 */
	public Intent getCropBitmapIntent(Bitmap bitmap)
	{
		int iconSize = getIconSize();
		Intent i = new Intent("com.android.camera.action.CROP");
		i.setType("image/*");
		i.putExtra("data", bitmap);
		i.putExtra("crop", "true");
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		i.putExtra("outputX", iconSize);
		i.putExtra("outputY", iconSize);
		i.putExtra("return-data", true);
		return i;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Splitting is only possible with more than one raw contact
		final MenuItem split = menu.findItem(R.id.menu_split);
		split.setVisible(mState != null && mState.size() > 1);

		// check if there is an app available for joining
		PackageManager packageManager = getBaseContext().getPackageManager();
		// Join stays visible when any installed activity handles the join action, or when feature
		// 301 is on.
		Intent intent = new Intent("com.android.contacts.action.JOIN_AGGREGATE");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final MenuItem join = menu.findItem(R.id.menu_join);
		join.setVisible(list.size() > 0 || mFeatureManager.hasFeature(301));

		MenuItem preferences = menu.findItem(R.id.menu_preferences);
		preferences.setVisible(mFeatureManager.hasFeature(302));

		MenuItem merge = menu.findItem(R.id.menu_merge_contact);
		merge.setVisible(mFeatureManager.hasFeature(505));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handler's return value becomes the menu result; merge reports false only when the
		// contact picker cannot be started.
		if (item.getItemId() == R.id.menu_done)
		{
			return doSaveAction(SAVE_MODE_DEFAULT);
		}
		else if (item.getItemId() == R.id.menu_discard)
		{
			return doRevertAction();
		}
		else if (item.getItemId() == R.id.menu_add)
		{
			return doAddAction();
		}
		else if (item.getItemId() == R.id.menu_delete)
		{
			return doDeleteAction();
		}
		else if (item.getItemId() == R.id.menu_split)
		{
			return doSplitContactAction();
		}
		else if (item.getItemId() == R.id.menu_join)
		{
			return doJoinContactAction();
		}
		else if (item.getItemId() == R.id.menu_info_details)
		{
			return doShowInfoDetails();
		}
		else if (item.getItemId() == R.id.menu_preferences)
		{
			return doShowPreferences();
		}
		else if (item.getItemId() == R.id.menu_merge_contact)
		{
			Log.v(TAG, "merging contact data");
			// Any contact can be picked; its data returns under REQUEST_MERGE_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

			try
			{
				startActivityForResult(intent, REQUEST_MERGE_CONTACT);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(this, "unexpected error", Toast.LENGTH_LONG).show();
			}

		}
		return false;
	}

	/**
	 * Saves or creates the contact based on the mode.
	 * 
	 * @param saveMode
	 *            one of SAVE_MODE_DEFAULT, SAVE_MODE_SPLIT, SAVE_MODE_JOIN, SAVE_MODE_INTERMEDIATE
	 */
	boolean doSaveAction(int saveMode)
	{
		// Returns false without saving when nothing is loaded or the trial has ended; otherwise
		// the save runs asynchronously and its outcome arrives in onSaveCompleted.
		if (!hasValidState())
		{
			return false;
		}

		// time limited trial:
		try
		{
			// An empty trial_period skips the check; the value is parsed as yyyy-MM-dd and any
			// parse error is swallowed, so the save goes ahead.
			String trialLimit = getString(R.string.trial_period);
			if (!TextUtils.isEmpty(trialLimit))
			{
				Date limit = DATE_FORMAT.parse(trialLimit);
				if (limit.before(new Date()))
				{
					Log.v(TAG, "trial period expired");
					Toast.makeText(this, R.string.trial_period_expired, Toast.LENGTH_LONG).show();
					return false;
				}
				else
				{
					// Remaining days use integer division of milliseconds, so 36 hours left logs 1
					// day.
					Log.v(TAG, "the trial period will expire in " + (limit.getTime() - (new Date()).getTime()) / 1000 / 3600 / 24 + " days");
				}
			}
		}
		catch (Exception e)
		{
			// invalid date string
		}

		// PersistTask receives mState itself, so trimming and group remapping in the background
		// change the live state.
		PersistTask task = new PersistTask(this, saveMode);
		task.execute(mState);
		return true;
	}

	/**
	 * success is also true when nothing changed; contactLookupUri stays null when PersistTask
	 * found no raw contact id.
	 */
	private void onSaveCompleted(boolean success, int saveMode, Uri contactLookupUri)
	{
		switch (saveMode)
		{
			case SAVE_MODE_DEFAULT:
				if (success && contactLookupUri != null)
				{
					final Intent resultIntent = new Intent();
					String requestAuthority = getIntent().getData() != null ? getIntent().getData().getAuthority() : null;
					// Callers that used the legacy contacts authority get a legacy People URI
					// built from the resolved contact id; all others get the lookup URI.
					if (Contacts.CONTENT_URI.getAuthority().equals(requestAuthority))
					{
						long contactId = ContentUris.parseId(ContactsContract.Contacts.lookupContact(getContentResolver(), contactLookupUri));
						Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
						resultIntent.setData(uri);
					}
					else
					{
						// Otherwise send the user to the newly saved or aggregated
						// contact
						resultIntent.setData(contactLookupUri);
					}
					setResult(RESULT_OK, resultIntent);
				}
				else
				{
					setResult(RESULT_CANCELED, null);
				}
				finish();
				break;

			// After a successful split the caller receives RESULT_CLOSE_VIEW_ACTIVITY with the
			// lookup URI; on failure no result is set before finishing.
			case SAVE_MODE_SPLIT:
				if (success)
				{
					// Create intent to show whole contact
					final Intent intent = new Intent();
					intent.setData(contactLookupUri);
					setResult(RESULT_CLOSE_VIEW_ACTIVITY, intent);
				}
				finish();
				break;

			// A join first saves the current edits, then opens the join picker for the saved
			// contact; a failed save leaves the editor open.
			case SAVE_MODE_JOIN:
				if (success)
				{
					// Show a joining activity with the Uri we just saved
					showJoinAggregateActivity(contactLookupUri);
				}
				break;

			// SAVE_MODE_INTERMEDIATE lands here and keeps the activity running, so the
			// unsaved-contact dialog can go on to load the new intent.
			default:
				break;
		}

	}

	/**
	 * The id parsed from the lookup URI's last segment is kept in mContactIdForJoin, which
	 * joinAggregate pairs with the contact the user picks; a null URI opens nothing.
	 */
	public void showJoinAggregateActivity(Uri contactLookupUri)
	{
		if (contactLookupUri == null)
		{
			return;
		}

		mContactIdForJoin = ContentUris.parseId(contactLookupUri);

		Intent intent = new Intent("com.android.contacts.action.JOIN_AGGREGATE");
		intent.putExtra("com.android.contacts.action.AGGREGATE_ID", mContactIdForJoin);
		startActivityForResult(intent, REQUEST_JOIN_CONTACT);
	}

	/**
	 * Reads the raw contact ids of both aggregates, writes a KEEP_TOGETHER aggregation exception
	 * for every ordered pair in one batch, and reloads the editor from the first raw contact.
	 */
	private void joinAggregate(long contactId)
	{
		ContentResolver resolver = getContentResolver();
		long rawContactIds[];
		// query for all raw contacts of both aggregations to join
		String[] PROJECTION = new String[] { RawContacts._ID };

		// One query covers both contacts; the cursor's row count sizes the id array.
		Cursor cursor = resolver.query(RawContacts.CONTENT_URI, PROJECTION, RawContacts.CONTACT_ID + "=" + contactId + " OR " + RawContacts.CONTACT_ID + "="
				+ mContactIdForJoin, null, null);
		try
		{
			rawContactIds = new long[cursor.getCount()];
			for (int i = 0; i < rawContactIds.length; i++)
			{
				cursor.moveToNext();
				rawContactIds[i] = cursor.getLong(0);
			}
		}
		finally
		{
			cursor.close();
		}

		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Every ordered pair is written, so n ids give n*(n-1) operations; 3 raw contacts give 6
		// updates, each pair in both directions.
		for (int i = 0; i < rawContactIds.length; ++i)
		{
			for (int j = 0; j < rawContactIds.length; ++j)
			{
				if (i == j)
				{
					continue;
				}
				buildJoinContactDiff(operations, rawContactIds[i], rawContactIds[j]);
			}
		}

		try
		{
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);

			Intent intent = new Intent();
			// Reloading through a raw contact URI lets QueryEntitiesTask resolve the aggregate id
			// as it is after the join.
			intent.setData(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactIds[0]));
			new QueryEntitiesTask(this).execute(intent);
			Toast.makeText(this, R.string.contactsJoinedMessage, Toast.LENGTH_LONG).show();
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to apply aggregation exception batch", e);
			Toast.makeText(this, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
		}
		catch (OperationApplicationException e)
		{
			Log.e(TAG, "Failed to apply aggregation exception batch", e);
			Toast.makeText(this, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds one update on the aggregation exceptions table for the pair rawContactId1,
	 * rawContactId2.
	 */
	private void buildJoinContactDiff(ArrayList<ContentProviderOperation> operations, long rawContactId1, long rawContactId2)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
		builder.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
		builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
		operations.add(builder.build());
	}

	/**
	 * Discards the edits by finishing; nothing is written and no result is set here.
	 */
	private boolean doRevertAction()
	{
		finish();
		return true;
	}

	/**
	 * Account choice and insert happen in AddContactTask, which either shows a dialog or binds the
	 * editors directly.
	 */
	private boolean doAddAction()
	{
		new AddContactTask(this).execute();
		return true;
	}

	/**
	 * Picks the confirmation from the mix of sources. Example: one read-only and one writable raw
	 * contact give READONLY_DELETE; two read-only give READONLY_HIDE; three writable give
	 * MULTIPLE_DELETE; a single writable one gives CONFIRM_DELETE.
	 */
	private boolean doDeleteAction()
	{
		if (!hasValidState())
		{
			return false;
		}
		int readOnlySourcesCnt = 0;
		int writableSourcesCnt = 0;

		Sources sources = Sources.getInstance(this);

		for (EntityDelta state : mState)
		{
			// Count read-only and writable sources
			String accountType = state.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
			ContactsSource contactsSource = sources.getInflatedSource(accountType, 3);
			// A raw contact whose source cannot be found counts as writable.
			if (contactsSource != null && contactsSource.readOnly)
			{
				readOnlySourcesCnt += 1;
			}
			else
			{
				writableSourcesCnt += 1;
			}
		}
		if (readOnlySourcesCnt > 0 && writableSourcesCnt > 0)
		{
			showDialog(DIALOG_CONFIRM_READONLY_DELETE);
		}
		else if (readOnlySourcesCnt > 0 && writableSourcesCnt == 0)
		{
			// if all contacts are read-only, show dialog that allows to hide it at least
			showDialog(DIALOG_CONFIRM_READONLY_HIDE);
		}
		else if (readOnlySourcesCnt == 0 && writableSourcesCnt > 1)
		{
			showDialog(DIALOG_CONFIRM_MULTIPLE_DELETE);
		}
		else
		{
			showDialog(DIALOG_CONFIRM_DELETE);
		}
		return true;
	}

	/**
	 * Prompt user with a dialog to pick from various methods of attaching a photo.
	 */
	boolean doPickPhotoAction(long rawContactId)
	{
		if (!hasValidState())
		{
			return false;
		}

		// Recorded before any activity starts so the result can find its editor; it is also kept
		// in the saved state.
		mRawContactIdRequestingPhoto = rawContactId;

		// Without feature 402 the camera option is never offered.
		if (!mFeatureManager.hasFeature(402))
		{
			// No menu, just call the picker directly
			doPickPhotoFromGallery();
			return true;
		}

		showAndManageDialog(createPickPhotoDialog());
		return true;
	}

	/**
	 * Creates and returns a dialog for picking a photo for the current contact.
	 */
	private Dialog createPickPhotoDialog()
	{
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);

		// Position 0 (CONTEXT_PICK_PHOTO - 1) carries the take_photo label and launches the
		// camera; position 1 carries pick_photo and opens the gallery, matching the switch below.
		String[] choices = new String[2];
		choices[CONTEXT_PICK_PHOTO - 1] = getString(R.string.take_photo);
		choices[CONTEXT_TAKE_PHOTO - 1] = getString(R.string.pick_photo);

		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, choices);

		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(R.string.attachToContact);

		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				switch (which)
				{
					case CONTEXT_PICK_PHOTO - 1:
						doTakePhoto();
						break;
					case CONTEXT_TAKE_PHOTO - 1:
						doPickPhotoFromGallery();
						break;
				}
			}
		});

		return builder.create();
	}

	/**
	 * Launches the gallery to pick and crop a photo.
	 */
	protected void doPickPhotoFromGallery()
	{
		try
		{
			// Launch gallery to crop the photo
			final Intent intent = getPhotoPickIntent();
			// The picker crops to a square of the icon size and returns the bitmap inline, which
			// onActivityResult handles under PHOTO_PICKED_WITH_DATA.
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}

	}

	public Intent getPhotoPickIntent()
	{
		int iconSize = getIconSize();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", iconSize);
		intent.putExtra("outputY", iconSize);
		intent.putExtra("return-data", true);

		return intent;
	}

	private String getPhotoFileName()
	{
		Date date = new Date(System.currentTimeMillis());
		// Names are IMG_ followed by date and time to the second and .jpg; two photos in the same
		// second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Take photo from camera, assuming the photo will be stored at the provided URI.
	 */
	protected void doTakePhoto()
	{
		try
		{
			// Launch camera to take photo
			PHOTO_DIR.mkdirs();
			// The file is remembered before the camera starts because the camera result carries no
			// path; CAMERA_WITH_DATA checks whether it exists.
			mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the camera to write the full image to f instead of returning it inline.
	 */
	public static Intent getTakePickIntent(File f)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	public void onDeleted(Editor editor)
	{
	}

	/**
	 * Shows a split dialog.
	 */
	private boolean doSplitContactAction()
	{
		if (!hasValidState())
		{
			return false;
		}

		showAndManageDialog(createSplitDialog());
		return true;
	}

	/**
	 * Creates a Split dialog.
	 */
	private Dialog createSplitDialog()
	{
		// On OK the set is split in memory and saved in split mode, which finishes with
		// RESULT_CLOSE_VIEW_ACTIVITY on success.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.splitConfirmation_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.splitConfirmation);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mState.splitRawContacts();
				doSaveAction(SAVE_MODE_SPLIT);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setCancelable(false);
		return builder.create();
	}

	private boolean doJoinContactAction()
	{
		// Join starts with a save in SAVE_MODE_JOIN; the picker opens only from onSaveCompleted.
		return doSaveAction(SAVE_MODE_JOIN);
	}

	private boolean doShowInfoDetails()
	{
		boolean result = false;
		try
		{
			// Any failure to open the about box or the preferences is swallowed and reported to
			// the menu as not handled.
			AboutBoxActivity.show(this);
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	private boolean doShowPreferences()
	{
		boolean result = false;
		try
		{
			Intent i = new Intent(getBaseContext(), PreferencesActivity.class);
			startActivity(i);
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Dialog that asks for confirmation before deleting a contact.
	 */
	private Dialog createDeleteDialog()
	{
		// Same effect as DeleteClickListener: every raw contact is marked deleted, the state is
		// saved and the activity finishes.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.deleteConfirmation_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.deleteConfirmation);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Mark all entities as deleted
				for (EntityDelta state : mState)
				{
					state.markDeleted();
				}

				// finish is called right after starting the asynchronous save; onSaveCompleted
				// calls it again when the save ends.
				doSaveAction(SAVE_MODE_DEFAULT);
				finish();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * Dialog that request user to select the name that will become super primary
	 */
	private Dialog createNameDialog()
	{
		// Gathers the structured-name rows of every raw contact into one list, so list positions
		// match dialog rows.
		ArrayList<EntityDelta.ValuesDelta> allNames = Lists.newArrayList();

		for (EntityDelta state : mState)
		{
			// find the name and store it
			final ArrayList<EntityDelta.ValuesDelta> displayNames = state.getMimeEntries(StructuredName.CONTENT_ITEM_TYPE);
			allNames.addAll(displayNames);
		}

		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		final LayoutInflater dialogInflater = getLayoutInflater().cloneInContext(dialogContext);

		// create adapter to convert entities to views
		final ListAdapter nameAdapter = new ArrayAdapter<EntityDelta.ValuesDelta>(this, android.R.layout.simple_list_item_1, allNames)
		{

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					convertView = dialogInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				}

				// generate display name
				String displayName = getItem(position).getAsString(StructuredName.DISPLAY_NAME);
				// set text
				((TextView) convertView).setText(displayName);
				return convertView;
			}
		};

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The chosen entry gets both primary flags set to 1; entries not chosen are left
				// unchanged.
				EntityDelta.ValuesDelta value = allNames.get(which);
				value.put(StructuredName.IS_PRIMARY, 1);
				value.put(StructuredName.IS_SUPER_PRIMARY, 1);
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_primary_name);
		// Position 0 is pre-checked, but nothing is written until the user taps a row.
		builder.setSingleChoiceItems(nameAdapter, 0, clickListener);

		return builder.create();
	}

	/**
	 * Orders raw contacts for display: writable before read-only, then Google sources first, then
	 * by account name with null read as empty, then by raw contact id. Example: two writable
	 * non-Google entries in one account with ids 5 and 12 give 5 - 12 = -7, so id 5 comes first.
	 */
	@Override
	public int compare(EntityDelta one, EntityDelta two)
	{
		int res = 0;
		if (one.equals(two))
		{
			res = 0;
		}
		else
		{
			Sources sources = Sources.getInstance(this);
			String accountType = one.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
			ContactsSource oneSource = sources.getInflatedSource(accountType, 1);
			accountType = two.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
			ContactsSource twoSource = sources.getInflatedSource(accountType, 1);
			// Check read-only
			if (oneSource.readOnly && !twoSource.readOnly)
			{
				return 1;
			}
			else if (twoSource.readOnly && !oneSource.readOnly)
			{
				return -1;
			}

			// Check the Google account second
			// TODO: make sure this is the sort ordering we want
			boolean oneIsGoogle = oneSource instanceof GoogleSource;
			boolean twoIsGoogle = twoSource instanceof GoogleSource;
			if (oneIsGoogle && !twoIsGoogle)
			{
				return -1;
			}
			else if (twoIsGoogle && !oneIsGoogle)
			{
				return 1;
			}

			// Check account type
			boolean skipAccountTypeCheck = true;
			// The flag is fixed to true, so entries of different account types fall straight
			// through to the name comparison.
			if (!skipAccountTypeCheck)
			{
				res = oneSource.accountType.compareTo(twoSource.accountType);
				if (res != 0)
				{
					return res;
				}
			}

			// Check account name
			EntityDelta.ValuesDelta oneValues = one.getValues();
			String oneAccount = oneValues.getAsString(RawContacts.ACCOUNT_NAME);
			if (oneAccount == null)
			{
				oneAccount = "";
			}
			EntityDelta.ValuesDelta twoValues = two.getValues();
			String twoAccount = twoValues.getAsString(RawContacts.ACCOUNT_NAME);
			if (twoAccount == null)
			{
				twoAccount = "";
			}
			res = oneAccount.compareTo(twoAccount);
			if (res != 0)
			{
				return res;
			}

			// Both are in the same account, fall back to the raw contact id
			long oneId = oneValues.getAsLong(RawContacts._ID) != null ? oneValues.getAsLong(RawContacts._ID) : -1;
			long twoId = twoValues.getAsLong(RawContacts._ID) != null ? twoValues.getAsLong(RawContacts._ID) : -1;
			res = (int) (oneId - twoId);
		}
		return res;
	}

	@Override
	public void onMediaScannerConnected()
	{
		// Called once the connection made in doCropPhoto is ready; scans the camera file, and
		// onScanCompleted follows.
		mMediaScannerConnection.scanFile(mCurrentPhotoFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		try
		{
			// Crops from the file URI rather than the scanned media URI; the crop result returns
			// as PHOTO_PICKED_WITH_DATA.
			Intent intent = getCropImageIntent(Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Cannot crop image", e);
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Created on the first camera photo and reused for later scans; disconnected in onDestroy.
	 */
	private MediaScannerConnection mMediaScannerConnection;

	/**
	 * Background task for persisting edited contact data, using the changes defined by a set of {@link EntityDelta}. This task starts
	 * {@link EmptyService} while it is running.
	 */
	public static class PersistTask extends WeakAsyncTask<EntitySet, Void, Integer, EditContactActivity>
	{
		/**
		 * At most three attempts; only version conflicts lead to another attempt.
		 */
		private static final int PERSIST_TRIES = 3;

		/**
		 * UNCHANGED means an empty diff; onPostExecute treats it as success but shows no saved
		 * toast.
		 */
		private static final int RESULT_UNCHANGED = 0;
		private static final int RESULT_SUCCESS = 1;
		private static final int RESULT_FAILURE = 2;

		/**
		 * Weak reference; onPostExecute dismisses the dialog only if it is still reachable and
		 * showing.
		 */
		private WeakReference<ProgressDialog> mProgress;

		/**
		 * Lookup URI of the saved contact, left null when no raw contact id could be determined.
		 */
		private Uri mContactLookupUri = null;

		private int mSaveMode;

		public PersistTask(EditContactActivity target, int saveMode)
		{
			super(target);
			mSaveMode = saveMode;
		}

		@Override
		protected void onPreExecute(EditContactActivity target)
		{
			// The progress dialog and EmptyService both start before doInBackground; onPostExecute
			// stops the service and dismisses the dialog.
			mProgress = new WeakReference<ProgressDialog>(ProgressDialog.show(target, null, target.getText(R.string.savingContact)));

			// Start a service for the duration of the save
			final Intent intent = new Intent(target, EmptyService.class);
			target.startService(intent);
		}

		@Override
		protected Integer doInBackground(EditContactActivity target, EntitySet... params)
		{
			final Context context = target;
			final ContentResolver resolver = context.getContentResolver();

			EntitySet state = params[0];

			// The aggregate editor is looked up once and saves its data against the resolved
			// contact after a successful batch.
			AggrContactEditorView aggrEditor = target.getAggrContactView();

			// Trim any empty fields, and RawContacts, before persisting
			final Sources sources = Sources.getInstance(context);
			EntityModifier.trimEmpty(state, sources);

			int tries = 0;
			Integer result = RESULT_FAILURE;
			while (true)
			{
				try
				{
					// Build operations and try applying
					// TODO query groups outside
					Map<Long, Group> groups = GroupManager.loadGroupMap(resolver);
					int count = state.size();
					for (int i = 0; i < count; i++)
					{
						EntityDelta entity = state.get(i);
						fixGroups(context, groups, entity);
					}
					// An empty diff skips applyBatch and leaves results null; getRawContactId then
					// relies on an id the state already holds.
					final ArrayList<ContentProviderOperation> diff = state.buildDiff();

					ContentProviderResult[] results = null;
					if (!diff.isEmpty())
					{
						results = resolver.applyBatch(ContactsContract.AUTHORITY, diff);
					}

					// Obtain the raw contact ID, to be used for querying the
					// contact's
					// Uri. For an insert, the ID comes from the insert result;
					// for
					// an update, it comes from the id of the entity.
					final long rawContactId = getRawContactId(state, diff, results);
					if (rawContactId != -1)
					{
						final Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
						final Uri contactLookupUri = RawContacts.getContactLookupUri(resolver, rawContactUri);

						// Save aggregation data
						if (aggrEditor != null)
						{
							aggrEditor.saveData(contactLookupUri);
						}

						mContactLookupUri = contactLookupUri;
					}
					// Example: edits to an existing contact produce a non-empty diff and
					// RESULT_SUCCESS; saving untouched data produces RESULT_UNCHANGED.
					result = diff.size() > 0 ? RESULT_SUCCESS : RESULT_UNCHANGED;
					return result;
				}
				catch (RemoteException e)
				{
					// Something went wrong, bail without success
					Log.e(TAG, "Problem persisting user edits", e);
					// A RemoteException ends the loop at once with RESULT_FAILURE.
					break;

				}
				catch (OperationApplicationException e)
				{
					// Version consistency failed, re-parent change and try again
					Log.w(TAG, "Version consistency failed, re-parenting: " + e.toString());
					// The stored query selection re-reads the contact, and the user's changes are
					// merged on top of the fresh rows for the next attempt.
					final String localSelection = target.mQuerySelection;
					final EntitySet remoteState = EntitySet.fromQuery(resolver, localSelection, null, null);
					state = EntitySet.mergeAfter(remoteState, state);

				}

				// Example: three version conflicts in a row leave result at RESULT_FAILURE.
				tries++;
				if (tries >= PERSIST_TRIES)
				{
					// Too many failures, need to give up
					break;
				}
			}

			return result;
		}

		/**
		 * Makes each visible, changed group membership point at a group in the raw contact's own
		 * account. A membership for an unknown group is deleted; a group of another account is
		 * replaced by the same-named group in this account or, when none exists, dropped for
		 * system groups and created here for others.
		 */
		private void fixGroups(Context context, Map<Long, Group> groups, EntityDelta entity)
		{

			EntityDelta.ValuesDelta values = entity.getValues();
			String accountName = values.getAsString(RawContacts.ACCOUNT_NAME);
			String accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);

			if (!entity.hasMimeEntries(GroupMembership.CONTENT_ITEM_TYPE))
			{
				return;
			}

			final ArrayList<ValuesDelta> groupEntries = entity.getMimeEntries(GroupMembership.CONTENT_ITEM_TYPE);

			for (EntityDelta.ValuesDelta groupEntry : groupEntries)
			{
				// Invisible entries and unchanged entries are left as they are.
				if (!groupEntry.isVisible() || groupEntry.isNoop())
				{
					continue;
				}
				Long groupId = groupEntry.getAsLong(GroupMembership.GROUP_ROW_ID);

				Group group = groups.get(groupId);

				if (group != null)
				{
					// TextUtils.equals treats two nulls as equal, so an account-less group matches
					// an account-less raw contact.
					if (!(TextUtils.equals(group.accountName, accountName) && TextUtils.equals(group.accountType, accountType)))
					{
						// check if we have a group on this account
						Group accountGroup = findGroup(group.displayName, accountName, accountType, groups);
						long accountGroupId;
						if (accountGroup != null)
						{
							accountGroupId = accountGroup.rowId;
						}
						else
						{
							// no group on this account
							if (!TextUtils.isEmpty(group.systemId))
							{
								// drop memberships of system groups
								groupEntry.markDeleted();
								continue;
							}
							// create a new group
							accountGroupId = GroupManager.createGroup(context, group, accountType, accountName);
						}
						groupEntry.put(GroupMembership.GROUP_ROW_ID, accountGroupId);
					}
				}
				else
				{
					groupEntry.markDeleted();
				}
			}
		}

		/**
		 * Returns the first group matching name, account name and type; map iteration order
		 * decides between duplicates, and no match gives null.
		 */
		private Group findGroup(String name, String accountName, String accountType, Map<Long, Group> groups)
		{
			for (Group group : groups.values())
			{
				if (TextUtils.equals(group.displayName, name) && TextUtils.equals(group.accountName, accountName) && TextUtils.equals(group.accountType, accountType))
				{
					return group;
				}
			}
			return null;
		}

		/**
		 * Prefers the id the state already knows; for a new contact it scans the batch for the
		 * first write to the raw contacts URI and parses the id from that operation's result URI.
		 * Returns -1 when nothing is found.
		 */
		private long getRawContactId(EntitySet state, final ArrayList<ContentProviderOperation> diff, final ContentProviderResult[] results)
		{
			long rawContactId = state.findRawContactId();
			if (rawContactId != -1)
			{
				return rawContactId;
			}

			final int diffSize = diff.size();
			for (int i = 0; i < diffSize; i++)
			{
				ContentProviderOperation operation = diff.get(i);
				Log.v(TAG, operation.getUri().getEncodedPath());
				try
				{
					// results[i] belongs to diff[i] because applyBatch returns one result per
					// operation in order; results is null only for an empty diff, where this loop
					// never runs.
					if (operation.isWriteOperation() && operation.getUri().getEncodedPath().contains(RawContacts.CONTENT_URI.getEncodedPath())
							&& results[i] != null && results[i].uri != null)
					{
						final long newRawContactId = ContentUris.parseId(results[i].uri);
						if (newRawContactId != -1)
						{
							return newRawContactId;
						}
					}
				}
				catch (UnsupportedOperationException u)
				{
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(EditContactActivity target, Integer result)
		{
			// RESULT_UNCHANGED counts as success, so an untouched contact still finishes with
			// RESULT_OK when its lookup URI is known.
			final boolean success = result != RESULT_FAILURE;
			final Context context = target;

			final ProgressDialog progress = mProgress.get();

			// Joins skip the saved toast because the join picker opens next.
			if (result == RESULT_SUCCESS && mSaveMode != SAVE_MODE_JOIN)
			{
				Toast.makeText(context, R.string.contactSavedToast, Toast.LENGTH_SHORT).show();
			}
			else if (result == RESULT_FAILURE)
			{
				Toast.makeText(context, R.string.contactSavedErrorToast, Toast.LENGTH_LONG).show();
			}

			if (progress != null && progress.isShowing())
			{
				try
				{
					// Dismissing can throw if the dialog's window is already gone; the error is
					// ignored.
					progress.dismiss();
				}
				catch (Exception e)
				{
				}
			}

			context.stopService(new Intent(context, EmptyService.class));

			// Called last even on failure, so the activity decides whether to finish.
			target.onSaveCompleted(success, mSaveMode, mContactLookupUri);
		}
	}

	/**
	 * Task that asks for the account of a new raw contact and adds it to the edited state.
	 */
	static class AddContactTask extends WeakAsyncTask<Void, Void, AlertDialog.Builder, EditContactActivity>
	{

		public AddContactTask(EditContactActivity target)
		{
			super(target);
		}

		/**
		 * Returns a builder when the user must choose an account, or null after selectAccount has
		 * already added the raw contact; onPostExecute shows the dialog or binds the editors.
		 */
		@Override
		protected AlertDialog.Builder doInBackground(final EditContactActivity target, Void... params)
		{
			final Context context = target;
			final Sources sources = Sources.getInstance(context);
			final SharedPreferences prefs = target.mPreferences;
			final ContentResolver resolver = target.getContentResolver();

			// load groups for default account
			if (target.mFeatureManager.hasFeature(200))
			{
				// Groups are loaded here, in the background, for the group editors of the new raw
				// contact.
				GroupEditorView.setGroups(GroupManager.loadGroupMap(resolver));
			}

			Context dialogContext;
			LayoutInflater dialogInflater;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				// Before Honeycomb the rows inflate in a light-themed context; later the activity
				// theme is used.
				dialogContext = new ContextThemeWrapper(target, android.R.style.Theme_Light);
				dialogInflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			else
			{
				dialogInflater = (LayoutInflater) target.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// Only writable accounts are offered.
			final ArrayList<Account> writable = sources.getAccounts(true);

			// Automatically select default account (if set) for the first contact.

			if (prefs.getBoolean("default_account_set", false) && target.mFeatureManager.hasFeature(101) && target.getNumberOfContacts() == 0)
			{
				// The default account applies only with feature 101 when no raw contact is visible
				// yet; an incomplete default adds an account-less raw contact, while a default no
				// longer writable falls through to the normal choice.
				String defaultName = prefs.getString("default_account_name", null);
				String defaultType = prefs.getString("default_account_type", null);

				if (defaultType == null || defaultName == null)
				{
					selectAccount(null);
					return null;
				}

				Account defaultAccount = new Account(defaultName, defaultType);
				if (writable.contains(defaultAccount))
				{
					selectAccount(defaultAccount);
					return null;
				}
			}

			// With no writable account the raw contact is created without an account.
			if (writable.isEmpty())
			{
				// no writable accounts
				selectAccount(null);
				return null;
			}

			if (target.mFeatureManager.hasFeature(100))
			{
				// Feature 100 puts a null entry first, the account-less choice, so the dialog
				// shows even for a single account.
				writable.add(0, null);
			}
			else if (writable.size() == 1)
			{
				// Example: exactly one writable account with feature 100 off skips the dialog.
				selectAccount(writable.get(0));
				return null;
			}

			final ArrayAdapter<Account> accountAdapter = new AddContactTaskAdapter(this, context, android.R.layout.simple_list_item_2, writable, dialogInflater, sources, target);

			DialogInterface.OnClickListener clickListener = new AddContactTaskClickListener(this, accountAdapter, target, prefs);

			DialogInterface.OnCancelListener cancelListener = new AddContactTaskCancelListener(this, target);

			final AlertDialog.Builder builder = new AlertDialog.Builder(target);
			builder.setTitle(R.string.dialog_new_contact_account);
			// Position 0 is pre-checked in the list.
			builder.setSingleChoiceItems(accountAdapter, 0, clickListener);
			builder.setOnCancelListener(cancelListener);
			return builder;
		}

		/**
		 * Builds a raw contact insert for account, with null name and type when account is null,
		 * fills it from the launching intent's extras, ensures phone and email kinds exist and
		 * appends it to mState, creating the set if needed. Nothing happens once mTarget yields no
		 * activity.
		 */
		final void selectAccount(Account account)
		{
			final EditContactActivity target = mTarget.get();
			if (target != null)
			{
				final Sources sources = Sources.getInstance(target);

				final ContentValues values = new ContentValues();
				if (account != null)
				{
					values.put(RawContacts.ACCOUNT_NAME, account.name);
					values.put(RawContacts.ACCOUNT_TYPE, account.type);
				}
				else
				{
					values.putNull(RawContacts.ACCOUNT_NAME);
					values.putNull(RawContacts.ACCOUNT_TYPE);
				}

				// Parse any values from incoming intent
				final EntityDelta insert = new EntityDelta(ValuesDelta.fromAfter(values));
				final ContactsSource source = sources.getInflatedSource(account != null ? account.type : null, 3);
				final Bundle extras = target.getIntent().getExtras();

				EntityModifier.parseExtras(target, source, insert, extras);
				EntityModifier.ensureKindExists(insert, source, Phone.CONTENT_ITEM_TYPE);
				EntityModifier.ensureKindExists(insert, source, Email.CONTENT_ITEM_TYPE);

				// Add this data if we're adding to the "Google" account
				if ("com.google".equals(source.accountType))
				{
					GoogleSource.attemptMyContactsMembership(insert, target);
				}

				if (target.mState == null)
				{
					// create state if it doesn't exist
					target.mState = EntitySet.fromSingle(insert);
				}
				else
				{
					target.mState.add(insert);
				}
			}
		}

		@Override
		protected void onPostExecute(EditContactActivity target, AlertDialog.Builder builder)
		{
			if (builder != null)
			{
				final AlertDialog dialog = builder.create();

				// The footer is added only with feature 101 while no raw contact is visible yet.
				if (target.mFeatureManager.hasFeature(101) && target.getNumberOfContacts() == 0)
				{
					LayoutInflater inflater = target.getLayoutInflater();

					ListView listView = dialog.getListView();
					View footerView = inflater.inflate(R.layout.quit_footer, null, false);
					listView.addFooterView(footerView);
				}

				target.showAndManageDialog(dialog);
			}
			else
			{
				// A null builder means selectAccount already ran, so only the editors need
				// rebuilding.
				target.bindEditors();
			}

		}
	}

	/**
	 * Task that asks the user which account to use and changes, copies or moves the contact data to it.
	 */
	static class ChangeAccountTask extends WeakAsyncTask<EntityDelta, Void, AlertDialog.Builder, EditContactActivity>
	{

		/**
		 * mMakeCopy copies data into a raw contact of the chosen account instead of rewriting the
		 * entity's own account; mRemoveSource also marks each copied entity deleted, turning the
		 * copy into a move.
		 */
		final boolean mMakeCopy;
		final boolean mRemoveSource;
		/**
		 * When set, candidates are limited to the accounts this contact already uses, as recorded
		 * in mAccountMap.
		 */
		private boolean mThisContactAccounts = false;

		public ChangeAccountTask(EditContactActivity target, boolean makeCopy)
		{
			super(target);
			mMakeCopy = makeCopy;
			mRemoveSource = false;
		}

		public ChangeAccountTask(EditContactActivity target, boolean makeCopy, boolean removeSource)
		{
			super(target);
			mMakeCopy = makeCopy;
			mRemoveSource = removeSource;
		}

		/**
		 * Returns this so the call can be chained before execute.
		 */
		public ChangeAccountTask useThisAccounts(boolean thisContactAccountsOnly)
		{
			mThisContactAccounts = thisContactAccountsOnly;
			return this;
		}

		@Override
		protected AlertDialog.Builder doInBackground(final EditContactActivity target, EntityDelta... params)
		{
			if (params.length == 0)
			{
				return null;
			}
			// The first entity drives the default list and reassignments; in copy mode every param
			// is processed.
			final EntityDelta state = params[0];

			final Sources sources = Sources.getInstance(target);

			Context dialogContext;
			LayoutInflater dialogInflater;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				dialogContext = new ContextThemeWrapper(target, android.R.style.Theme_Light);
				dialogInflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			else
			{
				dialogInflater = (LayoutInflater) target.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			final ArrayList<Account> writable = new ArrayList<Account>();
			if (mThisContactAccounts)
			{
				// Example: this contact has raw contacts in accounts A and B and only A is
				// writable: the intersection is [A], so data goes into A without a dialog. The
				// null key survives only because null is added to the writable list.
				writable.addAll(target.mAccountMap.keySet());
				List<Account> sourceAccounts = sources.getAccounts(true);
				sourceAccounts.add(null);
				writable.retainAll(sourceAccounts);

				if (writable.size() == 1)
				{
					// autoselect
					Account a = writable.get(0);
					if (mMakeCopy)
					{
						for (EntityDelta d : params)
						{
							copyAccount(a, d);
							if (mRemoveSource)
							{
								d.markDeleted();
							}
						}
					}
					else
					{
						selectAccount(a, state);
					}
					// compress runs after the automatic change; onPostExecute then rebuilds the
					// editors.
					target.mState.compress();
					return null;
				}
			}
			else
			{
				// The entity's current account is removed and the account-less choice put first,
				// but only when that entity has both account columns.
				writable.addAll(sources.getAccounts(true));
				final EntityDelta.ValuesDelta values = state.getValues();
				String accountName = values.getAsString(RawContacts.ACCOUNT_NAME);
				String accountType = values.getAsString(RawContacts.ACCOUNT_TYPE);
				if (accountName != null && accountType != null)
				{
					final Account account = new Account(accountName, accountType);
					writable.remove(account);
					writable.add(0, null);
				}
			}
			// No candidate means no dialog; onPostExecute just rebinds.
			if (writable.isEmpty())
			{
				return null;
			}

			final ArrayAdapter<Account> accountAdapter = new ChangeAccountTaskAdapter(this, target, android.R.layout.simple_list_item_2, writable, dialogInflater, sources, target);

			DialogInterface.OnClickListener clickListener = new ChangeAccountTaskClickListener(this, accountAdapter, params, state);

			DialogInterface.OnCancelListener cancelListener = new ChangeAccountTaskCancelListener(this, target);

			final AlertDialog.Builder builder = new AlertDialog.Builder(target);
			builder.setTitle(R.string.dialog_change_account_title);
			builder.setSingleChoiceItems(accountAdapter, 0, clickListener);
			builder.setOnCancelListener(cancelListener);
			return builder;
		}

		/**
		 * Moves the raw contact itself by overwriting its account columns; a null account clears
		 * both.
		 */
		final void selectAccount(Account account, EntityDelta state)
		{
			final EditContactActivity target = mTarget.get();
			if (target != null)
			{
				final EntityDelta.ValuesDelta values = state.getValues();

				if (account != null)
				{
					values.put(RawContacts.ACCOUNT_NAME, account.name);
					values.put(RawContacts.ACCOUNT_TYPE, account.type);
				}
				else
				{
					values.put(RawContacts.ACCOUNT_NAME, (String) null);
					values.put(RawContacts.ACCOUNT_TYPE, (String) null);
				}
			}
		}

		/**
		 * Merges into the first raw contact this contact already has in account, or creates a new
		 * raw contact there when there is none.
		 */
		final void copyAccount(Account account, EntityDelta state)
		{
			final EditContactActivity target = mTarget.get();
			if (target != null)
			{
				ArrayList<EntityDelta> accountEntities = target.mAccountMap.get(account);
				if (accountEntities == null || accountEntities.size() <= 0)
				{
					copyToNewAccount(target, account, state);
				}
				else
				{
					mergeAccounts(target, state, accountEntities.get(0));
				}
			}
		}

		/**
		 * The new insert carries only the account columns before copyData adds the entries that
		 * account's source supports.
		 */
		private void copyToNewAccount(EditContactActivity target, Account account, EntityDelta from)
		{
			final Sources sources = Sources.getInstance(target);

			final ValuesDelta delta = EntityDelta.ValuesDelta.fromAfter(new ContentValues());

			if (account != null)
			{
				delta.put(RawContacts.ACCOUNT_NAME, account.name);
				delta.put(RawContacts.ACCOUNT_TYPE, account.type);
			}
			else
			{
				delta.put(RawContacts.ACCOUNT_NAME, (String) null);
				delta.put(RawContacts.ACCOUNT_TYPE, (String) null);
			}

			final EntityDelta insert = new EntityDelta(delta);
			final ContactsSource source = sources.getInflatedSource(account != null ? account.type : null, 3);
			copyData(source, from, insert);

			if (target.mState == null)
			{
				target.mState = EntitySet.fromSingle(insert);
			}
			else
			{
				target.mState.add(insert);
			}
		}

		private void mergeAccounts(EditContactActivity target, EntityDelta from, EntityDelta to)
		{
			final Sources sources = Sources.getInstance(target);

			// Data kinds come from the target's account type, so kinds the target account cannot
			// hold are not copied.
			final ContactsSource source = sources.getInflatedSource(to.getValues().getAsString(RawContacts.ACCOUNT_TYPE), 3);
			copyData(source, from, to);
		}

		/**
		 * Walks the target source's data kinds; each entry of that kind in from is skipped when to
		 * already has an equal entry ignoring sync, id, primary and raw contact columns, otherwise
		 * a copy without sync columns is added. A structured name is copied only when to has none.
		 */
		private void copyData(final ContactsSource source, EntityDelta from, EntityDelta to)
		{
			Set<String> ignore = new HashSet<String>();
			ignore.add(Data.SYNC1);
			ignore.add(Data.SYNC2);
			ignore.add(Data.SYNC3);
			ignore.add(Data.SYNC4);
			ignore.add(Data._ID);
			ignore.add(Data.IS_PRIMARY);
			ignore.add(Data.IS_SUPER_PRIMARY);
			ignore.add(Data.RAW_CONTACT_ID);

			for (ContactsSource.DataKind d : source.getSortedDataKinds())
			{
				ArrayList<ValuesDelta> l = from.getMimeEntries(d.mimeType);
				if (l == null)
				{
					continue;
				}
				for (ValuesDelta vd : l)
				{
					if (to.containsEntryIgnore(vd, ignore))
					{
						continue;
					}

					if (StructuredName.CONTENT_ITEM_TYPE.equals(d.mimeType))
					{
						ArrayList<ValuesDelta> names = to.getMimeEntries(StructuredName.CONTENT_ITEM_TYPE);
						if (names != null && names.size() > 0)
						{
							continue;
						}
						ContentValues values = vd.getCompleteValues();
						values.remove(Data.SYNC1);
						values.remove(Data.SYNC2);
						values.remove(Data.SYNC3);
						values.remove(Data.SYNC4);

						to.addEntry(EntityDelta.ValuesDelta.fromAfter(values));
					}
					else
					{
						ContentValues values = vd.getCompleteValues();
						values.remove(Data.SYNC1);
						values.remove(Data.SYNC2);
						values.remove(Data.SYNC3);
						values.remove(Data.SYNC4);
						to.addEntry(EntityDelta.ValuesDelta.fromAfter(values));
					}
				}
			}
		}

		@Override
		protected void onPostExecute(EditContactActivity target, AlertDialog.Builder builder)
		{
			if (builder != null)
			{
				// A shown dialog leaves the change to its click listener; a null builder means any
				// change was already applied in the background.
				target.showAndManageDialog(builder.create());
			}
			else
			{
				target.bindEditors();
			}
		}
	}

	/**
	 * Answer listener for "Do you really want to delete this contact?" dialog
	 */
	private class DeleteClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			@SuppressWarnings("unused")
			final Sources sources = Sources.getInstance(EditContactActivity.this);

			// Mark all entities as deleted
			for (EntityDelta state : mState)
			{
				// Every raw contact is marked deleted, read-only ones included, before the save in
				// SAVE_MODE_DEFAULT.
				state.markDeleted();
			}
			doSaveAction(SAVE_MODE_DEFAULT);
			// finish runs before the save completes; PersistTask still holds the state and reports
			// through onSaveCompleted.
			finish();
		}
	}

	/**
	 * Single-photo listener for one editor: a tap on a set photo offers options, a tap on an empty
	 * photo starts picking when writable.
	 */
	private class PhotoListener implements Editor.EditorListener, DialogInterface.OnClickListener
	{
		private boolean mReadOnly;
		private long mRawContactId;
		private PhotoEditorView mEditor;

		public PhotoListener(long rawContactId, boolean readOnly, PhotoEditorView editor)
		{
			mRawContactId = rawContactId;
			mReadOnly = readOnly;
			mEditor = editor;
		}

		/**
		 * Prompt user with a dialog to pick from various methods of attaching a photo.
		 */
		@Override
		public void onRequest(int request)
		{
			if (!hasValidState())
			{
				return;
			}
			// Request 1 is the only request handled.
			if (request == 1)
			{

				if (mEditor.hasSetPhoto())
				{
					// The dialog is shown directly, not through showAndManageDialog, so onDestroy
					// does not dismiss it.
					createPhotoDialog().show();
				}
				else if (!mReadOnly)
				{
					Log.v(TAG, "add Photo!!");
					doPickPhotoAction(mRawContactId);
				}
			}
		}

		public Dialog createPhotoDialog()
		{
			Context dialogContext = new ContextThemeWrapper(EditContactActivity.this, android.R.style.Theme_Light);

			String[] choices;
			// Read-only editors get only the primary option, so position 0 means the same in both
			// lists.
			if (mReadOnly)
			{
				choices = new String[]
				{ getString(R.string.use_photo_as_primary) };
			}
			else
			{
				choices = new String[]
				{ getString(R.string.use_photo_as_primary), getString(R.string.removePicture), getString(R.string.changePicture), };
			}

			final ListAdapter adapter = new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1, choices);

			final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle(R.string.attachToContact);

			builder.setSingleChoiceItems(adapter, -1, this);

			return builder.create();
		}

		@Override
		public void onDeleted(Editor editor)
		{
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			switch (which)
			{
				case 0: // use as primary photo
					// This editor becomes super-primary and every other editor's photo loses the
					// flag.
					mEditor.setSuperPrimary(true);
					int count = mContent.getChildCount();
					for (int i = 0; i < count; i++)
					{
						View v = mContent.getChildAt(i);
						if (v instanceof BaseContactEditorView)
						{
							BaseContactEditorView ceView = (BaseContactEditorView) v;
							PhotoEditorView photoEditor = ceView.getPhotoEditor();
							if (!photoEditor.equals(mEditor))
							{
								photoEditor.setSuperPrimary(false);
							}
						}
					}
					break;
				case 1:
					// Position 1 exists only in the writable list and clears this editor's photo.
					mEditor.setPhotoBitmap(null);
					break;
				case 2:
					// Change reuses the pick flow for the same raw contact.
					doPickPhotoAction(mRawContactId);
					break;
			}
		}

	}

	/**
	 * Alert dialog wrapping the photo grid; it registers the grid for context menus and routes
	 * menu choices to its own handler.
	 */
	class PhotoDialog extends AlertDialog
	{
		public PhotoDialog(Context context, View mainView)
		{
			super(context);
			setCancelable(true);
			setView(mainView);
			registerForContextMenu(mainView);
		}

		@Override
		public boolean onMenuItemSelected(int aFeatureId, MenuItem aMenuItem)
		{
			// Delegate context menu selections to onContextItemSelected
			return (aFeatureId == Window.FEATURE_CONTEXT_MENU ? onContextItemSelected(aMenuItem) : super.onMenuItemSelected(aFeatureId, aMenuItem));
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menu.setHeaderTitle(R.string.attachToContact);

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// A new view is built for the long-pressed position only to read whether it holds a
			// photo.
			PhotoEditorView pView = (PhotoEditorView) mPhotoGridView.getAdapter().getView(info.position, null, null);
			if (pView.hasSetPhoto())
			{
				menu.add(0, CONTEXT_USE_PHOTO_AS_PRIMARY, 0, getString(R.string.use_photo_as_primary));
				menu.add(0, CONTEXT_REMOVE_PHOTO, 0, getString(R.string.removePicture));
			}
			else
			{
				menu.add(0, CONTEXT_TAKE_PHOTO, 0, getString(R.string.take_photo));
				menu.add(0, CONTEXT_PICK_PHOTO, 0, getString(R.string.pick_photo));
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			PhotoEditorView view = (PhotoEditorView) mPhotoGridView.getAdapter().getView(info.position, null, null);

			switch (item.getItemId())
			{
				case CONTEXT_PICK_PHOTO:
					// Take and pick results come back while the grid is still open, so
					// onActivityResult adds them to the grid.
					doPickPhotoFromGallery();
					break;
				case CONTEXT_TAKE_PHOTO:
					doTakePhoto();
					break;
				case CONTEXT_REMOVE_PHOTO:
					// Removing clears the tile's photo, then the main editor and the grid list are
					// refreshed from the same EntityDelta.
					view.setPhotoBitmap(null);
					if (mPhotoGridView != null)
					{
						PhotoAdapter pa = (PhotoAdapter) mPhotoGridView.getAdapter();
						updatePhoto(mRawContactIdPhotoDialog, pa.getEntityDelta());
						pa.updateSet();
						pa.notifyDataSetChanged();
					}
					break;
				case CONTEXT_USE_PHOTO_AS_PRIMARY:
					// Same effect as tapping a set tile in the grid, except the dialog stays open.
					int count = mContent.getChildCount();
					for (int i = 0; i < count; i++)
					{
						View v = mContent.getChildAt(i);
						if (v instanceof BaseContactEditorView)
						{
							BaseContactEditorView ceView = (BaseContactEditorView) v;
							PhotoEditorView photoEditor = ceView.getPhotoEditor();
							if (!photoEditor.equals(view))
							{
								photoEditor.setSuperPrimary(false);
							}
						}
					}
					if (mPhotoGridView != null)
					{
						PhotoAdapter pa = (PhotoAdapter) mPhotoGridView.getAdapter();
						pa.setSuperPrimary(info.position);
						pa.setPrimary(info.position);
						updatePhoto(mRawContactIdPhotoDialog, pa.getEntityDelta());
						pa.updateSet();
						pa.notifyDataSetChanged();
					}
					break;
			}

			return true;
		}
	}

	/**
	 * Multi-photo listener: a tap on a set photo opens the grid dialog for that raw contact, a tap
	 * on an empty one starts picking a photo when writable.
	 */
	private class PhotoStubListener implements Editor.EditorListener
	{
		private boolean mReadOnly;
		private long mRawContactId;
		private PhotoEditorView mEditor;

		public PhotoStubListener(long rawContactId, boolean readOnly, PhotoEditorView editor)
		{
			mRawContactId = rawContactId;
			mReadOnly = readOnly;
			mEditor = editor;
		}

		@Override
		public void onDeleted(Editor editor)
		{

		}

		/**
		 * Shows the photo dialog if a photo is set, otherwise prompts the user to attach a photo.
		 */
		@Override
		public void onRequest(int request)
		{
			if (!hasValidState())
			{
				return;
			}
			if (request == 1)
			{

				if (mEditor.hasSetPhoto())
				{
					// The raw contact id is recorded for onCreateDialog, and the old dialog is
					// removed so the grid is rebuilt for this raw contact; an error from
					// removeDialog is ignored.
					mRawContactIdPhotoDialog = mRawContactId;
					try
					{
						removeDialog(DIALOG_SHOW_PHOTOS);
					}
					catch (Exception e)
					{
					}
					showDialog(DIALOG_SHOW_PHOTOS);
				}
				else if (!mReadOnly)
				{
					// Clearing the grid reference sends the picked photo to this editor rather
					// than to a grid.
					mPhotoGridView = null;
					doPickPhotoAction(mRawContactId);
				}
			}
		}
	}

	/**
	 * Lists the visible photo entries of one raw contact, keeping one empty entry at hand for a
	 * new photo when writable.
	 */
	public class PhotoAdapter extends BaseAdapter
	{
		private final EntityDelta mEntityDelta;
		private final ArrayList<ValuesDelta> mValues = new ArrayList<ValuesDelta>();
		private boolean mReadOnly;
		private final Context mContext;

		public PhotoAdapter(Context context, EntityDelta ed, boolean readOnly)
		{
			mContext = context;
			mEntityDelta = ed;
			mReadOnly = readOnly;
			updateSet();
		}

		/**
		 * Adds an empty photo entry when no visible entry lacks photo bytes, then rebuilds mValues
		 * from the visible photo entries in their stored order.
		 */
		public void updateSet()
		{
			if (!mReadOnly)
			{
				// add empty photo
				boolean hasEmptyPhoto = false;
				ArrayList<ValuesDelta> photos = mEntityDelta.getMimeEntries(Photo.CONTENT_ITEM_TYPE);
				for (ValuesDelta ev : photos)
				{
					if (ev.isVisible() && ev.getAsByteArray(Photo.PHOTO) == null)
					{
						// we already have one empty photo in the list
						hasEmptyPhoto = true;
						break;
					}
				}
				if (!hasEmptyPhoto)
				{
					// The photo data kind is taken from the com.google source, whatever account
					// the raw contact belongs to.
					ContactsSource google = Sources.getInstance(mContext).getInflatedSource("com.google", 3);
					final ContactsSource.DataKind kind = google.getKindForMimetype(Photo.CONTENT_ITEM_TYPE);
					ValuesDelta value = EntityModifier.insertChild(mEntityDelta, kind);
					if (kind.mimeType.equals(Photo.CONTENT_ITEM_TYPE))
					{
						// The empty entry is marked as a template; addPhoto clears that mark once
						// bytes are stored.
						value.setFromTemplate(true);
					}
				}
			}
			mValues.clear();
			for (ValuesDelta ev : mEntityDelta.getMimeEntries(Photo.CONTENT_ITEM_TYPE))
			{
				if (ev.isVisible())
				{
					mValues.add(ev);
				}
			}
		}

		@Override
		public int getCount()
		{
			return mValues.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			PhotoEditorView pe;
			if (convertView == null)
			{

				pe = new PhotoEditorView(mContext);
				// Each new tile gets its own PhotoListener for the dialog's raw contact, so taps
				// inside the grid offer the per-photo options.
				pe.setValues(null, (ValuesDelta) getItem(position), mEntityDelta, mReadOnly);
				pe.setEditorListener(new PhotoListener(mRawContactIdPhotoDialog, mReadOnly, pe));
			}
			else
			{
				pe = (PhotoEditorView) convertView;
				pe.setValues(null, (ValuesDelta) getItem(position), mEntityDelta, mReadOnly);
			}
			return pe;
		}

		@Override
		public Object getItem(int index)
		{
			return mValues.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			// Ids are positions, so they change whenever updateSet rebuilds the list.
			return index;
		}

		public boolean isReadOnly()
		{
			return mReadOnly;
		}

		public EntityDelta getEntityDelta()
		{
			return mEntityDelta;
		}

		/**
		 * Sets IS_PRIMARY to 1 on the entry at index and 0 on the others that hold photo bytes;
		 * entries without bytes are skipped. Example: index 2 of [photo, empty, photo] sets entry
		 * 2 and clears entry 0.
		 */
		public void setPrimary(int index)
		{
			for (int i = 0; i < mValues.size(); i++)
			{
				ValuesDelta photo = mValues.get(i);
				if (photo.getAsByteArray(Photo.PHOTO) != null)
				{
					photo.put(Photo.IS_PRIMARY, (i == index) ? 1 : 0);
				}
			}

		}

		/**
		 * Same rule as setPrimary, applied to IS_SUPER_PRIMARY.
		 */
		public void setSuperPrimary(int index)
		{
			for (int i = 0; i < mValues.size(); i++)
			{
				ValuesDelta photo = mValues.get(i);
				if (photo.getAsByteArray(Photo.PHOTO) != null)
				{
					photo.put(Photo.IS_SUPER_PRIMARY, (i == index) ? 1 : 0);
				}
			}

		}

		/**
		 * Searches backwards for the last visible entry without photo bytes, the one updateSet
		 * appends, and stores image there as PNG bytes; a null image marks that entry deleted
		 * instead.
		 */
		public void addPhoto(Bitmap image)
		{
			ValuesDelta photo = null;
			int index = mValues.size() - 1;
			for (; index >= 0; index--)
			{
				photo = mValues.get(index);
				if (photo.isVisible() && photo.getAsByteArray(Photo.PHOTO) == null)
				{
					break;
				}
			}
			if (image == null)
			{
				photo.markDeleted();
			}
			else
			{

				// The buffer is presized to four bytes per pixel, for example 96x96 gives 36864
				// bytes.
				int size = image.getWidth() * image.getHeight() * 4;
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(size);
				try
				{
					image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
					outStream.flush();
					outStream.close();
					photo.put(Photo.PHOTO, outStream.toByteArray());
					photo.setFromTemplate(false);
				}
				catch (IOException ioe)
				{
					Log.w(TAG, "Unable to serialize photo: " + ioe.toString());
				}

			}

		}
	}

	/**
	 * Opens the system ringtone picker for the aggregate editor; the choice returns under
	 * RINGTONE_PICKED.
	 */
	private class RingtoneListener implements View.OnClickListener
	{
		AggrContactEditorView mView;

		public RingtoneListener(AggrContactEditorView view)
		{
			mView = view;
		}

		@Override
		public void onClick(View v)
		{
			String value = mView.getCurrentRingtone();

			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			// The default ringtone is offered and silent is not.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

			Uri ringtoneUri;
			if (value != null)
			{
				ringtoneUri = Uri.parse(value);
				// A stored URI that no longer resolves is shown as the default ringtone.
				Ringtone rt = RingtoneManager.getRingtone(EditContactActivity.this, ringtoneUri);
				if (rt == null)
				{
					// Ringtone doesn't exist, default to default ringtone.
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
			}
			else
			{
				// If no ringtone set, default to default ringtone.
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}

			// Put checkmark next to the current ringtone for this contact
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);

			startActivityForResult(intent, RINGTONE_PICKED);
		}
	}

	/**
	 * Background task for querying {@link Contacts} details. This automatically adds any extras found via {@link EntityModifier#parseExtras(Context, ContactsSource, EntityDelta, Bundle)}
	 * after contact details are finished loading.
	 */
	private static class QueryEntitiesTask extends WeakAsyncTask<Intent, Void, Void, EditContactActivity>
	{
		/**
		 * Aggregate id found while loading, handed to the activity in onPostExecute; stays -1 for
		 * legacy and unrecognised URIs.
		 */
		private long mContactId = -1;

		public QueryEntitiesTask(EditContactActivity target)
		{
			super(target);
		}

		@Override
		protected Void doInBackground(EditContactActivity target, Intent... params)
		{
			final Context context = target;
			final Sources sources = Sources.getInstance(context);
			final Intent intent = params[0];
			final ContentResolver resolver = context.getContentResolver();

			final Uri uri = intent.getData();
			// The intent must carry a data URI; without one this line throws.
			final String authority = uri.getAuthority();
			final String type = intent.resolveType(resolver);
			// The where clause 0 matches no rows, so an unrecognised URI loads an empty set and
			// bindEditors shows nothing.
			String selection = "0";

			if (ContactsContract.AUTHORITY.equals(authority))
			{
				if (ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(type))
				{
					// Handle selected aggregate
					mContactId = ContentUris.parseId(uri);
					// Example: a contact URI ending in 42 gives selection contact_id=42, loading
					// every raw contact of that aggregate.
					selection = RawContacts.CONTACT_ID + "=" + mContactId;
				}
				else if (RawContacts.CONTENT_ITEM_TYPE.equals(type))
				{
					// Handle selected raw contact
					long rawContactId = ContentUris.parseId(uri);
					// A raw contact URI is widened to its whole aggregate.
					mContactId = ContactsUtils.queryForContactId(resolver, rawContactId);
					selection = RawContacts.CONTACT_ID + "=" + mContactId;
				}
			}
			else if (Contacts.AUTHORITY.equals(authority))
			{
				// Handle legacy contacts uri
				final long rawContactId = ContentUris.parseId(uri);
				// Legacy URIs select the single raw contact by its id.
				selection = Data.RAW_CONTACT_ID + "=" + rawContactId;
			}

			// The selection is kept for PersistTask, which re-reads with it after a version
			// conflict, and is saved across restarts.
			target.mQuerySelection = selection;
			// mState is assigned in doInBackground; the editors are bound only in onPostExecute.
			target.mState = EntitySet.fromQuery(resolver, selection, null, null);

			Bundle extras = intent.getExtras();
			boolean extrasPresent = extras != null && extras.size() > 0;
			boolean hasEntities = target.mState.size() > 0;
			// Intent extras are merged into the first loaded raw contact.
			if (extrasPresent && hasEntities)
			{
				EntityDelta entity = target.mState.get(0);
				final String accountType = entity.getValues().getAsString(RawContacts.ACCOUNT_TYPE);
				final ContactsSource source = sources.getInflatedSource(accountType, 3);
				EntityModifier.parseExtras(context, source, entity, extras);
			}

			if (target.mFeatureManager.hasFeature(200))
			{
				// load groups
				// - not very efficient but at least it works
				GroupEditorView.setGroups(GroupManager.loadGroupMap(resolver));
			}

			return null;
		}

		@Override
		protected void onPostExecute(EditContactActivity target, Void result)
		{
			// The id is set before binding because bindEditors hands it to the aggregate editor.
			target.setContactId(mContactId);
			target.bindEditors();
		}
	}

	@Override
	public void onIconClick(HeaderView sender)
	{
		// The menu is built through onCreateContextMenu; the header is stored for
		// onContextItemSelected, which runs after the user picks.
		registerForContextMenu(sender);
		openContextMenu(sender);
		mContextMenuTargetHeader = sender;
	}

	/**
	 * Counts entries reporting isVisible; 0 when mState is null.
	 */
	final int getNumberOfContacts()
	{
		if (mState == null)
		{
			return 0;
		}

		int result = 0;
		for (EntityDelta state : mState)
		{
			if (state.isVisible())
			{
				result++;
			}
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();

		if (v instanceof HeaderView)
		{
			HeaderView header = (HeaderView) v;
			EntityDelta state = header.getState();
			menu.setHeaderTitle(R.string.account_icon_context_menu_title);
			inflater.inflate(R.menu.header_icon_context_menu, menu);

			// do not show the "remove" option if this is the last contact or it is read only
			if (getNumberOfContacts() < 2 || header.getSource().readOnly || !mFeatureManager.hasFeature(504))
			{
				menu.removeItem(R.id.context_menu_remove_from_account);
			}

			// do not show the "change account" option if this is an existing contact
			if (!state.isContactInsert() || !mFeatureManager.hasFeature(501))
			{
				menu.removeItem(R.id.context_menu_change_to_account);
			}

			if (!mFeatureManager.hasFeature(502))
			{
				menu.removeItem(R.id.context_menu_copy_to_account);
			}

			// do not show move to account menu option on a new contact or on read only accounts
			if (state.isContactInsert() || header.getSource().readOnly || !mFeatureManager.hasFeature(503))
			{
				menu.removeItem(R.id.context_menu_move_to_account);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == R.id.context_menu_change_to_account)
		{
			if (mContextMenuTargetHeader != null)
			{
				Log.v(TAG, "changing account");
				// With the copy flag false, the raw contact's own account columns are rewritten.
				new ChangeAccountTask(this, false).execute(mContextMenuTargetHeader.getState());
			}
		}
		else if (item.getItemId() == R.id.context_menu_copy_to_account)
		{
			if (mContextMenuTargetHeader != null)
			{
				Log.v(TAG, "copy to account");
				// Copy keeps the source raw contact; move also marks it deleted.
				new ChangeAccountTask(this, true).execute(mContextMenuTargetHeader.getState());
			}
		}
		else if (item.getItemId() == R.id.context_menu_move_to_account)
		{
			if (mContextMenuTargetHeader != null)
			{
				Log.v(TAG, "move to account");
				new ChangeAccountTask(this, true, true).execute(mContextMenuTargetHeader.getState());
			}
		}
		else if (item.getItemId() == R.id.context_menu_remove_from_account)
		{
			if (mContextMenuTargetHeader != null)
			{
				Log.v(TAG, "removing from account");
				// check if header is a HeaderView -> if not, this is not an account group
				if (mContextMenuTargetHeader instanceof HeaderView)
				{
					// The raw contact is marked deleted and dropped from view; nothing is written
					// until the next save.
					mContextMenuTargetHeader.getState().markDeleted();
					mState.compress();
					bindEditors();
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

}
