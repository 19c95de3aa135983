/*
 * Guards entry to the app with a password. onCreate either checks the DatabaseManager's
 * already-loaded user info, or loads it on a background thread and waits for message 3 on
 * WeakActivityHandler. If no password is stored, it unlocks at once. Otherwise it shows the
 * password layout, where the OK button and the Enter key both compare the typed text with
 * userInfo.password. A match calls onUnlocked, which routes by the launch reason and then finishes
 * this screen. Back sends a quit broadcast.
 */
package com.dv.pv.activity;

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

public class GenericPwdActivity extends TimeoutActivity implements View.OnClickListener {

	/**
	 * Read from the "whyamilaunched" extra, default 0. 0 leads to the records list or the terms, 2
	 * only finishes, and any other value just finishes.
	 */
	int launchReason = 0;
	
	Button okButton, hintButton;
	EditText passwordField;
	String defaultText = "";

	boolean verified = false;
	
	public DatabaseManager passwordManager;
	
	private void openRecordsList() {
		startActivity(new Intent(GenericPwdActivity.this, RecordsListActivity.class));
	}

	private void openTerms(){
		Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("fromlaunch", true);
		i.putExtra("tos", true);
		i.putExtra("title", getString(R.string.terms_of_use));
		i.putExtra("url", "file:///android_asset/tos_pvlite.html");
		startActivity(i);
	}

	private void bindViews(){
		okButton = findViewById(R.id.ok);
		hintButton = findViewById(R.id.hint);
		passwordField = findViewById(R.id.password);
		okButton.setOnClickListener(this);
		hintButton.setOnClickListener(this);
		
		View messageView = findViewById(R.id.message);
		messageView.setVisibility(View.GONE);

		// Enter key confirms the typed password
		passwordField.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting on ACTION_UP only keeps one Enter press from being checked twice, once
				// for down and once for up.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
					if (passwordField.getText().toString().equals(passwordManager.userInfo.password)){
						onUnlocked();
					} else{
						passwordField.setText("");
						passwordField.setError(getString(R.string.incorrect_password));
						vibrator.vibrate(50);
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
			
		});
	}
	
	public void onUnlocked(){
		// Example: with reason 0 and terms already accepted, RecordsListActivity opens; without
		// acceptance, WebViewActivity opens on the bundled terms page with the fromlaunch and tos
		// flags. Every path ends in finish(), so Back never returns here.
		switch (launchReason) {
		case 0:
			if (WebViewActivity.isTosAccepted(this)) {
				openRecordsList();
			} else {
				openTerms();
			}
			break;
		case 2:
            finish();
			break;
		}
		
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back sends the com.dv.pv.QUIT broadcast; normal back handling still
		// runs afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			sendBroadcast(new Intent("com.dv.pv.QUIT"));
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Static, and holding only a weak reference, so a queued message does not keep a finished
	 * activity alive. It is built on the main thread in onCreate, so handleMessage runs there and
	 * may call setContentView.
	 */
	static class WeakActivityHandler extends Handler{

		WeakReference<GenericPwdActivity> activityRef;
		
		@Override
		public void handleMessage(Message msg) {
			GenericPwdActivity activity = activityRef.get();
			// 3: user info has been loaded
			if (msg.what == 3){
				// isEmpty treats null and "" alike, matching the askPwd test in onCreate.
				if (TextUtils.isEmpty(activity.passwordManager.userInfo.password)){
					activity.onUnlocked();
				} else {
					activity.setContentView(R.layout.enterpassword_new);
					activity.bindViews();
				}
			}
			super.handleMessage(msg);
		}
		
	}
	
	WeakActivityHandler handler;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.ok:
			if (passwordField.getText().toString().equals(passwordManager.userInfo.password)){
				onUnlocked();
			} else {
				passwordField.setText("");
                passwordField.setError(getString(R.string.incorrect_password));
				vibrator.vibrate(50);
			}
			break;
		case R.id.hint:
			Toast.makeText(this, passwordManager.userInfo.hint, Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(R.style.Theme_Green_NoActionbar);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// Created before loading starts, so the background thread has a handler to register.
		handler = new WeakActivityHandler();
		handler.activityRef = new WeakReference<>(this);
		
		launchReason = getIntent().getIntExtra("whyamilaunched", 0);
		
		passwordManager = new DatabaseManager(this);
		
		if (!verified) {
			if (!passwordManager.userInfoLoaded) {
				// load user info in the background; the handler continues once it is loaded
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The listener is registered before loadUserInfo runs, so the loaded
						// signal cannot be missed; the early return leaves the screen empty until
						// then.
						passwordManager.addListener(handler);
						passwordManager.loadUserInfo();
					}
				}).start();
				return;
			} else {
				String pwd = passwordManager.userInfo.password;
				boolean askPwd = (pwd != null && !pwd.equals(""));
				if (!askPwd) {
					onUnlocked();
					return;
				}
			}
		}

		setContentView(R.layout.enterpassword_new);
		bindViews();
	}
	
    @Override
    protected void onDestroy() {
    	// Unregistering stops the manager from delivering messages to this handler after the
    	// screen is gone.
    	passwordManager.removeListener(handler);
    	passwordManager.flush();
        super.onDestroy();
    }

}
