/*
 * Obtains Dropbox access tokens and returns them to the caller as "ACCESS_KEY" and "ACCESS_SECRET"
 * result extras. On the first onResume no session exists yet, so one is built from the app keys
 * plus any stored keys, and the activity either returns the stored tokens at once or opens the
 * Dropbox login. When the user comes back from login, onResume runs again with the session already
 * set and either completes or cancels the flow.
 */
package com.dv.pv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

public class DropBoxAuthenticator extends Activity {

	/**
	 * Stays null until the first onResume; once set, it tells onResume that login has already been
	 * started.
	 */
	DropboxAPI<AndroidAuthSession> session;

	private void startAuthentication() {
		AndroidAuthSession auth_session = createSession();
		session = new DropboxAPI<AndroidAuthSession>(auth_session);

		// Start the Dropbox login flow unless stored tokens already link the session
		if (!auth_session.isLinked()) {
			session.getSession().startAuthentication(DropBoxAuthenticator.this);
		} else {
			AccessTokenPair tokens = auth_session.getAccessTokenPair();
			Intent intent = new Intent();
			intent.putExtra("ACCESS_KEY", tokens.key);
			intent.putExtra("ACCESS_SECRET", tokens.secret);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Both session constructors in createSession use this access type.
	 */
	public static final Session.AccessType appAccessType = Session.AccessType.APP_FOLDER;

	/**
	 * If getStoredKeys returns non-null, its first two entries become the access token pair, so
	 * isLinked can be true without a new login.
	 */
	private AndroidAuthSession createSession() {
		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY",
				"YOUR_APP_SECRET");
		String[] tokens = DropboxBackupActivity
				.getStoredKeys(this);

		AndroidAuthSession session;

		if (tokens != null) {
			AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
			session = new AndroidAuthSession(appKeys, appAccessType,
					accessToken);
		} else {
			session = new AndroidAuthSession(appKeys, appAccessType);
		}

		return session;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (session != null) {
			AndroidAuthSession dropBoxSession = session.getSession();

			// This is false when the user leaves login without authorizing, which leads to the
			// cancelled branch.
			if (dropBoxSession.authenticationSuccessful()) {
				try {
					// This must run before getAccessTokenPair so the session holds the new tokens;
					// any IllegalStateException is reported as a cancelled result.
					dropBoxSession.finishAuthentication();
					TokenPair tokens = dropBoxSession.getAccessTokenPair();

					Intent intent = new Intent();
					intent.putExtra("ACCESS_KEY", tokens.key);
					intent.putExtra("ACCESS_SECRET", tokens.secret);
					setResult(RESULT_OK, intent);
					finish();
				} catch (IllegalStateException e) {
					setResult(RESULT_CANCELED);
					finish();
					Toast.makeText(
							this,
							"Couldn't authenticate with Dropbox:"
									+ e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			// The session is built here on the first resume rather than in onCreate.
			startAuthentication();
		}
	}
}
