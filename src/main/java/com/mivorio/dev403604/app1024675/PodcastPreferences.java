package com.mivorio.dev403604.app1024675;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar.
 */
public class PodcastPreferences extends AppCompatActivity
{

	//region PROPERTIES

	protected Toolbar toolbar;

	//endregion PROPERTIES

	//region STATIC METHODS


	/**
	 * @param context The current context.
	 * @return the currently set PlayMode.
	 */
	public static PlayMode getPlayMode(Context context)
	{
		// STREAM is used when there are no preferences or no stored value.
		PlayMode ret = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlayMode name.
			ret = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return ret;
	}

	//endregion STATIC METHODS

	//region LIFECYCLE

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace keeps a single fragment in the container even when the activity is recreated.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		//Set up the toolbar
		toolbar = findViewById(R.id.toolbar);
		// The layout may have no toolbar. The action bar calls below then act only on whatever bar
		// exists.
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		//create the home place on the toolbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);

			//Set title
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	//endregion LIFECYCLE

	//region PUBLIC METHODS

	/**
	 * This is needed to handle the home button on the action bar
	 * (when calling setSupportActionBar)
	 *
	 * @param item MenuItem
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The stop is reported only after the superclass has handled it.
		ActivityStateNotifier.onActivityStop(this);
	}

	//endregion PUBLIC METHODS
}
