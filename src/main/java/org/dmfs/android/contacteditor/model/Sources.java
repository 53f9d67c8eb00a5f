/*
 * Caches one ContactsSource per account type for the application and hands it out inflated on
 * demand. getInflatedSource creates a source on first request through createSource, which scans
 * the system's sync adapter types for one serving the contacts authority. getAccounts uses the
 * same scan to filter the device's accounts.
 */
package org.dmfs.android.contacteditor.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

import org.dmfs.android.contacteditor.R;

/**
 * Knows the {@link ContactsSource} of every account type that syncs contacts (a {@link GoogleSource} each), and the phone account's fallback source.
 */
public class Sources
{
	/**
	 * Tied to one application context; getInstance replaces it when it is called with a different
	 * one.
	 */
	private static Sources sInstance;

	private final Context mContext;
	private final ContactsSource mFallbackSource = new FallbackSource();
	/**
	 * Keyed by account type; types without a contacts adapter map to mFallbackSource, so the
	 * adapter scan runs once per type.
	 */
	private final HashMap<String, ContactsSource> mSources = new HashMap<String, ContactsSource>();


	private Sources(Context context)
	{
		mContext = context;
	}


	/**
	 * Returns the instance of the given context's application.
	 */
	public static synchronized Sources getInstance(Context context)
	{
		Context application = context.getApplicationContext();
		// Comparing the application context by identity means every caller in one application
		// shares the instance.
		if (sInstance == null || sInstance.mContext != application)
		{
			sInstance = new Sources(application);
		}
		return sInstance;
	}


	/**
	 * Returns the source of the account type, inflated to at least the given level. A null account type, or one that no contacts sync adapter serves, gets the
	 * fallback source.
	 */
	public ContactsSource getInflatedSource(String accountType, int inflateLevel)
	{
		ContactsSource source = mFallbackSource;
		if (accountType != null)
		{
			// Lookup and creation share one lock, so two threads never create two sources for the
			// same type; inflation runs after the lock is released.
			synchronized (mSources)
			{
				if (!mSources.containsKey(accountType))
				{
					mSources.put(accountType, createSource(accountType));
				}
				source = mSources.get(accountType);
			}
		}
		source.ensureInflated(mContext, inflateLevel);
		return source;
	}


	private ContactsSource createSource(String accountType)
	{
		SyncAdapterType adapter = findSyncAdapter(accountType);
		if (adapter == null)
		{
			return mFallbackSource;
		}
		ContactsSource source = new GoogleSource(mContext.getPackageName());
		source.accountType = accountType;
		source.titleRes = 0;
		source.iconRes = R.drawable.unknown_source;
		// readOnly is set when the adapter does not upload changes; titleRes 0 and the
		// unknown_source icon replace the fallback's phone title and icon.
		source.readOnly = !adapter.supportsUploading();
		return source;
	}


	private static SyncAdapterType findSyncAdapter(String accountType)
	{
		SyncAdapterType[] adapters = ContentResolver.getSyncAdapterTypes();
		if (adapters != null)
		{
			for (SyncAdapterType adapter : adapters)
			{
				if (ContactsContract.AUTHORITY.equals(adapter.authority) && accountType.equals(adapter.accountType))
				{
					return adapter;
				}
			}
		}
		return null;
	}


	/**
	 * Returns a new list of the accounts that sync contacts, only those whose source is writable if asked. The phone account is never listed.
	 */
	public ArrayList<Account> getAccounts(boolean writable)
	{
		ArrayList<Account> result = new ArrayList<Account>();
		for (Account account : AccountManager.get(mContext).getAccounts())
		{
			SyncAdapterType adapter = findSyncAdapter(account.type);
			// getIsSyncable returns a positive value only for syncable accounts; 0 (not syncable)
			// and negative (unknown) are both excluded.
			if (adapter != null && (!writable || adapter.supportsUploading()) && ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0)
			{
				result.add(account);
			}
		}
		return result;
	}
}
