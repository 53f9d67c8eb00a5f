/*
 * Handles a pick in the add-contact account chooser. The account at the clicked position goes to
 * the task, and may be saved as the default account when feature 101 is present, there is exactly
 * one contact and the remember box is ticked. Then the dialog is dismissed and the editors are
 * rebound.
 */
package org.dmfs.android.contacteditor.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import org.dmfs.android.contacteditor.R;

/**
 * A {@link DialogInterface.OnClickListener} that is attached to the {@link EditContactActivity.AddContactTask} dialog.
 */
class AddContactTaskClickListener implements DialogInterface.OnClickListener
{
	final EditContactActivity.AddContactTask task;
	final private ArrayAdapter accountAdapter;
	final private EditContactActivity target;
	final private SharedPreferences prefs;


	AddContactTaskClickListener(EditContactActivity.AddContactTask task, ArrayAdapter accountAdapter, EditContactActivity target, SharedPreferences prefs)
	{
		this.task = task;
		this.accountAdapter = accountAdapter;
		this.target = target;
		this.prefs = prefs;
	}


	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Account account = (Account) accountAdapter.getItem(which);
		task.selectAccount(account);

		// save account as default, if requested
		if (target.mFeatureManager.hasFeature(101) && target.getNumberOfContacts() == 1)
		{
			final AlertDialog dlg = (AlertDialog) dialog;
			CheckBox cb = (CheckBox) dlg.findViewById(R.id.remember_checkbox);
			if (cb.isChecked())
			{
				// remember the selected account
				SharedPreferences.Editor editor = prefs.edit();
				// For the no-account entry both keys are written as null while default_account_set
				// still becomes true, so the flag being set does not mean a name is stored.
				editor.putString("default_account_name", account == null ? null : account.name);
				editor.putString("default_account_type", account == null ? null : account.type);
				editor.putBoolean("default_account_set", true);
				// commit() writes synchronously; the clear-default-account preference is enabled
				// or disabled from this same default_account_set flag.
				editor.commit();
			}
		}

		dialog.dismiss();

		// The activity to rebind comes from the task's mTarget, and rebinding is skipped when
		// get() returns null.
		EditContactActivity target = task.mTarget.get();
		if (target != null)
		{
			target.bindEditors();
		}
	}
}
