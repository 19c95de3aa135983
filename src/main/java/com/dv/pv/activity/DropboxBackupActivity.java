package com.dv.pv.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Its only member reads the Dropbox keys for DropBoxAuthenticator; the rest of its behaviour
 * comes from TimeoutActivity.
 */
public class DropboxBackupActivity extends TimeoutActivity {

	/** The stored key and secret that DropBoxAuthenticator hands back, or null when none is stored. */
	public static String[] getStoredKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("db_preferences", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
		if (key == null || secret == null)
			return null;
		return new String[] { key, secret };
	}
}
