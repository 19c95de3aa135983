package com.dv.pv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dropbox.a.d.b_2;
import com.dropbox.a.d.c;
import com.dropbox.a.d.d;
import com.dropbox.a.d.e;

public class DropBoxAuthenticator extends Activity {

	com.dropbox.a.a_2<com.dropbox.a.a.a_2> session;

	private void startAuthentication() {
		com.dropbox.a.a.a_2 auth_session = createSession();
		session = new com.dropbox.a.a_2<com.dropbox.a.a.a_2>(auth_session);

		// Start the Dropbox login flow unless stored tokens already link the session
		if (!auth_session.h()) {
			session.a().a(DropBoxAuthenticator.this);
		} else {
			b_2 tokens = auth_session.e();
			Intent intent = new Intent();
			// The caller reads both keys from these extras by name, so they must match the names
			// used in onResume.
			intent.putExtra("ACCESS_KEY", tokens.a);
			intent.putExtra("ACCESS_SECRET", tokens.b);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public static final d.a_2 appAccessType = d.a_2.APP_FOLDER;

	private com.dropbox.a.a.a_2 createSession() {
		c appKeys = new c("YOUR_APP_KEY",
				"YOUR_APP_SECRET");
		String[] tokens = DropboxBackupActivity
				.getStoredKeys(this);

		com.dropbox.a.a.a_2 session;

		// A null result means no keys are stored, so the session is built without a token.
		if (tokens != null) {
			b_2 accessToken = new b_2(tokens[0], tokens[1]);
			session = new com.dropbox.a.a.a_2(appKeys, appAccessType,
					accessToken);
		} else {
			session = new com.dropbox.a.a.a_2(appKeys, appAccessType);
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

		// onResume runs on first start and again on return from the login screen. A null session
		// marks the first pass, so authentication starts only once and the later pass reads the
		// outcome.
		if (session != null) {
			com.dropbox.a.a.a_2 dropBoxSession = session.a();

			if (dropBoxSession.a()) {
				try {
					dropBoxSession.b();
					e tokens = dropBoxSession.e();

					Intent intent = new Intent();
					intent.putExtra("ACCESS_KEY", tokens.a);
					intent.putExtra("ACCESS_SECRET", tokens.b);
					setResult(RESULT_OK, intent);
					finish();
				} catch (IllegalStateException e) {
					// Any failure here returns RESULT_CANCELED with no extras.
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
			startAuthentication();
		}
	}
}
