/*
 * Gives the editor tests a Robolectric setup with ContactsStandInProvider registered for the
 * contacts authority and AsyncTask work run inline. Activities therefore read and write a real
 * in-process provider. Helpers create accounts with matching sync adapter types, insert and join
 * raw contacts, query rows back, start activities, run PersistTask and walk view hierarchies to
 * find fields by hint. setUpProvider runs before each test and resets the sync adapter types and
 * granted features. addAccount adds adapters to mAdapters for the rest of the test.
 */
package org.dmfs.android.contacteditor.ui;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.contacteditor.FeatureTestApplication;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contactsprovider.ContactsStandInProvider;

/**
 * Runs the editor on the contacts stand-in, with background tasks run at once. Subclasses name their application with
 * {@code @Config(application = FeatureTestApplication.class)} when they grant features.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase
{
	/**
	 * This is the application's resolver, assigned in setUpProvider, so the helpers and the
	 * activities under test see the same provider.
	 */
	protected ContentResolver resolver;
	/**
	 * Every adapter type added in this test. setSyncAdapterTypes replaces the whole set, so each
	 * addAccount publishes the full list again.
	 */
	private final List<SyncAdapterType> mAdapters = new ArrayList<SyncAdapterType>();


	@Before
	public void setUpProvider()
	{
		// doInBackground now runs inside execute on the calling thread. Results still come back
		// through the main looper, which is why the helpers idle it afterwards.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		// Each test starts with no sync adapter types, so no account counts as writable until
		// addAccount adds one.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		// sGranted is static, so it is cleared here and each test adds the feature ids it needs.
		FeatureTestApplication.sGranted.clear();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}


	/**
	 * Adds an account whose contacts sync adapter uploads (writable) or not (read-only).
	 */
	protected Account addAccount(String name, String type, boolean writable)
	{
		Account account = new Account(name, type);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		// The arguments are authority, account type, user-visible (always true) and
		// supportsUploading, which is the writable flag.
		mAdapters.add(new SyncAdapterType(ContactsContract.AUTHORITY, type, true, writable));
		ShadowContentResolver.setSyncAdapterTypes(mAdapters.toArray(new SyncAdapterType[mAdapters.size()]));
		return account;
	}


	/**
	 * Saves a raw contact with data rows given as mime type and data1 pairs, and returns its id.
	 */
	protected long insertRawContact(Account account, String... mimeTypesAndValues)
	{
		ContentValues values = new ContentValues();
		// A null account gives a raw contact with null account name and type.
		values.put(RawContacts.ACCOUNT_NAME, account == null ? null : account.name);
		values.put(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type);
		long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, values));
		// The arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < mimeTypesAndValues.length; i += 2)
		{
			ContentValues data = new ContentValues();
			data.put(Data.RAW_CONTACT_ID, rawContactId);
			data.put(Data.MIMETYPE, mimeTypesAndValues[i]);
			data.put(Data.DATA1, mimeTypesAndValues[i + 1]);
			resolver.insert(Data.CONTENT_URI, data);
		}
		return rawContactId;
	}


	/**
	 * Puts the second raw contact into the first one's contact, as the provider's aggregation would.
	 */
	protected void joinRawContacts(long rawContactId1, long rawContactId2)
	{
		ContentValues values = new ContentValues();
		// A KEEP_TOGETHER aggregation exception is written through update on
		// AggregationExceptions.CONTENT_URI.
		values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
		values.put(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
		values.put(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
		resolver.update(AggregationExceptions.CONTENT_URI, values, null, null);
	}


	/**
	 * Returns the contact id of every saved raw contact, in raw contact order.
	 */
	protected List<Long> contactIdsOfRawContacts()
	{
		List<Long> result = new ArrayList<Long>();
		// Ordering by _ID gives raw contact creation order.
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, null, null, RawContacts._ID);
		while (c.moveToNext())
		{
			result.add(c.getLong(0));
		}
		c.close();
		return result;
	}


	/**
	 * Looks up the raw contact's aggregate contact id and appends it to Contacts.CONTENT_URI. The
	 * raw contact must exist, because moveToFirst is not checked.
	 */
	protected Uri contactUri(long rawContactId)
	{
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + "=?",
			new String[] { String.valueOf(rawContactId) }, null);
		c.moveToFirst();
		long contactId = c.getLong(0);
		c.close();
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	}


	protected EditContactActivity start(Intent intent)
	{
		// setup drives create, start and resume, and idling the looper lets the loaded data reach
		// the views before the test reads them.
		EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}


	/**
	 * Saves the activity's state the way doSaveAction does after its trial check.
	 */
	protected void save(EditContactActivity activity, int saveMode)
	{
		// The task receives activity.mState and runs inline because of the executor; idling then
		// delivers its post-execute step on the main thread.
		new EditContactActivity.PersistTask(activity, saveMode).execute(activity.mState);
		ShadowLooper.idleMainLooper();
	}


	/**
	 * Returns the visible text fields of the editors.
	 */
	protected static List<EditText> fields(View view)
	{
		// Fields are collected in depth-first order, which is the order field searches through
		// them.
		List<EditText> result = new ArrayList<EditText>();
		collect(view, result);
		return result;
	}


	/**
	 * Returns the text of the first visible field with the hint, failing when there is none.
	 */
	protected static EditText field(View view, String hint)
	{
		for (EditText field : fields(view))
		{
			// The hint goes through String.valueOf, so a field without a hint is compared as
			// "null".
			if (hint.equals(String.valueOf(field.getHint())))
			{
				return field;
			}
		}
		throw new AssertionError("no field " + hint);
	}


	private static void collect(View view, List<EditText> result)
	{
		// A view that is gone or invisible is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof EditText)
		{
			result.add((EditText) view);
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}


	/**
	 * Returns the data1 values of the saved data rows of the mime type, in row order.
	 */
	protected List<String> savedValues(String mimeType)
	{
		List<String> result = new ArrayList<String>();
		// Sorting by DATA_ID gives row insertion order across all raw contacts.
		Cursor c = resolver.query(RawContactsEntity.CONTENT_URI, new String[] { Data.DATA1 }, Data.MIMETYPE + "=?", new String[] { mimeType },
			RawContactsEntity.DATA_ID);
		while (c.moveToNext())
		{
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}


	protected static String text(View view)
	{
		// Throws ClassCastException for a view that is not a TextView.
		return String.valueOf(((TextView) view).getText());
	}


	/**
	 * Returns the first view of the type in the hierarchy, or null.
	 */
	protected static <T extends View> T find(View view, Class<T> type)
	{
		// Searches depth-first, checking the view itself before its children.
		if (type.isInstance(view))
		{
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}


	/**
	 * Returns the options menu as the activity prepares it.
	 */
	protected static RoboMenu preparedMenu(EditContactActivity activity)
	{
		// Both calls are made, in the same order as the framework, so the items show the
		// visibility set in onPrepareOptionsMenu.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
