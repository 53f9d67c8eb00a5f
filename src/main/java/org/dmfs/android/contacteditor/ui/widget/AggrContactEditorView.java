/*
 * Shows and edits two per-contact settings, the custom ringtone and the send-to-voicemail flag.
 * setContactId resolves a lookup URI, reads both columns and passes them to setRingtone and
 * setSendToVoicemail, hiding the whole view when the lookup or query gives nothing.
 * onFinishInflate has to run before those setters, since they write into the child views it finds.
 * saveData writes the current ringtone URI and the checkbox state back through a lookup URI the
 * caller supplies.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dmfs.android.contacteditor.R;

public class AggrContactEditorView extends LinearLayout implements View.OnClickListener
{

	/**
	 * Column order here has to match the COL_ indices below.
	 */
	private final static String[] AGGREGATES_PROJECTION = new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE, ContactsContract.Contacts.SEND_TO_VOICEMAIL,
		};

	private final static int COL_CUSTOM_RINGTONE = 0;
	private final static int COL_SEND_TO_VOICEMAIL = 1;

	private String mRingtone;
	private boolean mSendToVoiceMail;

	private Context mContext;

	private TextView mRingtoneName;
	private CheckBox mSendToVoiceMailCheckBox;

	private View mVoicemailView;

	public AggrContactEditorView(Context context)
	{
		super(context);
		mContext = context;
	}

	public AggrContactEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	public void setContactId(long contactId)
	{
		// -1 means no contact, so nothing is loaded and the view keeps its current visibility.
		if (contactId != -1)
		{
			Uri lookupUri = ContactsContract.Contacts.getLookupUri(mContext.getContentResolver(),
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			// loadData returns false when the cursor has no row.
			if (lookupUri == null || !loadData(lookupUri))
			{
				// fall back
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		View v;

		// The ringtone and voicemail rows each contain children with shared ids, so each child is
		// looked up inside its own row.
		mRingtoneName = (TextView) findViewById(R.id.ringtone).findViewById(R.id.data);
		v = findViewById(R.id.voicemail);
		mSendToVoiceMailCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		// The whole voicemail row is clickable, and onClick toggles the checkbox inside it.
		v.setOnClickListener(this);

	}

	private boolean loadData(Uri lookupUri)
	{
		Cursor c = mContext.getContentResolver().query(lookupUri, AGGREGATES_PROJECTION, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				setRingtone(c.getString(COL_CUSTOM_RINGTONE));
				// The flag is stored as an integer, and any nonzero value counts as true.
				setSendToVoicemail(c.getInt(COL_SEND_TO_VOICEMAIL) != 0);
				return true;
			}
		}
		finally
		{
			c.close();
		}
		return false;
	}

	public void saveData(Uri contactLookupUri)
	{
		if (contactLookupUri != null)
		{
			ContentValues values = new ContentValues(2);
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, mRingtone);
			// Reads the checkbox itself, so whatever state it shows is what gets saved.
			values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, Boolean.valueOf(mSendToVoiceMailCheckBox.isChecked()));

			mContext.getContentResolver().update(contactLookupUri, values, null, null);
		}
	}

	public void setRingtone(String ringtoneUri)
	{
		mRingtone = ringtoneUri;

		// Null means no custom ringtone, and mRingtone stays null, so saveData writes null back.
		if (ringtoneUri == null)
		{
			mRingtoneName.setText(mContext.getString(R.string.default_ringtone));
		}
		else
		{
			Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtoneUri));
			if (ringtone != null)
			{
				mRingtoneName.setText(ringtone.getTitle(mContext));
			}
			else
			{
				// existing ringtone is not available
				mRingtoneName.setText(mContext.getString(R.string.default_ringtone));
				// A stored URI that cannot be resolved is replaced by the default ringtone URI, so
				// a later saveData writes that URI instead.
				mRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
			}
		}
	}

	public void setSendToVoicemail(boolean sendToVoicemail)
	{
		mSendToVoiceMailCheckBox.setChecked(sendToVoicemail);
		mSendToVoiceMail = sendToVoicemail;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.voicemail)
		{
			mSendToVoiceMailCheckBox.toggle();
			mSendToVoiceMail = mSendToVoiceMailCheckBox.isChecked();
		}

	}

	/**
	 * Callers use this row to start a picker and pass the chosen URI back through setRingtone.
	 */
	public View getRingTonepickerView()
	{
		return findViewById(R.id.ringtone);
	}

	public String getCurrentRingtone()
	{
		return mRingtone;
	}

}
