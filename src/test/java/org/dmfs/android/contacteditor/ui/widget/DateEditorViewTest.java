/*
 * Tests DateEditorView inside a running editor. Each scenario writes the "date_format" and
 * "use_alternative_date_picker" preferences, inserts a raw contact with one event row, opens it
 * for editing and taps the date button. It then either drives the platform DatePickerDialog or the
 * AlternativeDateSlider, saves, and compares the stored data1 strings. The last test calls
 * StringToDate and DateToString directly on the view. openEventAndTapDate must run first in every
 * test, because save uses the activity it stores in mActivity.
 */
package org.dmfs.android.contacteditor.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.googlecode.android.widgets.DateSlider.AlternativeDateSlider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.dmfs.android.contacteditor.R;
import org.dmfs.android.contacteditor.ui.EditContactActivity;
import org.dmfs.android.contacteditor.ui.EditorTestBase;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * Dates of event rows: shown on a button, picked with the platform dialog or the alternative slider, and stored in data1 in the
 * "date_format" preference's form.
 */
public class DateEditorViewTest extends EditorTestBase
{
	/**
	 * Set by openEventAndTapDate and used by save afterwards.
	 */
	private EditContactActivity mActivity;


	private static SharedPreferences preferences()
	{
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}


	private static Date date(int year, int month, int day)
	{
		// Months are 1-based here and shifted to Calendar's 0-based months, so date(2001, 2, 3) is
		// 3 February 2001 at local midnight.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}


	/**
	 * Opens an existing contact with an event on the given date, and taps its date button.
	 */
	private DateEditorView openEventAndTapDate(String data1)
	{
		mActivity = start(new Intent(Intent.ACTION_EDIT, contactUri(insertRawContact(null, Event.CONTENT_ITEM_TYPE, data1))));
		// Finds the first event editor in the window's view tree.
		DateEditorView editor = (DateEditorView) GenericEditorViewTest.editorOf(mActivity.getWindow().getDecorView(), Event.CONTENT_ITEM_TYPE);
		editor.findViewById(R.id.date_field).performClick();
		// The tap shows a dialog; idling the main looper makes it the latest dialog before the
		// tests fetch it.
		ShadowLooper.idleMainLooper();
		return editor;
	}


	@Test
	public void datePickerStoresThePickedDate()
	{
		DateEditorView editor = openEventAndTapDate("2001-01-31");
		// The button uses the locale's medium date form, whatever form data1 is stored in.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date(2001, 1, 31)), text(editor.findViewById(R.id.date_field)));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is 0-based, so January 2001 reads as 0.
		assertEquals(Arrays.asList(2001, 0, 31), Arrays.asList(shadowOf(picker).getYear(), shadowOf(picker).getMonthOfYear(), shadowOf(picker).getDayOfMonth()));

		// a shorter month than the one shown before
		picker.updateDate(2004, 1, 6);
		// The positive button runs the date-set listener, which updates the button and the row's
		// data.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date(2004, 2, 6)), text(editor.findViewById(R.id.date_field)));
		save(mActivity, EditContactActivity.SAVE_MODE_DEFAULT);
		// With no "date_format" preference the value is written as year-month-day.
		assertEquals(Arrays.asList("2004-02-06"), savedValues(Event.CONTENT_ITEM_TYPE));
	}


	/**
	 * Walks the tree depth-first, adding a view before its children, so the results come in layout
	 * order.
	 */
	private static <T extends View> List<T> viewsOf(View view, Class<T> type, List<T> result)
	{
		if (type.isInstance(view))
		{
			result.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			viewsOf(((ViewGroup) view).getChildAt(i), type, result);
		}
		return result;
	}


	@Test
	public void alternativeSliderStoresItsDateAsMillis()
	{
		// With "long", data1 holds epoch milliseconds as a decimal string, both when read and when
		// saved.
		preferences().edit().putBoolean("use_alternative_date_picker", true).putString("date_format", "long").commit();
		openEventAndTapDate(Long.toString(date(2001, 2, 3).getTime()));

		AlternativeDateSlider slider = (AlternativeDateSlider) ShadowDialog.getLatestDialog();
		// AlternativeDateSlider adds its year, month and day pickers in that order, and DateSlider
		// adds OK before Cancel, so index 0 of each list is the year picker and the OK button.
		NumberPicker year = viewsOf(slider.getWindow().getDecorView(), NumberPicker.class, new ArrayList<NumberPicker>()).get(0);
		assertEquals(2001, year.getValue());
		year.setValue(2004);
		// NumberPicker.setValue does not notify its listener, so the test calls it. The listener
		// reads all three pickers and moves the slider's date to 3 February 2004, keeping the
		// month and day.
		shadowOf(year).getOnValueChangeListener().onValueChange(year, 2001, 2004);
		// the first button is OK
		viewsOf(slider.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();

		save(mActivity, EditContactActivity.SAVE_MODE_DEFAULT);
		// The saved value is the millisecond form of the new date; OK passed the slider's calendar
		// to the editor's listener.
		assertEquals(Arrays.asList(Long.toString(date(2004, 2, 3).getTime())), savedValues(Event.CONTENT_ITEM_TYPE));
	}


	@Test
	public void parsingFollowsThePreferenceThenTheFallbacks()
	{
		preferences().edit().putString("date_format", "dd.MM.yyyy").commit();
		// an empty date becomes today, written in the preferred form
		DateEditorView editor = openEventAndTapDate("");
		save(mActivity, EditContactActivity.SAVE_MODE_DEFAULT);
		// The date is saved as today in the preferred "dd.MM.yyyy" form.
		assertEquals(Arrays.asList(new SimpleDateFormat("dd.MM.yyyy").format(new Date())), savedValues(Event.CONTENT_ITEM_TYPE));

		// Parsing tries the preferred form first, then the ISO form, then a month-first form with
		// slashes ("02/03/2001" gives 3 February). A form without a year ("--02-03") falls back to
		// 1970.
		assertEquals(date(2001, 2, 3), editor.StringToDate("03.02.2001"));
		assertEquals("03.02.2001", editor.DateToString(date(2001, 2, 3)));
		assertEquals(date(2001, 2, 3), editor.StringToDate("2001-02-03"));
		assertEquals(date(2001, 2, 3), editor.StringToDate("02/03/2001"));
		assertEquals(date(1970, 2, 3), editor.StringToDate("--02-03"));
		// Text that no form accepts, and null, both give the current time; a minute's margin
		// covers the test's run time.
		for (String unparseable : new String[] { "soon", null })
		{
			assertTrue(Math.abs(editor.StringToDate(unparseable).getTime() - System.currentTimeMillis()) < 60000);
		}

		// The preference is read again on every call, so switching to "long" takes effect without
		// reopening the view.
		preferences().edit().putString("date_format", "long").commit();
		assertEquals(new Date(981158400000L), editor.StringToDate("981158400000"));
		assertEquals("981158400000", editor.DateToString(new Date(981158400000L)));
		// In "long" mode a non-numeric date still falls back to the ISO form.
		assertEquals(date(2001, 2, 3), editor.StringToDate("2001-02-03"));
	}
}
