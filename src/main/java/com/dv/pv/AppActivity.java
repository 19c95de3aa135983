/*
 * Offers fingerprint or other biometric unlock beside the typed password on gate screens built on
 * this base. When a subclass calls setupViews and the device can authenticate, it shows a system
 * prompt, and a successful scan calls the subclass's unlock(). When the prompt can't be shown, the
 * method returns quietly and leaves only the password form.
 */
package com.dv.pv;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.dv.pv.activity.TimeoutActivity;
import com.gs.saveitplus.R;

/**
 * Base of the password gate. setupViews offers the fingerprint unlock beside the password form
 * when the device can authenticate; a success calls unlock().
 */
public abstract class AppActivity extends TimeoutActivity {

	public abstract void unlock();

	public void setupViews() {
		// BiometricManager and its no-argument canAuthenticate() exist only from Android 10 (API
		// 29), so older devices skip the prompt.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return;
		BiometricManager biometricManager = getSystemService(BiometricManager.class);
		if (biometricManager == null || biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS)
			return;
		BiometricPrompt prompt = new BiometricPrompt.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setNegativeButton(getString(R.string.cancel), getMainExecutor(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.build();
		prompt.authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				// The callback runs on the main executor, so unlock() runs on the UI thread; the
				// error and failure callbacks keep their empty defaults.
				unlock();
			}
		});
	}
}
