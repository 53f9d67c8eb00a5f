package org.dmfs.android.contacteditor.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.dmfs.android.contacteditor.ContactsUtils;
import org.dmfs.android.contacteditor.FeatureManager;
import org.dmfs.android.contacteditor.IFeaturedApplication;
import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource.DataKind;
import org.dmfs.android.contacteditor.model.ContactsSource.EditField;
import org.dmfs.android.contacteditor.model.ContactsSource.EditType;
import org.dmfs.android.contacteditor.model.Editor;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityDelta.ValuesDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;

/**
 * Generic {@link Editor} implementation.
 * 
 */
public class GenericEditorView extends RelativeLayout implements Editor, View.OnClickListener
{
	protected static final int RES_LABEL_ITEM = android.R.layout.simple_list_item_1;
	protected static final int RES_FIELD = R.layout.item_editor_field;

	/**
	 * Inflater used to build fields.
	 */
	protected LayoutInflater mInflater;

	/**
	 * Button to display the current type/label.
	 */
	protected Button mLabel;

	/**
	 * Registered {@link EditorListener}.
	 */
	protected EditorListener mListener;

	/**
	 * Delete button.
	 */
	protected ImageButton mDelete;
	/**
	 * Set by the first delete click while feature 203 is active. Any later delete click then
	 * deletes at once, and nothing resets the flag.
	 */
	private boolean mDeleteArmed = false;

	/**
	 * ViewGroup to contain all fields.
	 */
	protected ViewGroup mFields;

	/**
	 * Button to show/hide additional fields.
	 */
	protected View mMore;

	/**
	 * Specifies if the form content should be collapsed or not.
	 */
	protected boolean mHideOptional = true;

	/**
	 * Show or hide the delete button.
	 * 
	 * @param deletable
	 *            whether the delete button is visible
	 */
	public void setDeletable(boolean deletable)
	{
		// INVISIBLE keeps the button's space in the layout, so the label and fields don't shift
		// when it is toggled.
		mDelete.setVisibility(deletable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The {@link DataKind} that this view represents.
	 */
	protected DataKind mKind;

	/**
	 * The current {@link EditType} for {@link #mEntry}.
	 */
	protected EditType mType;

	/**
	 * Holds a type picked from the list that needs a custom label. mType only takes it once the
	 * custom dialog is confirmed with non-blank text, so cancelling leaves the current type as it
	 * was.
	 */
	private EditType mPendingType;

	/**
	 * {@link ValuesDelta} child that this editor represents.
	 */
	protected ValuesDelta mEntry;

	/**
	 * Flag indicating if this editor should be read-only.
	 */
	protected boolean mReadOnly;

	/**
	 * Current {@link EntityDelta} state that this editor is modifying.
	 */
	protected EntityDelta mState;

	protected Context mContext;

	protected FeatureManager mFeatureManager;

	public GenericEditorView(Context context)
	{
		super(context);

		mContext = context;
		// The application context must implement IFeaturedApplication, or this cast throws
		// ClassCastException.
		mFeatureManager = ((IFeaturedApplication) mContext.getApplicationContext()).getFeatureManager();
	}

	public GenericEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		mFeatureManager = ((IFeaturedApplication) mContext.getApplicationContext()).getFeatureManager();
	}

	/**
	 * The layout must provide edit_label, edit_fields, edit_delete and edit_more. A missing one
	 * makes the listener calls below throw NullPointerException.
	 */
	@Override
	protected void onFinishInflate()
	{
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mLabel = (Button) findViewById(R.id.edit_label);
		mLabel.setOnClickListener(this);

		mFields = (ViewGroup) findViewById(R.id.edit_fields);

		mDelete = (ImageButton) findViewById(R.id.edit_delete);
		mDelete.setOnClickListener(this);

		mMore = findViewById(R.id.edit_more);
		mMore.setOnClickListener(this);
	}

	@Override
	public void setEditorListener(EditorListener listener)
	{
		mListener = listener;
	}

	/**
	 * Enables or disables all widgets in the editor.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		mLabel.setEnabled(enabled);
		// The delete button is left as it is.
		int count = mFields.getChildCount();
		for (int pos = 0; pos < count; pos++)
		{
			View v = mFields.getChildAt(pos);
			v.setEnabled(enabled);
		}
		mMore.setEnabled(enabled);
	}

	/**
	 * Updates the label button with the text that best describes the current {@link EditType}.
	 */
	protected void rebuildLabel()
	{
		if (mType == null)
		{
			// Unspecified type
			mLabel.setText(R.string.unknown);
		}
		else if (mType.customColumn != null)
		{
			// Use custom label when available
			String customText = mEntry.getAsString(mType.customColumn);
			if (customText != null)
			{
				mLabel.setText(customText);
				return;
			}
			// Otherwise fall through to normal label
			mLabel.setText(mType.labelRes);
		}
		else
		{
			// Normal label specified by type
			mLabel.setText(mType.labelRes);
		}
	}

	/**
	 * Handle a field change by storing the new value and notifying the listener.
	 */
	public void onFieldChanged(String column, String value)
	{
		// This runs from afterTextChanged, so the entry is updated and the listener notified on
		// every edit, not only when editing ends.
		mEntry.put(column, value);
		if (mListener != null)
			mListener.onRequest(2);
	}

	/**
	 * Rebuild all values to the in-memory models.
	 */
	protected void rebuildValues()
	{
		// Inflates all fields again, so existing field views, their focus and their watchers are
		// replaced.
		setValues(mKind, mEntry, mState, mReadOnly);
	}

	@Override
	public void setValues(DataKind kind, ValuesDelta entry, EntityDelta state, boolean readOnly)
	{
		mKind = kind;
		mEntry = entry;
		mState = state;
		mReadOnly = readOnly;

		// Package name plus "_preferences", private mode, is the file the default
		// SharedPreferences uses. It is read on every call, so a changed setting applies at the next rebuild.
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		boolean disablePhoneAutoFormat = prefs.getBoolean("disable_phone_number_auto_format", false);

		boolean enabled = !readOnly;
		// For an invisible entry the whole editor is hidden and its fields are not rebuilt.
		if (entry.isVisible())
		{
			// Show this editor and enable any fields
			setVisibility(View.VISIBLE);

			boolean hasTypes = EntityModifier.hasEditTypes(kind);
			mLabel.setVisibility(hasTypes ? View.VISIBLE : View.GONE);
			mLabel.setEnabled(enabled);
			if (hasTypes)
			{
				mType = EntityModifier.getCurrentType(entry, kind);
				rebuildLabel();
			}

			// Build out set of fields
			mFields.removeAllViews();

			boolean hidePossible = false;
			for (EditField field : kind.fieldList)
			{
				EditText fieldView = (EditText) mInflater.inflate(RES_FIELD, mFields, false);
				if (field.titleRes > 0)
				{
					// Use field title for hint when available
					fieldView.setHint(field.titleRes);
				}
				
				// Apply any requested input-specific flags
				int inputType = field.inputType;
				fieldView.setInputType(inputType);

				// Only an exact TYPE_CLASS_PHONE match gets auto-formatting. A phone type with
				// extra flags or variations does not.
				if ((inputType == InputType.TYPE_CLASS_PHONE) && !disablePhoneAutoFormat)
				{
					fieldView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				}
				
				
				fieldView.setMinLines(field.minLines);

				final String column = field.column;
				String value = entry.getAsString(column);
				
				// The value is set before the change watcher is attached. Loading it, including
				// any reformatting by the phone watcher, is therefore not written back to the
				// entry.
				fieldView.setText(value);
				fieldView.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
						onFieldChanged(column, s.toString());
					}
				});

				// Only optional fields with no visible characters can be hidden. A filled optional
				// field always stays visible.
				boolean couldHide = (!ContactsUtils.isGraphic(value) && field.optional);
				boolean willHide = (mHideOptional && couldHide);

				fieldView.setVisibility(willHide ? View.GONE : View.VISIBLE);
				fieldView.setEnabled(enabled);

				// Remember if any optional empty field can be hidden
				if (!hidePossible && couldHide)
				{
					hidePossible = true;
				}

				mFields.addView(fieldView);
			}

			// The More button appears only when at least one field could be hidden.
			mMore.setVisibility(hidePossible ? View.VISIBLE : View.GONE);
			mMore.setEnabled(enabled);

		}
		else
		{
			// Hide this editor from user
			setVisibility(View.GONE);
		}
	}

	/**
	 * The entry changes only on OK with text that still has visible characters after trimming.
	 * Blank input leaves mType and mPendingType untouched.
	 */
	private Dialog createCustomDialog()
	{
		final EditText customType = new EditText(mContext);
		customType.setInputType(INPUT_TYPE_CUSTOM);
		customType.requestFocus();

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.customLabelPickerTitle);
		builder.setView(customType);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String customText = customType.getText().toString().trim();
				if (ContactsUtils.isGraphic(customText))
				{
					mType = mPendingType;
					mPendingType = null;

					mEntry.put(mKind.typeColumn, mType.rawValue);
					mEntry.put(mType.customColumn, customText);
					rebuildLabel();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	/**
	 * Prepare dialog for picking a new {@link EditType} or entering a
	 * {@link EditType#customColumn}.
	 */
	public Dialog createLabelDialog()
	{
		LayoutInflater dialogInflater = mInflater;
		// Below API 11 the list items are inflated with a light theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			Context dialogContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Light);
			dialogInflater = mInflater.cloneInContext(dialogContext);
		}

		// Build list of valid types, including the current value
		final List<EditType> validTypes = EntityModifier.getValidTypes(mState, mKind, mType);

		final LayoutInflater inflater = dialogInflater;
		ListAdapter typeAdapter = new ArrayAdapter<EditType>(mContext, RES_LABEL_ITEM, validTypes)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses convertView. The cast below relies on simple_list_item_1 having a
				// TextView as its root.
				View view = (convertView == null) ? inflater.inflate(RES_LABEL_ITEM, parent, false) : convertView;

				EditType type = getItem(position);
				TextView textView = (TextView) view;
				textView.setText(type.labelRes);
				return textView;
			}
		};

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The list dialog is closed before any custom-label dialog opens, so only one is
				// on screen.
				dialog.dismiss();
				EditType selectedType = validTypes.get(which);
				if (selectedType.customColumn != null)
				{
					// Creating a dialog so wait for user-entered label
					mPendingType = selectedType;
					createCustomDialog().show();
				}
				else
				{
					// Stuff type and label into delta
					mType = selectedType;
					mEntry.put(mKind.typeColumn, mType.rawValue);
					rebuildLabel();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.selectLabel);
		// The current type is pre-checked; -1 checks nothing if it is not in the list.
		builder.setSingleChoiceItems(typeAdapter, validTypes.indexOf(mType), clickListener);
		return builder.create();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v)
	{
		if (v.getId() == R.id.edit_label)
		{
			// When there is just one valid type, bring up custom label
			final List<EditType> validTypes = EntityModifier.getValidTypes(mState, mKind, mType);
			// With a single valid type that takes a custom label, the list is skipped and text
			// entry opens directly.
			if (validTypes.size() == 1)
			{
				EditType selectedType = validTypes.get(0);
				if (selectedType.customColumn != null)
				{
					// Creating a dialog so wait for user-entered label
					mPendingType = selectedType;
					createCustomDialog().show();
				}
				else
				{
					// even if we can't switch types, still show the type to the
					// user
					createLabelDialog().show();
				}
			}
			else
			{
				// If more than one type, let the dialog handle choosing or
				// creating labels
				createLabelDialog().show();
			}
		}
		else if (v.getId() == R.id.edit_delete)
		{
			// delete right away, unless feature 203 requires a confirming second click
			if (mDeleteArmed || !mFeatureManager.hasFeature(203))
			{
				// The entry is marked deleted before the listener is told, so onDeleted already
				// sees it as deleted.
				mEntry.markDeleted();

				ViewGroup parent = (ViewGroup) getParent();
				if (parent != null)
				{
					parent.removeView(this);
				}

				if (mListener != null)
				{
					mListener.onDeleted(this);
				}

				// The focused view may belong to this editor, which has just been removed.
				if (mContext instanceof Activity)
				{
					View focus = ((Activity) mContext).getCurrentFocus();
					if (focus != null)
					{
						focus.clearFocus();
					}
				}
			}
			else
			{
				// With feature 203 the first click only swaps the icon. A second click performs
				// the delete.
				mDeleteArmed = true;
				mDelete.setImageResource(R.drawable.ic_btn_delete);
				mDelete.setBackgroundDrawable(null);

			}
		}
		else if (v.getId() == R.id.edit_more)
		{
			// Must flip before rebuilding, because rebuildValues reads mHideOptional to decide
			// field visibility.
			mHideOptional = !mHideOptional;

			rebuildValues();

			if (!mHideOptional && mContext instanceof Activity)
			{
				View focus = ((Activity) mContext).getCurrentFocus();
				if (focus != null)
				{
					focus.clearFocus();
				}
			}

		}
	}

	/**
	 * Returns -1 when there is no entry or it has no _id yet, for example a row not yet inserted.
	 * Every successful lookup is logged at verbose level.
	 */
	public long getRowId()
	{
		if (mEntry != null)
		{
			Long rowid = mEntry.getAsLong(RawContacts._ID);
			if (rowid != null)
			{
				Log.v("org.dmfs.android.contacts.ui.widget.GenericEditorView", "rowid: " + rowid + " data: " + mEntry.getAsString(Data.DATA1));
				return rowid.longValue();
			}
		}
		return -1;
	}

	public void focus()
	{
		// Requires edit_fields to be a LinearLayout. The first child gets focus even if it is
		// hidden.
		LinearLayout fields = (LinearLayout) findViewById(R.id.edit_fields);
		if (fields != null)
		{
			View child = fields.getChildAt(0);

			if (child != null)
			{
				child.requestFocus();
			}
		}
	}

	/**
	 * Custom labels are plain text with each word capitalised.
	 */
	protected static final int INPUT_TYPE_CUSTOM = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
}
