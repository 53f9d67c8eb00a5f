/*
 * Applies the account picked in the change-account dialog. In copy mode each delta in params is
 * copied to that account and is marked deleted if the task asks to remove the source. Otherwise
 * the account is assigned to the single state delta. The activity's state is then compressed and
 * its editors rebound.
 */
package org.dmfs.android.contacteditor.ui;

import android.accounts.Account;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import org.dmfs.android.contacteditor.model.EntityDelta;

/**
 * This is a {@link DialogInterface.OnClickListener} that is attached to the {@link EditContactActivity.ChangeAccountTask} dialog.
 */
class ChangeAccountTaskClickListener implements DialogInterface.OnClickListener
{
	final EditContactActivity.ChangeAccountTask task;
	final private ArrayAdapter accountAdapter;
	final private EntityDelta[] params;
	final private EntityDelta state;


	ChangeAccountTaskClickListener(EditContactActivity.ChangeAccountTask task, ArrayAdapter accountAdapter, EntityDelta[] params, EntityDelta state)
	{
		this.task = task;
		this.accountAdapter = accountAdapter;
		this.params = params;
		this.state = state;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		Account account = (Account) accountAdapter.getItem(which);
		if (task.mMakeCopy)
		{
			for (EntityDelta item : params)
			{
				task.copyAccount(account, item);
				if (task.mRemoveSource)
				{
					item.markDeleted();
				}
			}
		}
		else
		{
			task.selectAccount(account, state);
		}

		EditContactActivity target = task.mTarget.get();
		if (target != null)
		{
			// compress() runs before bindEditors(), so the editors are built from the state as it
			// is after the copies and delete marks above.
			target.mState.compress();

			target.bindEditors();
		}
	}
}
