/*
 * Shows and edits the picture of one photo row. setValues keeps the row in mEntry and shows its
 * PHOTO bytes decoded, or a placeholder when the row or its bytes are null. setPhotoBitmap stores
 * a bitmap as PNG bytes in that row, and setSuperPrimary sets the primary flags. A tap is passed
 * to the listener as request 1. setPhotoBitmap uses mEntry without a null check, so a row must be
 * bound first, as BaseContactEditorView.setPhotoBitmap does.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.Editor;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

/**
 * Shows the photo of one photo row, or a placeholder while the row has none. A tap asks the listener
 * for a photo (request 1).
 */
public class PhotoEditorView extends ImageView implements Editor, View.OnClickListener
{
	/**
	 * The bound photo row, null until one is bound.
	 */
	protected ValuesDelta mEntry;

	private EditorListener mListener;

	public PhotoEditorView(Context context)
	{
		super(context);
	}

	public PhotoEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Only inflated editors take taps themselves; in the photo grid the grid handles them.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Without a listener a tap does nothing.
		if (mListener != null)
		{
			mListener.onRequest(1);
		}
	}

	@Override
	public void setEditorListener(EditorListener listener)
	{
		mListener = listener;
	}

	/**
	 * The kind is not used and may be null, as may be the row.
	 */
	@Override
	public void setValues(DataKind kind, ValuesDelta values, EntityDelta state, boolean readOnly)
	{
		mEntry = values;
		// A null row is handled the same way as a row with no photo bytes.
		byte[] photo = values == null ? null : values.getAsByteArray(Photo.PHOTO);
		if (photo == null)
		{
			setImageResource(R.drawable.ic_contact_picture);
		}
		else
		{
			// BitmapFactory.decodeByteArray returns null for bytes it can't decode, which leaves
			// the view without an image.
			setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
		}
	}

	public boolean hasSetPhoto()
	{
		// True only when a row is bound and its PHOTO value is non-null; the placeholder alone
		// gives false.
		return mEntry != null && mEntry.getAsByteArray(Photo.PHOTO) != null;
	}

	/**
	 * Stores the bitmap as PNG in the bound row, or clears the row's photo if it is null. The row's
	 * other columns are kept.
	 */
	public void setPhotoBitmap(Bitmap photo)
	{
		if (photo == null)
		{
			// The row stays bound with a null PHOTO; its template flag is left as it is.
			mEntry.put(Photo.PHOTO, (byte[]) null);
			setImageResource(R.drawable.ic_contact_picture);
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the bytes.
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		mEntry.put(Photo.PHOTO, out.toByteArray());
		// A row holding a photo is no longer a template, so trimming keeps it.
		mEntry.setFromTemplate(false);
		setImageBitmap(photo);
	}

	/**
	 * Sets or clears the row's super primary flag; setting it also makes the row primary. Does
	 * nothing without a row.
	 */
	public void setSuperPrimary(boolean superPrimary)
	{
		if (mEntry == null)
		{
			return;
		}
		// Stored as 1 or 0. Clearing leaves IS_PRIMARY unchanged.
		mEntry.put(Photo.IS_SUPER_PRIMARY, superPrimary ? 1 : 0);
		if (superPrimary)
		{
			mEntry.put(Photo.IS_PRIMARY, 1);
		}
	}
}
