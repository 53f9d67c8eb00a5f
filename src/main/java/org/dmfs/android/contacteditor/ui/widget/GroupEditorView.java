/*
 * Shows the display name of the group that a membership row points to, looked up by group row id
 * in one static map shared by every instance. setValues replaces the parent's version: it stores
 * the same four fields but builds no label or input fields, and only the group name text is set.
 * setGroups must be called before setValues for a name to appear. onClick runs the parent's click
 * handling and then clears focus.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.GroupManager.Group;

/**
 * Specialized implementation of {@link GenericEditorView} that displays a
 * {@link TextView} to show group names.
 */
public class GroupEditorView extends GenericEditorView
{

	protected TextView mGroupName;
	/**
	 * setGroups stores the given map reference, so later changes the caller makes to that map are
	 * visible to every instance.
	 */
	private static Map<Long, Group> sGroupNameMap = new HashMap<Long, Group>();

	public GroupEditorView(Context context)
	{
		super(context);
	}

	public GroupEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mGroupName = (TextView) findViewById(R.id.group_name_field);
	}

	@Override
	public void setValues(DataKind kind, ValuesDelta entry, EntityDelta state, boolean readOnly)
	{
		mKind = kind;
		mEntry = entry;
		mState = state;
		mReadOnly = readOnly;

		// With no group id, or an id not in the map, the name text is left as it was and not
		// cleared.
		Long groupid = entry.getAsLong(GroupMembership.GROUP_ROW_ID);
		if (groupid != null)
		{
			Group group = sGroupNameMap.get(groupid);
			if (group != null)
			{
				mGroupName.setText(group.displayName);
			}
		}
	}

	public static void setGroups(Map<Long, Group> groups)
	{
		sGroupNameMap = groups;
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// This clears focus after every click, including a label click, which the parent's
		// handling does not do.
		if (mContext instanceof Activity)
		{
			View focus = ((Activity) mContext).getCurrentFocus();
			if (focus != null)
			{
				focus.clearFocus();
			}
		}
	}
}
