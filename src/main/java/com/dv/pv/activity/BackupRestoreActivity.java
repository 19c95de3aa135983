/*
 * Shows BackupRestoreFragment in its container. On creation it asks for external storage read and
 * write permission if either is missing. The answer for request code 106 ends the screen: a toast
 * thanks the user when every permission was granted, and the activity finishes on both outcomes.
 */
package com.dv.pv.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.category.BackupRestoreFragment;

import com.gs.saveitplus.R;

public class BackupRestoreActivity extends TimeoutActivity {

	/**
	 * Returns true when at least one of the two permissions was missing and a request was sent.
	 * The answer arrives later in onRequestPermissionsResult with the same code.
	 */
	private boolean requestStoragePermissions(int requestCode) {
		boolean hasAllPermissions = true;
		// Check if we have write permission
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both permissions must already be granted; the empty branch leaves hasAllPermissions true
		// and sends no request.
		if (writePermission == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {

		} else {
			hasAllPermissions = false;
			// Request permissions
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
		}
		return !hasAllPermissions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Green);

		setContentView(R.layout.activity_main);
		Fragment fragment = new BackupRestoreFragment();
		fragment.setArguments(new Bundle());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, fragment);
		// A recreated screen gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			ft.commit();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 106 must match the case in onRequestPermissionsResult; the return value is not used
		// here.
		requestStoragePermissions(106);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 106: {
			// If request is cancelled, the result arrays are empty.
			boolean permissionsGranted = grantResults.length > 0;
			// A single denied entry is enough to skip the thanks toast.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					permissionsGranted = false;
					break;
				}
			}
			if (permissionsGranted) {
				Toast.makeText(this, getString(R.string.permission_thanks), Toast.LENGTH_SHORT).show();

			}

			// Reached for every answer to this request, granted or not, so the screen closes once
			// the permission dialog is answered.
			finish();
		}
		}
	}

}
