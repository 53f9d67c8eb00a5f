/*
 * Cancelling the change-account dialog finishes the activity only when hasValidState() is false;
 * with a valid state the user stays in the editor.
 */
package org.dmfs.android.contacteditor.ui;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnCancelListener} that is attached to the {@link EditContactActivity.ChangeAccountTask} dialog.
 */
class ChangeAccountTaskCancelListener implements DialogInterface.OnCancelListener
{
	final EditContactActivity.ChangeAccountTask task;
	final private EditContactActivity target;


	ChangeAccountTaskCancelListener(EditContactActivity.ChangeAccountTask task, EditContactActivity target)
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
