/*
 * When the add-contact dialog is cancelled, the activity is finished if hasValidState() reports
 * false; otherwise only the dialog closes and editing goes on.
 */
package org.dmfs.android.contacteditor.ui;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnCancelListener} that is attached to the {@link EditContactActivity.AddContactTask} dialog.
 */
class AddContactTaskCancelListener implements DialogInterface.OnCancelListener
{
	final EditContactActivity.AddContactTask task;
	final private EditContactActivity target;


	AddContactTaskCancelListener(EditContactActivity.AddContactTask task, EditContactActivity target)
	{
		this.task = task;
		this.target = target;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (!target.hasValidState())
		{
			target.finish();
		}
	}
}
