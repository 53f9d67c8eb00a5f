/*
 * Stand-in for AlternativeDateSlider of the outside date slider library
 * (com.googlecode.android.widgets.DateSlider). A DateSlider whose controls are three pickers: year, month and day.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Builds year, month and day pickers; the year range is 1900 to 2100, widened to include the
 * initial year. Any change passes all three values to setDate, which clamps the day to the month.
 * The day picker's maximum and value are then refit from the stored date.
 */
public class AlternativeDateSlider extends DateSlider
{
	private NumberPicker mYear;
	private NumberPicker mMonth;
	private NumberPicker mDay;


	public AlternativeDateSlider(Context context, OnDateSetListener listener, Calendar initialTime)
	{
		super(context, listener, initialTime);
	}


	@Override
	protected View onCreateSliders(Context context)
	{
		int year = mTime.get(Calendar.YEAR);

		mYear = new NumberPicker(context);
		mYear.setMinValue(Math.min(1900, year));
		mYear.setMaxValue(Math.max(2100, year));
		mYear.setValue(year);
		mYear.setWrapSelectorWheel(false);

		mMonth = new NumberPicker(context);
		mMonth.setMinValue(Calendar.JANUARY);
		mMonth.setMaxValue(Calendar.DECEMBER);
		String[] months = new String[12];
		System.arraycopy(new DateFormatSymbols().getShortMonths(), 0, months, 0, 12);
		mMonth.setDisplayedValues(months);
		mMonth.setValue(mTime.get(Calendar.MONTH));

		mDay = new NumberPicker(context);
		mDay.setMinValue(1);
		updateDayRange();

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				setDate(mYear.getValue(), mMonth.getValue(), mDay.getValue());
				updateDayRange();
			}
		};
		mYear.setOnValueChangedListener(listener);
		mMonth.setOnValueChangedListener(listener);
		mDay.setOnValueChangedListener(listener);

		LinearLayout row = new LinearLayout(context);
		row.addView(mYear, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(mMonth, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(mDay, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}


	/**
	 * Fits the day picker to the length of the chosen month.
	 */
	private void updateDayRange()
	{
		mDay.setMaxValue(mTime.getActualMaximum(Calendar.DAY_OF_MONTH));
		mDay.setValue(mTime.get(Calendar.DAY_OF_MONTH));
	}
}
