package com.mivorio.dev403604.app1024675;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference screen that keeps list summaries showing the chosen entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{

	//region PROPERTIES

	private ListPreference playModePreference;

	//endregion PROPERTIES

	//region PUBLIC METHODS

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
{
	// Both XML files go into one screen. The play mode lookup must follow them, or it finds
	// nothing.
	addPreferencesFromResource(R.xml.podcast_prefs);
    addPreferencesFromResource(R.xml.one_signal_preferences);
	playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
}

	/**
	 * Pause Handler
	 */
	@Override
	public void onPause()
	{
		// The listener is removed here and added again in onResume, so it only runs while the
		// screen is active.
		super.onPause();

		//release the SharedPreferences.OnSharedPreferenceChangeListener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Resume Handler
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		//update the summary for the ListPreference set to its value
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

		//subscribe to this
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		//key will be the same as the android:key attribute in the xml

		Preference pref = findPreference(key);

		// Only list preferences get a new summary. Other keys, and keys not on this screen, are
		// ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			// Set summary to be the user-description for the selected value
			pref.setSummary(listPref.getEntry());
		}
	}

	//endregion PUBLIC METHODS
}
