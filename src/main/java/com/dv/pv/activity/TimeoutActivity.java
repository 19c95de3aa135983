/*
 * Base activity that locks or closes the app after a period without touches, and reacts to
 * app-wide quit and theme-change broadcasts. Each touch dispatched to this activity or a subclass
 * restarts one Timer held in a static field, so only the last armed countdown is live across
 * screens. When it fires it either broadcasts the quit action or, if a password exists and the
 * behaviour setting isn't 2, opens BiometricPwdActivity. The receiver registered in onCreate and
 * unregistered in onDestroy finishes the activity on quit and restyles the action bar on theme
 * change. Timeout settings are ints in the private "db_preferences" file; the theme index comes
 * from the default preferences.
 */
package com.dv.pv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.gs.saveitplus.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutActivity extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Static, so every instance shares the last loaded duration, in minutes.
	 */
	static int timeoutDuration;
	static int timeoutBehaviour;
	/**
	 * Shared by all instances: a reset from any screen cancels the countdown armed by another.
	 */
	static Timer timeoutTimer;
	TimerTask timeoutTask;
	ViewGroup rootView;
	Random random = new Random();

	protected int getDbPreference(String key, int defaultValue) {
		return getSharedPreferences("db_preferences", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public void loadTimeoutSettings () {
		// Defaults are 5 minutes and behaviour 2, which makes the timeout quit instead of asking
		// for the password.
		timeoutDuration = getDbPreference("timeout_duration", 5);
		timeoutBehaviour = getDbPreference("timeout_behaviour", 2);
	}

	protected void setDbPreference(String key, int value) {
		SharedPreferences.Editor ed = getSharedPreferences("db_preferences", Context.MODE_PRIVATE).edit();
		ed.putInt(key, value);
		// commit writes synchronously, so the value is stored before this returns.
		ed.commit();
	}


	void applyTheme() {
		int requestedTheme 	= PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0);
		// The stored index goes straight into ThemeSelector.themeIds, so it must be within that
		// array's range.
		setTheme(ThemeSelector.themeIds[requestedTheme]);
	}


	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On quit the timer is cancelled first so no timeout task fires after the database
			// flush and finish.
			if (intent.getAction().equals("com.dv.pv.QUIT")) {
				if (timeoutTimer != null)
					timeoutTimer.cancel();
				// flush database
				if (RecordsListActivity.database != null)
					RecordsListActivity.database.flush();
				finish();
			}
			else
				if (intent.getAction().equals("com.dv.pv.databook.THEME_CHANGE")) {

					int requestedTheme = PreferenceManager.getDefaultSharedPreferences(TimeoutActivity.this).
							getInt("theme", 0);
					// The action bar background is rebuilt from the bitmap matching the new theme
					// index.
					BitmapDrawable actionbar_bg = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(), ThemeSelector.actionBarBackgrounds[requestedTheme]));

					androidx.appcompat.app.ActionBar actionBar = TimeoutActivity.this.getSupportActionBar();
					actionBar.setBackgroundDrawable(actionbar_bg);
					actionBar.setBackgroundDrawable(actionbar_bg);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setIcon(R.drawable.ic_launcher);
					actionBar.setTitle(actionBar.getTitle());
					setTheme(ThemeSelector.themeIds[requestedTheme]);
				}
		}
	};


	protected void resetTimeout() {

		// The password screen never arms a timeout, so the timer can't relaunch the screen that is
		// already showing.
		if (this instanceof BiometricPwdActivity)
			return;

		// Read again on each reset so a changed duration applies from the next touch.
		timeoutDuration = getDbPreference("timeout_duration", 5);
		if (timeoutTimer != null)
			timeoutTimer.cancel();

		// A cancelled Timer cannot schedule again, so each reset needs a new one.
		timeoutTimer = new Timer("timouttimer");
		timeoutTask = new TimerTask() {
			@Override
			public void run() {

				// Read when the task fires, not when it is armed, so the current setting decides.
				timeoutBehaviour = getDbPreference("timeout_behaviour", 2);

				if (timeoutBehaviour == 2) {
					sendBroadcast(new Intent("com.dv.pv.QUIT"));

				} else {

					// if there is no password set, we can't do this
					String oldpass = RecordsListActivity.database.userInfo.password;
					// With no password there is nothing to unlock with, so the timeout quits
					// instead.
					if (oldpass == null || oldpass.equals(""))
						sendBroadcast(new Intent("com.dv.pv.QUIT"));
					else {
						// return to password screen
						Intent intent = new Intent(TimeoutActivity.this, BiometricPwdActivity.class);
						intent.putExtra("whyamilaunched", 2);
						startActivity(intent);    	
					}
				}

			}
		};
		// Minutes become milliseconds: the default 5 gives 5 * 60 * 1000 = 300000. The task runs
		// on the timer's own thread.
		timeoutTimer.schedule(timeoutTask, timeoutDuration * 60 * 1000);
	}



	public void cancelTimeout () {
		if (timeoutTimer != null)
			timeoutTimer.cancel();
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reset runs before the event is handled, so any touch counts as activity.
		resetTimeout();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so the window is created with it.
		applyTheme();

		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter("com.dv.pv.QUIT");
		filter.addAction("com.dv.pv.databook.THEME_CHANGE");
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}


}
