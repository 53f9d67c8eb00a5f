/*
 * Header for one raw contact's editor block. It shows the account name, an account-type label and
 * the source icon. It has an expand toggle whose state is stored per raw contact under the
 * preference key "expand_" plus the row id, and it defaults to expanded. Icon and expand clicks go
 * to optional listeners. setValues should run before isExpanded or setExpanded, because until then
 * mRawId is 0 and every header uses the key "expand_0".
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;

public class HeaderView extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = HeaderView.class.getName();

	private ImageView mHeaderIcon;
	private TextView mHeaderAccountType;
	private TextView mHeaderAccountName;
	private ImageView mExpand;

	/**
	 * While these listeners are null, clicks only change local state or do nothing.
	 */
	private OnExpandListener mExpandListener = null;
	private OnIconClickListener mIconClickListener = null;
	protected LayoutInflater mInflater;
	protected Context mContext;
	private ContactsSource mSource;
	protected EntityDelta mState;
	private long mRawId;
	/**
	 * This is the app's default preferences file, the same one GenericEditorView reads its
	 * phone-format setting from.
	 */
	private SharedPreferences mPrefs;

	public HeaderView(Context context)
	{
		super(context);

		mContext = context;
		mPrefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public HeaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
		mPrefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onFinishInflate()
	{
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mHeaderIcon = (ImageView) findViewById(R.id.header_icon);
		mHeaderIcon.setOnClickListener(this);

		mHeaderAccountType = (TextView) findViewById(R.id.header_account_type);
		mHeaderAccountName = (TextView) findViewById(R.id.header_account_name);
		mExpand = (ImageView) findViewById(R.id.expand_editor);
	}

	/**
	 * Rebuild all values to the in-memory models.
	 */
	protected void rebuildValues()
	{
		setValues(mState, mSource);
	}

	public void setValues(EntityDelta state, ContactsSource source)
	{
		mState = state;
		mSource = source;

		ValuesDelta values = state.getValues();
		String accountName = values.getAsString(RawContacts.ACCOUNT_NAME);

		CharSequence accountType = source.getDisplayLabel(mContext);

		// The account_phone string is used when the source has a null or empty label.
		if (TextUtils.isEmpty(accountType))
		{
			accountType = mContext.getString(R.string.account_phone);
		}

		// An empty account name leaves the previous text in place.
		if (!TextUtils.isEmpty(accountName))
		{
			mHeaderAccountName.setText(accountName);
		}
		
		mHeaderAccountType.setText(mContext.getString(R.string.account_type_format, accountType));
		mHeaderIcon.setImageDrawable(source.getDisplayIcon(mContext));
		// The expand button's click listener is attached only here, so clicks before the first
		// setValues do nothing.
		mExpand.setOnClickListener(this);

		// The Long is unboxed, so the state's values must contain _ID.
		mRawId = values.getAsLong(RawContacts._ID);

		mExpand.setImageResource(isExpanded() ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.header_icon)
		{
			if (mIconClickListener != null)
				mIconClickListener.onIconClick(this);
		}
		else if (v.getId() == R.id.expand_editor)
		{
			// The toggle reads the stored state, inverts it, saves it, and only then notifies the
			// listener with the new value.
			boolean expand = !isExpanded();
			setExpanded(expand);
			if (mExpandListener != null)
				mExpandListener.onExpand(this, expand);
		}
	}

	public void setExpandListener(OnExpandListener listener)
	{
		mExpandListener = listener;
	}

	public void setIconClickListener(OnIconClickListener listener)
	{
		mIconClickListener = listener;
	}

	public void setExpanded(boolean expand)
	{

		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean("expand_" + mRawId, expand);
		// commit writes the preference to storage right away on the calling thread; its success
		// result is not checked.
		ed.commit();

		mExpand.setImageResource(expand ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
	}

	public ContactsSource getSource()
	{
		return mSource;
	}

	public EntityDelta getState()
	{
		return mState;
	}

	public interface OnExpandListener
	{
		public void onExpand(HeaderView header, boolean expand);
	}

	public interface OnIconClickListener
	{
		public void onIconClick(HeaderView header);
	}

	public boolean isExpanded()
	{
		// Any raw contact with no stored entry counts as expanded, for example when "expand_42"
		// has never been written.
		return mPrefs.getBoolean("expand_" + mRawId, true);
	}
}
