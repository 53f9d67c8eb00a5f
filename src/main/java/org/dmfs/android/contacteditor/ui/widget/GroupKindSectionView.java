/*
 * Group-membership section. A click starts GroupListActivity for the raw contact. It passes the
 * contact's URI, the row ids of its visible memberships, and its account name and type. addGroup
 * adds one membership row for a chosen group and refreshes the section.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.RawContacts;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;
import org.dmfs.android.contacteditor.ui.EditContactActivity;
import org.dmfs.android.contacteditor.ui.GroupListActivity;

/**
 * Implementation of {@link KindSectionView} for group memberships; a click opens
 * the group picker.
 */
public class GroupKindSectionView extends KindSectionView
{

	public GroupKindSectionView(Context context)
	{
		super(context);
	}

	public GroupKindSectionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Opens GroupListActivity for this raw contact. The context must be an Activity, and the
	 * result comes back to it under request code EditContactActivity.GROUP_PICKED.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent = new Intent(getContext(), GroupListActivity.class);

		// The raw contact's _ID must be present, because the Long is unboxed when the content URI
		// is built.
		intent.setData(ContentUris.withAppendedId(RawContacts.CONTENT_URI, mState.getValues().getAsLong(RawContacts._ID)));
		ArrayList<Long> groups = new ArrayList<Long>();
		if (mState.hasMimeEntries(mKind.mimeType))
		{
			for (ValuesDelta membership : mState.getMimeEntries(mKind.mimeType))
			{
				// Entries whose isVisible is false are not reported as current groups.
				if (membership.isVisible())
				{
					// A membership without a group row id adds a null element to the list.
					groups.add(membership.getAsLong(GroupMembership.GROUP_ROW_ID));		
				}
			}
		}
		// An ArrayList of Long is Serializable, so the list travels as a single extra. The
		// receiver must read these key strings exactly.
		intent.putExtra("currentgroups", groups);
		intent.putExtra("accountname", mState.getValues().getAsString(RawContacts.ACCOUNT_NAME));
		intent.putExtra("accounttype", mState.getValues().getAsString(RawContacts.ACCOUNT_TYPE));
		((Activity) getContext()).startActivityForResult(intent, EditContactActivity.GROUP_PICKED);
	}

	public void addGroup(long groupid)
	{
		// There is no check against existing memberships, so passing the same id twice creates two
		// rows.
		ValuesDelta entry = EntityModifier.insertChild(mState, mKind);


		// The id is set before the rebuild so the new editor already shows the group.
		entry.put(GroupMembership.GROUP_ROW_ID, groupid);

		rebuildFromState();
		updateAddEnabled();
		updateEditorsVisible();
	}
}
