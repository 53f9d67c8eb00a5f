/*
 * Edits a date stored in column "data1" of a contact data row. A Button date_field opens a picker
 * dialog, while any other date_field is treated as an EditText whose raw text is stored. Dates are
 * parsed and written with the pattern in preference "date_format", which defaults to yyyy-MM-dd or
 * is "long" for epoch milliseconds, and parsing falls back to a fixed list of patterns. Each
 * change is put into the entry and reported to the listener as onRequest(2). setValues depends on
 * onFinishInflate having found mDateField.
 */
package org.dmfs.android.contacteditor.ui.widget;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.model.ContactsSource;
import org.dmfs.android.contacteditor.model.EntityDelta;
import org.dmfs.android.contacteditor.model.EntityModifier;

public class DateEditorView extends GenericEditorView {
	protected View mDateField;
	protected Date mDate;
	protected String mDateValue;

	/**
	 * Set true when a picker opens and false in either date-set listener.
	 */
	protected boolean mPickerVisible = false;

	/**
	 * Used only to format the date shown on the button, never for the stored value.
	 */
	protected DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private SharedPreferences mPrefs;

	/**
	 * Tried in this order by StringToDate once the preferred pattern fails, and the first pattern
	 * that parses wins.
	 */
	private static final String[] formats = {
		DATE_FORMAT,
		"yyyyMMdd",
		"dd.MM.yyyy",
		"MM/dd/yyyy",
		"--MM-dd",
		"dd.MM.",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd HH:mmZ",
		"yyyy-MM-dd HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ"
	};

	public DateEditorView (Context context) {
		super(context);
		mDate = Calendar.getInstance().getTime();
		// The file name packageName + "_preferences" is the same one the default shared
		// preferences use.
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public DateEditorView (Context context, AttributeSet attrs) {
		super(context, attrs);
		mDate = Calendar.getInstance().getTime();
		mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	@Override
	protected void onFinishInflate () {
		super.onFinishInflate();

		mDateField = findViewById(R.id.date_field);
		mDateField.setOnClickListener(this);

	}

	@Override
	public void setValues (ContactsSource.DataKind kind, EntityDelta.ValuesDelta entry, EntityDelta state, boolean readOnly) {
		mKind = kind;
		mEntry = entry;
		mState = state;
		mReadOnly = readOnly;
		boolean enabled = !readOnly;

		// Hidden entries skip all label and field setup.
		if (!entry.isVisible()) {
			setVisibility(View.GONE);

		} else {
			setVisibility(VISIBLE);

			// Remove extra Date field labels
			boolean hasTypes = EntityModifier.hasEditTypes(kind);
			mLabel.setVisibility(hasTypes ? View.VISIBLE : View.GONE);

			mLabel.setEnabled(enabled);

			if (hasTypes) {
				mType = EntityModifier.getCurrentType(entry, kind);
				rebuildLabel();
			}

			mDateValue = entry.getAsString("data1");
			mDate = StringToDate(mDateValue);

			// An empty stored value parses to the current time, and that date is written back in
			// the configured format so the entry is never left empty.
			if (TextUtils.isEmpty(mDateValue)) {
				mEntry.put("data1", DateToString(mDate));
			}

			updateDisplay();

			// Only the text-field variant needs a watcher, since the Button variant is updated
			// through the picker listeners.
			if (!(mDateField instanceof Button)) {

				((EditText) mDateField).addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged (Editable s) {
						onFieldChanged(s.toString());
					}

					@Override
					public void beforeTextChanged (CharSequence s, int start, int count, int after) {
						// no action required
					}

					@Override
					public void onTextChanged (CharSequence s, int start, int before, int count) {
						// no action required
					}
				});
			}
		}
	}

	public void updateDisplay () {
		// The button shows mDate formatted for the locale, while the text field shows the stored
		// string unchanged.
		if (mDateField instanceof Button) {
			((Button) mDateField).setText(mDateFormat.format(mDate));
		} else {
			((TextView) mDateField).setText(mDateValue);
			((TextView) mDateField).setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
		}
	}

	public void onFieldChanged (String value) {
		// Typed text is stored as is, without parsing, and mDate is not updated.
		mEntry.put("data1", value);

		if (mListener != null) {
			mListener.onRequest(2);
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet (DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The Date setters take years since 1900, so 2021 becomes 121, and months are
			// zero-based like the picker's.
			mDate.setYear(year - 1900);
			mDate.setMonth(monthOfYear);
			mDate.setDate(dayOfMonth);

			updateDisplay();

			mEntry.put("data1", DateToString(mDate));

			if (mListener != null) {
				mListener.onRequest(2);
			}

			mPickerVisible = false;
		}
	};

	private DateSlider.OnDateSetListener mAlternativeDateSetListener = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet (DateSlider view, Calendar selectedDate) {
			// The selected date replaces mDate instead of mutating it.
			mDate = selectedDate.getTime();

			updateDisplay();

			mEntry.put("data1", DateToString(mDate));

			if (mListener != null) {
				mListener.onRequest(2);
			}

			mPickerVisible = false;

		}
	};

	@Override
	public void onClick (View v)

	{
		if (v.getId() == R.id.date_field) {
			if ((v instanceof Button)) {
				// The preference is read on each click, so a change takes effect the next time a
				// picker opens.
				boolean alternativeDatePicker = mPrefs.getBoolean("use_alternative_date_picker", false);

				if (!mReadOnly) {

					Calendar c = Calendar.getInstance();
					mPickerVisible = true;

					// If setTime fails, c keeps the current time from getInstance.
					try {
						c.setTime(mDate);
					} catch (Exception e) {
						// keep using current date
					}

					if (alternativeDatePicker) {
						AlternativeDateSlider picker = new AlternativeDateSlider(mContext, mAlternativeDateSetListener, c);
						picker.show();
					} else {
						DatePickerDialog picker = new DatePickerDialog(mContext, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DATE));
						picker.show();
					}
				}

			}

		} else {
			// Other clicks go to the superclass handler, and then whichever view has focus in the
			// hosting activity loses it.
			super.onClick(v);

			if ((mContext instanceof Activity) && (((Activity) mContext).getCurrentFocus() != null))
				((Activity) mContext).getCurrentFocus().clearFocus();
		}
	}

	/**
	 * One formatter is shared by all instances, and every use applies its pattern first, so a
	 * pattern left over from an earlier call never affects the result.
	 */
	private static final SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT);

	protected Date StringToDate (String dateString) {
		String dateFormat = mPrefs.getString("date_format", DATE_FORMAT);

		try {
			// "long" means the value is milliseconds since the epoch in decimal.
			if (dateFormat.equals("long")) {
				return new Date(Long.parseLong(dateString)); // could throw exception

			} else {
				sSimpleDateFormat.applyPattern(dateFormat);
				return sSimpleDateFormat.parse(dateString); // could throw exception
			}

		} catch (Exception e) {
			// Any failure of the preferred pattern, including a null string, leads here.
			for (String dFormat : formats) {
				sSimpleDateFormat.applyPattern(dFormat);

				try {
					return sSimpleDateFormat.parse(dateString); // could throw exception

				} catch (Exception e1) {
					// continue
				}
			}

			try {
				// Accepts plain millisecond numbers, including negative ones, because && binds
				// tighter than || and the leading "-" test applies only to the substring check.
				// For an empty or null string this throws, and the catch returns the current time.
				if (TextUtils.isDigitsOnly(dateString) || TextUtils.isDigitsOnly(dateString.substring(1)) && dateString.startsWith("-")) {
					return new Date(Long.parseLong(dateString));
				}

			} catch (Exception e1) {
				return Calendar.getInstance().getTime();
			}

		}
		// Reached when nothing parsed and the string is not a number, so the date falls back to
		// now.
		return Calendar.getInstance().getTime();
	}

	protected String DateToString (Date date) {
		String dateFormat = mPrefs.getString("date_format", DATE_FORMAT);

		if (dateFormat.equals("long")) {
			// Written as decimal milliseconds, the same form the "long" branch of StringToDate
			// reads.
			return Long.toString(date.getTime());

		} else {
			sSimpleDateFormat.applyPattern(dateFormat);
			return sSimpleDateFormat.format(date);
		}

	}

	@Override
	public void focus () {
		// Clears any other focus, then simulates a click on the field, which opens the picker when
		// the field is an editable Button.
		if ((mContext instanceof Activity) && (((Activity) mContext).getCurrentFocus() != null))
			((Activity) mContext).getCurrentFocus().clearFocus();

		onClick(mDateField);

	}

}
