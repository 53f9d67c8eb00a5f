/*
 * Builds the editable form of a raw contact on top of the base header and photo binding. setState
 * makes sure a structured-name row exists and binds the first visible one to the fixed name
 * editor. It then inflates one section per data kind of the source, except name and photo, into
 * either the general container or the secondary container, and keeps the group-membership section
 * in mGroupSection for getGroupSection. The secondary header toggles the secondary container on
 * click, and its first state comes from expandMore and from whether any secondary kind holds rows.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;

/**
 * Editor of a writable raw contact: the name editor next to the photo, then a section per kind.
 * Secondary kinds go into a section that the "more" header opens and closes.
 */
public class ContactEditorView extends BaseContactEditorView implements View.OnClickListener
{
	private GenericEditorView mName;
	private ViewGroup mGeneral;
	private ViewGroup mSecondary;
	private TextView mSecondaryHeader;

	public ContactEditorView(Context context)
	{
		super(context);
	}

	public ContactEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mName = (GenericEditorView) findViewById(R.id.edit_name);
		mName.setDeletable(false);
		mGeneral = (ViewGroup) findViewById(R.id.sect_general);
		mSecondary = (ViewGroup) findViewById(R.id.sect_secondary);
		mSecondaryHeader = (TextView) findViewById(R.id.head_secondary);
		mSecondaryHeader.setOnClickListener(this);
	}

	/**
	 * expandMore is the "expand_more_section" preference: 0 starts with the secondary section
	 * closed, 1 opens it if a secondary kind has a visible row, 2 always opens it.
	 */
	@Override
	public void setState(EntityDelta state, ContactsSource source, int expandMore)
	{
		super.setState(state, source, expandMore);

		// Runs before the name loop; only the first visible name row is bound, and any further
		// name rows get no editor here.
		EntityModifier.ensureKindExists(state, source, StructuredName.CONTENT_ITEM_TYPE);
		for (ValuesDelta name : state.getMimeEntries(StructuredName.CONTENT_ITEM_TYPE))
		{
			if (name.isVisible())
			{
				// readOnly is passed as false here, whatever source.readOnly says.
				mName.setValues(source.getKindForMimetype(StructuredName.CONTENT_ITEM_TYPE), name, state, false);
				break;
			}
		}

		// Both containers are cleared, so a repeated setState replaces the sections instead of
		// adding a second set. mGroupSection is reset so it stays null when the source has no
		// group kind.
		mGeneral.removeAllViews();
		mSecondary.removeAllViews();
		mGroupSection = null;
		boolean secondaryFilled = false;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (DataKind kind : source.getSortedDataKinds())
		{
			// Name and photo already have their own editors above the sections, so a section would
			// show them twice.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(kind.mimeType) || Photo.CONTENT_ITEM_TYPE.equals(kind.mimeType))
			{
				continue;
			}
			ViewGroup parent = kind.secondary ? mSecondary : mGeneral;
			KindSectionView section;
			if (GroupMembership.CONTENT_ITEM_TYPE.equals(kind.mimeType))
			{
				mGroupSection = (GroupKindSectionView) inflater.inflate(R.layout.item_group_kind_section, parent, false);
				section = mGroupSection;
			}
			else
			{
				section = (KindSectionView) inflater.inflate(R.layout.item_kind_section, parent, false);
			}
			section.setState(kind, state, false);
			parent.addView(section);
			// A secondary kind counts as filled when getMimeEntriesCount with true returns more
			// than 0. Example: one secondary kind with one such row, expandMore 1: the section
			// opens. With expandMore 0 it stays closed anyway.
			secondaryFilled |= kind.secondary && state.getMimeEntriesCount(kind.mimeType, true) > 0;
		}

		// With no secondary kinds, the header is hidden and the section can't be opened by the
		// user.
		mSecondaryHeader.setVisibility(mSecondary.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		// && binds tighter than ||: expandMore 2 opens in any case, 1 opens only when
		// secondaryFilled is true, and 0 or any other value keeps the section closed.
		setSecondaryVisible(expandMore == 2 || expandMore == 1 && secondaryFilled);
	}

	/**
	 * The secondary header: opens or closes the secondary section.
	 */
	@Override
	public void onClick(View v)
	{
		// Toggles from the current visibility, so GONE, which setSecondaryVisible uses, becomes
		// VISIBLE and back.
		setSecondaryVisible(mSecondary.getVisibility() != View.VISIBLE);
	}

	private void setSecondaryVisible(boolean visible)
	{
		mSecondary.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The expander icon follows the state: maximized while open, minimized while closed.
		mSecondaryHeader.setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized, 0, 0,
			0);
	}
}
