package org.dmfs.android.contacteditor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.EntitySet;
import org.dmfs.android.contacteditor.model.GroupManager;
import org.dmfs.android.contacteditor.model.GroupManager.Group;
import org.dmfs.android.contacteditor.model.Sources;
import org.dmfs.android.contacteditor.util.WeakAsyncTask;

/**
 * Chooser for Groups within a single account. This adds the selected group to the list of groups of the presented contact. Call it with an intent with the
 * following attributes:
 * <ul>
 * <li><b>data</b>: The URI of the contact to add a group to</li>
 * <li>{@link #PARAM_CURRENT_GROUPS}: a serializable ArrayList&lt;Long&gt;, the groups the contact is already in</li>
 * <li>{@link #PARAM_ACCOUNT_NAME}: The name of the account of the contact. This is required to distinguish local groups from other local groups</li>
 * <li>{@link #PARAM_ACCOUNT_TYPE}: The type of the account of the contact, as above</li>
 * </ul>
 * The activity delivers the following results:
 * <ul>
 * <li>{@link #RESULT_PARAM_RAWID}: The raw id of the contact that groups are linked to</li>
 * <li>{@link #RESULT_PARAM_GROUPID}: The id of the group the contact was linked to</li>
 * <li>{@link #RESULT_PARAM_GROUP_LIST_CHANGED}: true, if the group list to choose from was addended with one entry during the call of the activity</li>
 * </ul>
 */
public final class GroupListActivity extends Activity
{
	/**
	 * Dialog ids passed to showDialog, dismissDialog and removeDialog and switched on in
	 * onCreateDialog.
	 */
	private static final int DLG_LISTGROUPS = 1, DLG_ADDGROUP = 2;
	public static final String PARAM_CURRENT_GROUPS = "currentgroups";
	public static final String PARAM_ACCOUNT_NAME = "accountname";
	public static final String PARAM_ACCOUNT_TYPE = "accounttype";
	public static final String RESULT_PARAM_RAWID = "rawid";
	public static final String RESULT_PARAM_GROUPID = "group";
	public static final String RESULT_PARAM_GROUP_LIST_CHANGED = "group_list_changed";

	private long mRawId;
	private Map<Long, Group> mGroupMap;
	/**
	 * Keyed by display name, so it holds one group per name; the list dialog maps a clicked name
	 * back to its group through it.
	 */
	private Map<String, Group> mNameMap = new HashMap<String, Group>();
	private ArrayList<Long> mCurrentGroups;
	private String mAccountName, mAccountType;
	private EntitySet mState;
	/**
	 * Reported in every result and kept across instance state, so a group added before a restart
	 * is still reported.
	 */
	private boolean mAddedGroup = false;
	private Set<Long> mContactGroups = new HashSet<Long>();


	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		final Intent intent = getIntent();

		setContentView(R.layout.item_group_list);

		// Show the dialog when the query has executed.
		(new QueryGroupsTask(this)).execute(intent);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that the result extras use.
		outState.putBoolean(RESULT_PARAM_GROUP_LIST_CHANGED, mAddedGroup);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mAddedGroup = savedInstanceState.getBoolean(RESULT_PARAM_GROUP_LIST_CHANGED, false);
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;
		switch (id)
		{
			case DLG_LISTGROUPS:
				final ArrayList<String> groups = new ArrayList<String>();
				Iterator<String> it = mNameMap.keySet().iterator();
				while (it.hasNext())
				{
					String groupName = it.next();
					Group group = mNameMap.get(groupName);
					// && binds tighter than ||: a name is offered if it has no systemId, or if it
					// belongs to the contact's account and has a systemId. A group with a systemId
					// in another account is left out.
					if (!TextUtils.isEmpty(groupName)
							&& !mCurrentGroups.contains(group.rowId)
							&& (TextUtils.isEmpty(group.systemId) || (TextUtils.equals(group.accountName, mAccountName) && TextUtils.equals(
									group.accountType, mAccountType)) && !TextUtils.isEmpty(group.systemId)))
					{
						groups.add(groupName);
					}
				}
				Collections.sort(groups, new Comparator<String>() {

					public int compare(String lhs, String rhs)
					{
						return lhs == null && rhs == null ? 0 : lhs == null ? -1 : rhs == null ? 1 : lhs.compareToIgnoreCase(rhs);
					}
				});
				final String[] items = groups.toArray(new String[groups.size()]);
				AlertDialog.Builder listBuilder = new AlertDialog.Builder(this);
				listBuilder.setTitle(R.string.select_group);
				listBuilder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						/* simple selection of a group, just finishing the dialog */
						Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
						Intent result = new Intent();
						result.putExtra(RESULT_PARAM_RAWID, mRawId);
						// The clicked name is looked up again in mNameMap, which is why names in
						// it must be unique.
						result.putExtra(RESULT_PARAM_GROUPID, mNameMap.get(items[item]).rowId);
						result.putExtra(RESULT_PARAM_GROUP_LIST_CHANGED, mAddedGroup);

						setResult(RESULT_OK, result);
						finish();
					}
				});
				listBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the list ends the activity with RESULT_CANCELED and no data.
						dismissDialog(DLG_LISTGROUPS);
						setResult(RESULT_CANCELED, null);
						finish();
					}
				});
				listBuilder.setNeutralButton(R.string.new_group, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						/* when clicking on the neutral button, we'll swap to the add dialog, returning to the list dialog in case of cancel */
						removeDialog(DLG_LISTGROUPS);
						// The list was removed, not only dismissed, so showing it again re-runs
						// onCreateDialog and picks up any group added meanwhile.
						GroupListActivity.this.showDialog(DLG_ADDGROUP);
					}
				});
				dialog = listBuilder.create();
				break;

			case DLG_ADDGROUP:
				final AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.setTitle(R.string.new_group);
				alert.setMessage(R.string.group_name);
				final EditText input = new EditText(this);
				input.setHint(R.string.hint_group_name);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* handle the OK response, adding a group to the store */
						String value = input.getText().toString();

						// An empty or existing name creates nothing and only shows a toast; the
						// query below still runs and shows the list again.
						if (TextUtils.isEmpty(value))
						{
							Toast.makeText(GroupListActivity.this, R.string.group_name_empty, Toast.LENGTH_LONG).show();
						}
						else if (mNameMap.containsKey(value))
						{
							Toast.makeText(GroupListActivity.this, R.string.group_exists, Toast.LENGTH_LONG).show();
						}
						else
						{
							Group group = new Group(value, -1L, mAccountType, mAccountName, null, "", 1);
							GroupManager.createGroup(GroupListActivity.this, group, mAccountType, mAccountName);
							mAddedGroup = true;
						}
						// Removed so the next add dialog is built with a new, empty EditText; the
						// new query's onPostExecute shows the list.
						GroupListActivity.this.removeDialog(DLG_ADDGROUP);

						(new QueryGroupsTask(GroupListActivity.this)).execute(GroupListActivity.this.getIntent());
					}
				});
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton)
					{
						/* handle the Cancel response, returning to the list */
						dismissDialog(DLG_ADDGROUP);
						// The add dialog is only dismissed here, so if it is shown again it is
						// reused with the text already typed.
						GroupListActivity.this.showDialog(DLG_LISTGROUPS);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						/* when cancelling, return to the list */
						dismissDialog(DLG_ADDGROUP);
						GroupListActivity.this.showDialog(DLG_LISTGROUPS);
					}
				});

				dialog = alert.create();

				// The EditText is set after create() with padding of 10, 0, 10 and 10 pixels on
				// the left, top, right and bottom.
				dialog.setView(input, 10, 0, 10, 10);

				break;

			default:
				break;
		}

		return dialog;
	}

	/**
	 * Query the underlying content provider in separate thread to retrieve all the defined groups. The action ensures the {@link #mGroupMap} to be set and
	 * shows the group list dialog.
	 */
	private static class QueryGroupsTask extends WeakAsyncTask<Intent, Void, Void, GroupListActivity>
	{

		public QueryGroupsTask(GroupListActivity target)
		{
			super(target);
		}


		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(GroupListActivity target, Intent... params)
		{
			// Runs off the UI thread but writes straight into the activity's fields; onPostExecute
			// then reads them on the UI thread. The return value of Sources.getInstance is not
			// used.
			Context context = target;
			Sources.getInstance(context);
			Intent intent = params[0];
			ContentResolver resolver = context.getContentResolver();

			final Uri data = intent.getData();

			// parseId reads the last path segment, so ".../42" gives 42; a non-numeric segment
			// throws NumberFormatException.
			target.mRawId = ContentUris.parseId(data);
			// Must be present, because the list dialog calls contains on it.
			target.mCurrentGroups = (ArrayList<Long>) intent.getSerializableExtra(PARAM_CURRENT_GROUPS);
			target.mAccountName = intent.getStringExtra(PARAM_ACCOUNT_NAME);
			target.mAccountType = intent.getStringExtra(PARAM_ACCOUNT_TYPE);

			target.mGroupMap = GroupManager.loadGroupMap(resolver);

			for (Group item : target.mGroupMap.values())
			{
				// On a name clash, a group from the contact's account replaces the earlier entry;
				// otherwise the first group seen under that name is kept.
				Group g = target.mNameMap.get(item.displayName);
				// put the group name, if the group is not existing, or if
				// the account for the group matches our contact, too.
				if (g == null || (TextUtils.equals(item.accountName, target.mAccountName) && TextUtils.equals(item.accountType, target.mAccountType)))
				{
					target.mNameMap.put(item.displayName, item);
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(GroupListActivity target, Void result)
		{
			// Shown only after the maps are filled, since onCreateDialog builds the list from
			// mNameMap.
			target.showDialog(DLG_LISTGROUPS);
		}
	}
}
