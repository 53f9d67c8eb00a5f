package org.dmfs.android.contacteditor.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.dmfs.android.contacteditor.R;

/**
 * Shows the preferences
 */
public class PreferencesActivity extends PreferenceActivity
{

	@SuppressWarnings("unused")
	private static final String TAG = "org.dmfs.android.contacteditorpp.ui.PreferencesActivity";

	private ListPreference mDateFormatPref;

	private ListPreference mExpandMoreSectionPref;

	private ListPreference mBackButtonPref;

	private ListPreference mPhotoSizePref;

	private Preference mClearDefaultAccountPref;

	private SharedPreferences mPreferences;

	/**
	 * Runs before the new value is stored, so the summary is taken from newValue; it must be one
	 * of the entry values, or findIndexOfValue returns -1 and the array access throws. Returning
	 * true lets the change be saved.
	 */
	private final Preference.OnPreferenceChangeListener mSummaryUpdater = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			if (preference instanceof ListPreference)
			{
				ListPreference pref = (ListPreference) preference;
				pref.setSummary(pref.getEntries()[pref.findIndexOfValue((String) newValue)]);
			}
			return true;
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get the shared preferences
		mPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

		// add preferences
		addPreferencesFromResource(R.xml.preferences);

		mDateFormatPref = (ListPreference) findPreference("date_format");
		// register preference listener
		mDateFormatPref.setOnPreferenceChangeListener(mSummaryUpdater);

		// on Samsung devices the date format is fixed and can't be changed
		if ("samsung".equalsIgnoreCase(Build.MANUFACTURER))
		{
			// setValue also stores the value, and the summary set below shows it.
			mDateFormatPref.setEnabled(false);
			// set format to ISO 8601
			mDateFormatPref.setValue("yyyy-MM-dd");
		}

		// update summary
		mDateFormatPref.setSummary(mDateFormatPref.getEntry());

		mExpandMoreSectionPref = (ListPreference) findPreference("expand_more_section");
		// register preference listener
		mExpandMoreSectionPref.setOnPreferenceChangeListener(mSummaryUpdater);
		// update summary
		mExpandMoreSectionPref.setSummary(mExpandMoreSectionPref.getEntry());

		mBackButtonPref = (ListPreference) findPreference("back_button_action");
		// register preference listener
		mBackButtonPref.setOnPreferenceChangeListener(mSummaryUpdater);
		// update summary
		mBackButtonPref.setSummary(mBackButtonPref.getEntry());

		mPhotoSizePref = (ListPreference) findPreference("photo_size");
		// register preference listener
		mPhotoSizePref.setOnPreferenceChangeListener(mSummaryUpdater);
		// update summary
		mPhotoSizePref.setSummary(mPhotoSizePref.getEntry());

		// "clear default account button"
		mClearDefaultAccountPref = findPreference("clear_default_account");
		// enable button if default account is set
		mClearDefaultAccountPref.setEnabled(mPreferences.getBoolean("default_account_set", false));

		// set action for "clear default account button"
		mClearDefaultAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("default_account_set", false);
				editor.commit();
				// Disabled because only the flag is cleared and nothing is left to clear; the
				// stored name and type stay.
				preference.setEnabled(false);
				return true; // click handled
			}

		});
	}
}
