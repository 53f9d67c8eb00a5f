/*
 * Shows one DataKind of the shared EntityDelta as a titled list of row editors with an add button.
 * setState stores the kind, the state and the read-only flag, sets the title, builds an editor for
 * each visible row, enables or disables the add button, and hides the list while it is empty. The
 * add button inserts a row into the shared state through EntityModifier and rebuilds every editor
 * from the state. Each editor reports deletions back through onDeleted, which only refreshes the
 * add button and the list visibility.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.Editor;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;

/**
 * One section of the contact editor: a title, an add button and an editor for every visible row of
 * one {@link DataKind}.
 */
public class KindSectionView extends LinearLayout implements View.OnClickListener, Editor.EditorListener
{
	protected EntityDelta mState;
	protected DataKind mKind;
	private boolean mReadOnly;

	private ViewGroup mEditors;
	private View mAdd;

	public KindSectionView(Context context)
	{
		super(context);
	}

	public KindSectionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mEditors = (ViewGroup) findViewById(R.id.kind_editors);
		mAdd = findViewById(R.id.add);
		mAdd.setOnClickListener(this);
	}

	public void setState(DataKind kind, EntityDelta state, boolean readOnly)
	{
		mKind = kind;
		mState = state;
		mReadOnly = readOnly;
		((TextView) findViewById(R.id.kind_title)).setText(kind.titleRes);

		// Rebuild must come before updateEditorsVisible, which decides visibility from the child
		// count that rebuilding sets.
		rebuildFromState();
		updateAddEnabled();
		updateEditorsVisible();
	}

	/**
	 * Builds an editor for every visible row of the kind, replacing the current ones.
	 */
	protected void rebuildFromState()
	{
		mEditors.removeAllViews();

		// Group rows show group names, event rows a date button, all others text fields.
		int layout = R.layout.item_generic_editor;
		// The layout is picked once per rebuild, so all editors in one section share it.
		if (GroupMembership.CONTENT_ITEM_TYPE.equals(mKind.mimeType))
		{
			layout = R.layout.item_group_editor;
		}
		else if (Event.CONTENT_ITEM_TYPE.equals(mKind.mimeType))
		{
			layout = R.layout.item_date_editor;
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (ValuesDelta entry : mState.getMimeEntries(mKind.mimeType))
		{
			if (entry.isVisible())
			{
				// Inflated without attaching so that mEditors supplies the layout params; addView
				// below attaches it.
				GenericEditorView editor = (GenericEditorView) inflater.inflate(layout, mEditors, false);
				editor.setValues(mKind, entry, mState, mReadOnly);
				// Registers this section so that deletions in any editor reach onDeleted.
				editor.setEditorListener(this);
				mEditors.addView(editor);
			}
		}
	}

	protected void updateAddEnabled()
	{
		// Disabled when the section is read-only or when EntityModifier.canInsert says the kind
		// takes no further row.
		mAdd.setEnabled(!mReadOnly && EntityModifier.canInsert(mState, mKind));
	}

	/**
	 * Hides the editor list while it is empty.
	 */
	protected void updateEditorsVisible()
	{
		mEditors.setVisibility(mEditors.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The add button: inserts a row, rebuilds the editors and focuses the new one.
	 */
	@Override
	public void onClick(View v)
	{
		ValuesDelta entry = EntityModifier.insertChild(mState, mKind);
		// All editors are rebuilt from the state instead of appending one, so the editor objects
		// created before this click are discarded.
		rebuildFromState();
		updateAddEnabled();
		updateEditorsVisible();

		// Finds the new row's editor by comparing row identity; if the inserted row isn't visible,
		// no editor matches and nothing gets focus.
		for (int i = mEditors.getChildCount() - 1; i >= 0; i--)
		{
			GenericEditorView editor = (GenericEditorView) mEditors.getChildAt(i);
			if (editor.mEntry == entry)
			{
				editor.focus();
				break;
			}
		}
	}

	/**
	 * Requests from row editors are ignored by this section.
	 */
	@Override
	public void onRequest(int request)
	{
	}

	@Override
	public void onDeleted(Editor editor)
	{
		// No rebuild on deletion; only the add button and the list visibility are refreshed from
		// the current state and children.
		updateAddEnabled();
		updateEditorsVisible();
	}
}
