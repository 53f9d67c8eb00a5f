/*
 * Gives the change-account dialog its list rows, each showing an account name over the display
 * label of the source found for that account type. A null entry is drawn as a single label from
 * the source found for a null type, with an empty second line. Recycled rows come in through
 * convertView and both lines are rewritten on every call.
 */
package org.dmfs.android.contacteditor.ui;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.Sources;

/**
 * This ArrayAdapter is used by the {@link EditContactActivity.ChangeAccountTask}.
 */
class ChangeAccountTaskAdapter extends ArrayAdapter<Account>
{
	final EditContactActivity.ChangeAccountTask task;
	final private LayoutInflater dialogInflater;
	final private Sources sources;
	final private EditContactActivity target;


	ChangeAccountTaskAdapter(EditContactActivity.ChangeAccountTask task, Context context, int resource, List<Account> accounts, LayoutInflater inflater, Sources sources, EditContactActivity target)
	{
		super(context, resource, accounts);

		this.task = task;
		this.dialogInflater = inflater;
		this.sources = sources;
		this.target = target;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflation happens only for the first use of a row slot; later calls reuse the view
			// the list passes back.
			convertView = dialogInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
		TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

		Account account = getItem(position);
		if (account != null)
		{
			ContactsSource source = sources.getInflatedSource(account.type, 1);
			text1.setText(account.name);
			text2.setText(source.getDisplayLabel(target));
		}
		else
		{
			// text2 is set to an empty string so that a reused row loses any label it showed for
			// an earlier account.
			ContactsSource source = sources.getInflatedSource(null, 1);
			text1.setText(source.getDisplayLabel(target));
			text2.setText("");
		}

		return convertView;
	}
}
