/*
 * Stand-in for DateSlider of the outside date slider library (com.googlecode.android.widgets.DateSlider). A dialog
 * that holds the chosen date, shows it as a title, and reports it to its listener on OK. Subclasses supply the
 * controls that change the date.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;

public abstract class DateSlider extends Dialog
{
	/**
	 * Receives the chosen date when the user confirms the dialog.
	 */
	public interface OnDateSetListener
	{
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final Calendar mTime;

	private final OnDateSetListener mListener;

	private TextView mTitle;


	protected DateSlider(Context context, OnDateSetListener listener, Calendar initialTime)
	{
		super(context);
		mListener = listener;
		// A copy, so Cancel leaves the caller's calendar as it was.
		mTime = (Calendar) initialTime.clone();
	}


	/**
	 * Returns the controls that change the date; they call {@link #setDate(int, int, int)}.
	 */
	protected abstract View onCreateSliders(Context context);


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context context = getContext();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		mTitle = new TextView(context);
		mTitle.setGravity(Gravity.CENTER);
		mTitle.setTextSize(20);
		mTitle.setPadding(16, 16, 16, 16);
		root.addView(mTitle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		root.addView(onCreateSliders(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout buttons = new LinearLayout(context);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onDateSet(DateSlider.this, mTime);
				}
				dismiss();
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancel();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setContentView(root);
		updateTitle();
	}


	/**
	 * Sets the date; a day beyond the month's last day becomes the last day (Jan 31 to February gives Feb 28/29).
	 */
	protected void setDate(int year, int month, int day)
	{
		mTime.set(Calendar.DAY_OF_MONTH, 1);
		mTime.set(Calendar.YEAR, year);
		mTime.set(Calendar.MONTH, month);
		mTime.set(Calendar.DAY_OF_MONTH, Math.min(day, mTime.getActualMaximum(Calendar.DAY_OF_MONTH)));
		updateTitle();
	}


	private void updateTitle()
	{
		if (mTitle != null)
		{
			mTitle.setText(DateFormat.getDateInstance(DateFormat.FULL).format(mTime.getTime()));
		}
	}
}
