/*
 * Extends the fallback definitions for accounts served by a contacts sync adapter. inflate reads
 * the application's FeatureManager, adds the common kinds, and adds the SIP, group membership and
 * relation kinds only when the matching feature checks pass. The static
 * attemptMyContactsMembership methods query the account's groups through the ContentResolver. When
 * the My Contacts group is missing they create it in a guarded batch, and when given an
 * EntityDelta they append a group membership entry to it. Header and sidebar colors are fixed
 * values.
 */
package org.dmfs.android.contacteditor.model;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.dmfs.android.contacteditor.IFeaturedApplication;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

/**
 * An {@link ContactsSource} representing an account.
 */
public class GoogleSource extends FallbackSource {
	private static final String ACTION_SYNC_ADAPTER = "android.content.SyncAdapter";
	private static final String METADATA_CONTACTS = "android.provider.CONTACTS_STRUCTURE";

	// Tags in the res/xml file to learn about the sync-adapter capabilities.
	private interface InflateTags {
		public static final String CONTACTS_SOURCE = "ContactsSource";
		public static final String CONTACTS_DATA_KIND = "ContactsDataKind";
	}

	/**
	 * Matched exactly against each group TITLE, and used as the title when the group is created.
	 */
	private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";

	/**
	 * Both resource package names point at the given package; Sources passes
	 * mContext.getPackageName().
	 */
	public GoogleSource(String resPackageName) {
		this.resPackageName = resPackageName;
		summaryResPackageName = resPackageName;
	}

	@Override
	protected void inflate(Context context, int inflateLevel) {
		// Requires the application object to implement IFeaturedApplication, otherwise the cast
		// throws ClassCastException.
		mFeatureManager = ((IFeaturedApplication) context.getApplicationContext()).getFeatureManager();

		// Same order as FallbackSource.inflate, with SIP placed between website and event, and
		// groups and relations appended after.
		inflateStructuredName(inflateLevel);
		inflateNickname(inflateLevel);
		inflatePhone(inflateLevel);
		inflateEmail(inflateLevel);
		inflateStructuredPostal(inflateLevel);
		inflateIm(inflateLevel);
		inflateOrganization(inflateLevel);
		inflatePhoto(inflateLevel);
		inflateNote(inflateLevel);
		inflateWebsite(inflateLevel);
		// SIP is added only on Gingerbread or later and only when the feature check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && mFeatureManager.hasFeature(205)) {
			inflateSip(inflateLevel);
		}
		inflateEvent(inflateLevel);

		if (mFeatureManager.hasFeature(200)) {
			inflateGroup(inflateLevel);
		}

		if (mFeatureManager.hasFeature(209)) {
			inflateRelation(inflateLevel);
		}

		// Set last, so the level is recorded only after every kind has been added.
		setInflatedLevel(inflateLevel);
	}

	/**
	 * This and the following overrides return the superclass result unchanged; inflatePhone and
	 * inflateEmail are inherited without an override.
	 */
	@Override
	protected DataKind inflateStructuredName(int inflateLevel) {
		return super.inflateStructuredName(inflateLevel);
	}

	@Override
	protected DataKind inflateNickname(int inflateLevel) {
		return super.inflateNickname(inflateLevel);
	}

	@Override
	protected DataKind inflateStructuredPostal(int inflateLevel) {
		return super.inflateStructuredPostal(inflateLevel);
	}

	@Override
	protected DataKind inflateIm(int inflateLevel) {
		return super.inflateIm(inflateLevel);
	}

	@Override
	protected DataKind inflateOrganization(int inflateLevel) {
		return super.inflateOrganization(inflateLevel);
	}

	@Override
	protected DataKind inflatePhoto(int inflateLevel) {
		return super.inflatePhoto(inflateLevel);
	}

	@Override
	protected DataKind inflateNote(int inflateLevel) {
		return super.inflateNote(inflateLevel);
	}

	@Override
	protected DataKind inflateWebsite(int inflateLevel) {
		return super.inflateWebsite(inflateLevel);
	}

	@Override
	protected DataKind inflateEvent(int inflateLevel) {
		return super.inflateEvent(inflateLevel);
	}

	/**
	 * Try to add a new {@link Groups#GROUP_VISIBLE} "My Contacts" group membership to the given {@link EntityDelta}, creating the "My Contacts" group itself if needed.
	 */
	public static final void attemptMyContactsMembership(EntityDelta state, Context context) {
		// Marks the values as coming from a template before the account name and type are read
		// from them.
		final ValuesDelta stateValues = state.getValues();
		stateValues.setFromTemplate(true);

		// Both come from the raw contact's values and select which account's groups are queried
		// and where a new group is created.
		final String accountName = stateValues.getAsString(RawContacts.ACCOUNT_NAME);
		final String accountType = stateValues.getAsString(RawContacts.ACCOUNT_TYPE);

		attemptMyContactsMembership(state, accountName, accountType, context, true);
	}

	/**
	 * Creates the "My Contacts" group for the given account if it doesn't exist.
	 */
	public static final void createMyContactsIfNotExist(Account account, Context context) {
		// A null state means only the group is created and no membership is added.
		attemptMyContactsMembership(null, account.name, account.type, context, true);
	}

	/**
	 * Looks up the account's groups, creates "My Contacts" when it is missing and, if state is
	 * non-null, adds one group membership entry to it. allowRecur limits the retry after a failed
	 * batch to a single extra call.
	 */
	private static final void attemptMyContactsMembership(EntityDelta state, String accountName, String accountType, Context context, boolean allowRecur) {
		final ContentResolver resolver = context.getContentResolver();

		// Reads title, row id and SHOULD_SYNC, in that column order, for every group of this
		// account; the loop reads them by index 0, 1 and 2.
		final Cursor groupsCursor = resolver.query(Groups.CONTENT_URI, new String[] { Groups.TITLE, Groups._ID, Groups.SHOULD_SYNC }, Groups.ACCOUNT_NAME
				+ " =? AND " + Groups.ACCOUNT_TYPE + " =?", new String[] { accountName, accountType }, null);

		boolean existsMyContacts = false;
		long firstSyncableGroupId = -1;
		try {
			// Example: rows (Friends, sync 0), (Coworkers, sync 1), (System Group: My Contacts,
			// sync 1) set firstSyncableGroupId to the Coworkers row id on the second row, then set
			// existsMyContacts and break on the third.
			while (groupsCursor.moveToNext()) {
				String groupTitle = groupsCursor.getString(0);
				if (GOOGLE_MY_CONTACTS_GROUP.equals(groupTitle)) {
					existsMyContacts = true;
				}

				// Records the row id of the first group in cursor order whose SHOULD_SYNC is
				// non-zero; -1 means no syncable group has been seen yet.
				if (firstSyncableGroupId == -1 && groupsCursor.getInt(2) != 0) {
					firstSyncableGroupId = groupsCursor.getLong(1);
				}

				// Stops scanning once both facts are known; any further rows cannot change either
				// value.
				if (existsMyContacts && firstSyncableGroupId != -1)
					break;
			}

			// With an existing group and a null state there is nothing to create or add, so only
			// the cursor is closed.
			if (!existsMyContacts || state != null) {
				// The group values are filled only when the group is missing; the membership
				// values always carry the group membership mimetype.
				final ContentValues myContactsGroup = new ContentValues();
				final ContentValues contactMembership = new ContentValues();

				contactMembership.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

				if (!existsMyContacts) {
					// create My Contacts group
					myContactsGroup.put(Groups.TITLE, GOOGLE_MY_CONTACTS_GROUP);
					myContactsGroup.put(Groups.ACCOUNT_NAME, accountName);
					myContactsGroup.put(Groups.ACCOUNT_TYPE, accountType);
					myContactsGroup.put(Groups.GROUP_VISIBLE, "1");

					final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

					// only insert the group if this account has no group with this title yet
					ContentProviderOperation.Builder operation = ContentProviderOperation.newAssertQuery(Groups.CONTENT_URI)//
							.withSelection(Groups.TITLE + "=? AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?",
									new String[] { GOOGLE_MY_CONTACTS_GROUP, accountName, accountType })//
							.withExpectedCount(0);
					// The assert expects zero matching rows when the batch is applied. If another
					// writer created the group after the query, it throws
					// OperationApplicationException and the insert at index 1 is never applied.
					operationList.add(operation.build());

					operation = ContentProviderOperation.newInsert(Groups.CONTENT_URI).withValues(myContactsGroup);
					operationList.add(operation.build());

					try {
						// use the id of the newly inserted group
						ContentProviderResult[] result = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
						// Index 1 is the insert, because the assert query occupies index 0.
						contactMembership.put(GroupMembership.GROUP_ROW_ID, ContentUris.parseId(result[1].uri));
					} catch (RemoteException e) {
						// Wrapping in an unchecked exception means callers never have to catch
						// RemoteException themselves.
						throw new IllegalStateException("Problem querying for groups", e);
					} catch (OperationApplicationException e) {
						// The retry re-reads the groups; it will usually find the group now and
						// use the row id branch instead.
						if (allowRecur) {
							// the batch failed, try once more
							attemptMyContactsMembership(state, accountName, accountType, context, false);
						}
						// Returns without adding a membership here; only the retry, if any, adds
						// one.
						return;
					}
				} else if (firstSyncableGroupId != -1) {
					// set the group's row id
					contactMembership.put(GroupMembership.GROUP_ROW_ID, firstSyncableGroupId);
				}

				// Reached after a successful insert, which set the new row id, or when the group
				// already existed; in that case the row id is the first syncable group from the
				// scan, whatever its title.
				if (state != null) {
					// add group membership
					state.addEntry(ValuesDelta.fromAfter(contactMembership));
				}
			}
		} finally {
			// Runs on every exit, including the early return after a failed batch and the thrown
			// IllegalStateException, so this call's cursor is always closed.
			if (groupsCursor != null) {
				groupsCursor.close();
			}
		}
	}

	/**
	 * Both colors are constant ARGB values; the context argument is not consulted.
	 */
	@Override
	public int getHeaderColor(Context context) {
		return 0xff89C2C2;
	}

	@Override
	public int getSideBarColor(Context context) {
		return 0xff5BB4B4;
	}

}
