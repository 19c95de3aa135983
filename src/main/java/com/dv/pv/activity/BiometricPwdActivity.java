/*
 * Asks for the vault password before the rest of the app opens. onCreate loads user info through
 * DatabaseManager; if it is not loaded yet, a worker thread loads it and UnlockHandler reacts to
 * message 3. An empty stored password unlocks at once; otherwise the password form is shown. The
 * OK button and the Enter key compare the typed text with the stored password, and a match calls
 * unlock. unlock reads the whyamilaunched extra to decide between opening the next screen and only
 * closing this one. Back presses broadcast a quit action.
 */
package com.dv.pv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;

import app.core.DatabaseManager;

public class BiometricPwdActivity extends com.dv.pv.AppActivity implements View.OnClickListener {

	Button okButton;
	Button hintButton;
	EditText passwordField;
	public DatabaseManager vault;
	UnlockHandler handler;
	Vibrator vibrator;
	String pendingText = "";
	boolean unlockChecked = false;

	/**
	 * From the whyamilaunched extra: 0, the default, opens the next screen on unlock, and any
	 * other value only closes this one.
	 */
	int launchReason = 0;

	private void openRecordsList() {
		Intent i = new Intent(this, RecordsListActivity.class);
		startActivity(i);
	}

	private void openTermsOfUse() {
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("fromlaunch", true);
		i.putExtra("tos", true);
		i.putExtra("title", getString(R.string.terms_of_use));
		i.putExtra("url", "file:///android_asset/tos_pvlite.html");
		startActivity(i);
	}

	private void bindViews() {

		okButton = (Button) findViewById(R.id.ok);
		hintButton = (Button) findViewById(R.id.hint);
		passwordField = (EditText) findViewById(R.id.password);

		okButton.setOnClickListener(this);
		hintButton.setOnClickListener(this);

		passwordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP handles each Enter press once; returning false lets the
				// field still process the key.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
					// Compared as typed, as the OK button does.
					String pwd = passwordField.getText().toString();
					if (pwd.equals(vault.userInfo.password)) {
						unlock();
					} else {
						// A wrong entry clears the field, puts the error on it and vibrates for 50
						// ms.
						passwordField.setText("");
						passwordField.setError(getString(R.string.incorrect_password));
						vibrator.vibrate(50);
					}
				}
				return false;
			}
		});
	}

	@Override
	public void unlock() {

		switch (launchReason) {
		case 0:
			// Check for TOS acceptance
			if (WebViewActivity.isTosAccepted(this)) {
				openRecordsList();
			} else {
				// User has not accepted the TOS: show the TOS page
				openTermsOfUse();
			}
			break;
		case 2:
			finish();
			break;
		}
		// This screen closes on every unlock, so pressing back from the opened screen does not
		// return to the password prompt.
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Fires once per back press, on its down action.
			Intent i = new Intent("com.dv.pv.QUIT");
			sendBroadcast(i);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View button) {
		switch (button.getId()) {
		case R.id.ok:
			String pwd1 = passwordField.getText().toString();
			if (pwd1.equals(vault.userInfo.password)) {
				unlock();
			} else {
				passwordField.setText("");
				passwordField.setError(getString(R.string.incorrect_password));
				vibrator.vibrate(50);
			}
			break;
		case R.id.hint:
			// The hint is shown as a long toast, with no password check first.
			Toast.makeText(this, vault.userInfo.hint, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Green_NoActionbar);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		handler = new UnlockHandler();
		// The handler holds the activity only through a weak reference, so a pending message does
		// not keep a destroyed screen in memory.
		handler.activityRef = new WeakReference<BiometricPwdActivity>(this);

		launchReason = getIntent().getIntExtra("whyamilaunched", 0);

		vault = new DatabaseManager(this);
		if (!unlockChecked) {
			// When user info is not loaded, the listener is registered and the load runs off the
			// main thread; the return skips setContentView and leaves the layout to UnlockHandler.
			if (!vault.userInfoLoaded) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						vault.addListener(handler);
						vault.loadUserInfo();
					}
				}).start();
				return;
			} else {
				String password = vault.userInfo.password;
				// A null or empty stored password means there is nothing to ask, so the screen
				// unlocks without showing the form.
				if (password == null || password.equals("")) {
					unlock();
					return;
				}
			}
		}
		setContentView(R.layout.enterpassword_new);
		bindViews();
		super.setupViews();
	}

	/**
	 * Created in onCreate, so it is bound to the main thread's looper, and handleMessage can set
	 * the content view even though the load ran on a worker thread.
	 */
	static class UnlockHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BiometricPwdActivity activity = activityRef.get();
			// 3: user info has been loaded
			if (msg.what == 3) {
				// Same rule as onCreate: an empty password unlocks without showing the form.
				if (TextUtils.isEmpty(activity.vault.userInfo.password)) {
					activity.unlock();
				} else {
					activity.setContentView(R.layout.enterpassword_new);
					activity.bindViews();
					activity.setupViews();
				}
			}
			super.handleMessage(msg);
		}

		WeakReference<BiometricPwdActivity> activityRef;
	}

	@Override
	protected void onDestroy() {
		// Removes the handler registered with the vault in onCreate, then flushes the vault before
		// the superclass teardown.
		vault.removeListener(handler);
		vault.flush();
		super.onDestroy();
	}
}
