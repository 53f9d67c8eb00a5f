/*
 * Binds one raw contact's EntityDelta and ContactsSource to a view made of an account header, a
 * photo editor and a collapsible content area. onFinishInflate looks up the header and photo views
 * and registers this view as the header's expand listener, so setState works only after inflation.
 * setState stores the state and source in protected fields that subclasses and setPhotoBitmap
 * read, applies the source's colours, matches the content's visibility to the header's expanded
 * flag and picks the photo row to show. setPhotoBitmap depends on setState having run, because it
 * inserts into mState and reads mSource.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;

/**
 * The editor of one raw contact: an account header that collapses the body, a photo editor and the
 * contact's data, shown by the subclasses.
 */
public abstract class BaseContactEditorView extends LinearLayout implements HeaderView.OnExpandListener
{
	protected HeaderView mHeader;
	protected PhotoEditorView mPhoto;
	protected EntityDelta mState;
	protected ContactsSource mSource;

	/**
	 * Set by the subclass that has a group section.
	 */
	protected GroupKindSectionView mGroupSection;

	/**
	 * Stays -1 until setState reads the _ID from the bound values.
	 */
	private long mRawContactId = -1;

	public BaseContactEditorView(Context context)
	{
		super(context);
	}

	public BaseContactEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mHeader = (HeaderView) findViewById(R.id.account_header);
		mHeader.setExpandListener(this);
		mPhoto = (PhotoEditorView) findViewById(R.id.edit_photo);
	}

	public PhotoEditorView getPhotoEditor()
	{
		return mPhoto;
	}

	public void setHeaderIconClickListener(HeaderView.OnIconClickListener listener)
	{
		mHeader.setIconClickListener(listener);
	}

	/**
	 * Binds the header, the colours and the photo; subclasses add the data. The raw contact's _ID
	 * must be set.
	 */
	public void setState(EntityDelta state, ContactsSource source, int expandMore)
	{
		mState = state;
		mSource = source;
		// The result is unboxed into a primitive long, so a missing _ID value fails here with a
		// NullPointerException.
		mRawContactId = state.getValues().getAsLong(RawContacts._ID);

		mHeader.setValues(state, source);
		// Reapplies the header's current expanded flag to the content, so binding new state keeps
		// the collapsed or open look the header already has.
		onExpand(mHeader, mHeader.isExpanded());
		findViewById(R.id.header_color_bar).setBackgroundColor(source.getHeaderColor(getContext()));
		findViewById(R.id.color_bar).setBackgroundColor(source.getSideBarColor(getContext()));

		updatePhoto(state);
	}

	/**
	 * Shows or hides everything below the header.
	 */
	@Override
	public void onExpand(HeaderView header, boolean expand)
	{
		findViewById(R.id.content).setVisibility(expand ? View.VISIBLE : View.GONE);
	}

	/**
	 * Binds the photo editor to the primary visible photo row with data, else the first one, else to
	 * no row.
	 */
	public void updatePhoto(EntityDelta state)
	{
		ValuesDelta photo = null;
		for (ValuesDelta row : state.getMimeEntries(Photo.CONTENT_ITEM_TYPE))
		{
			if (row.isVisible() && row.getAsByteArray(Photo.PHOTO) != null)
			{
				Integer primary = row.getAsInteger(Photo.IS_PRIMARY);
				// The first visible row with data is taken; any later row whose IS_PRIMARY is
				// non-zero replaces it. Rows A (primary 0), then B (primary 1): A is taken first,
				// then B wins. If two rows are primary, the last one wins.
				if (photo == null || primary != null && primary != 0)
				{
					photo = row;
				}
			}
		}
		// The kind is passed as null, which PhotoEditorView ignores; a null row shows the
		// placeholder picture.
		mPhoto.setValues(null, photo, state, mSource.readOnly);
	}

	/**
	 * The raw contact _ID of the bound state, -1 before {@link #setState}.
	 */
	public long getRawContactId()
	{
		return mRawContactId;
	}

	public GroupKindSectionView getGroupSection()
	{
		return mGroupSection;
	}

	/**
	 * Sets the photo; without a bound photo row a new one is added first, if the source has photos.
	 */
	public void setPhotoBitmap(Bitmap bitmap)
	{
		// mEntry is null when updatePhoto found no visible photo row with data.
		if (mPhoto.mEntry == null)
		{
			DataKind kind = mSource.getKindForMimetype(Photo.CONTENT_ITEM_TYPE);
			if (kind == null)
			{
				// A source without a photo kind drops the bitmap and changes nothing.
				return;
			}
			// insertChild adds a new photo row to mState; it is bound first because
			// PhotoEditorView.setPhotoBitmap writes into its bound row.
			mPhoto.setValues(kind, EntityModifier.insertChild(mState, kind), mState, mSource.readOnly);
		}
		mPhoto.setPhotoBitmap(bitmap);
	}
}
