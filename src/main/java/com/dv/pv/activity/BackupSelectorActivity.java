/*
 * Lists backup destinations and works out the status of a local copy of the app database.
 * refreshBackupStatus looks for a file with the database's own name under PasswordVault_backup on
 * external storage. It opens that file read-only to check its tables and read the last backup
 * time, and leaves the result in statusMessage and showError. onResume repeats this check and
 * redraws the list. Rows are bound through bindSettingsItem, and tapping the first row starts
 * NewDropboxBackupActivity for a result.
 */
package com.dv.pv.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gs.saveitplus.R;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;

import app.core.DatabaseManager;

public class BackupSelectorActivity extends TimeoutActivity implements AdapterView.OnItemClickListener {

	/**
	 * statusMessage and showError are written together by refreshBackupStatus; backupDate is set
	 * only as a side effect of checkBackupFile.
	 */
	String statusMessage = "";
	boolean showError = false;
	String backupDate;
	ListView settingsList;
	private LayoutInflater inflater;
	BackupAdapter adapter;

	private void refreshBackupStatus() {

		File backupFile;
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		File backupDir = new File(sdCard, "PasswordVault_backup");

		// The database is opened only to learn its file path; the backup copy is expected to have
		// the same file name.
		DatabaseManager schema = new DatabaseManager(this);
		SQLiteDatabase db = schema.getReadableDatabase();
		File f = new File(db.getPath());
		schema.close();
		backupFile = new File(backupDir, f.getName());

		// 0 means no error; any other value is the id of the string that replaces statusMessage.
		int errorId = 0;

		// The checks run in order (storage mounted, file present, file readable with the expected
		// tables), and the first one to fail picks the error text.
		if (isExternalStorageReady()) {
			if (backupFile.exists()) {
				// checkBackupFile must run first because it sets backupDate as it reads userinfo;
				// with no userinfo row, backupDate keeps its earlier value.
				if (checkBackupFile(backupFile.getAbsolutePath()))
					statusMessage = getString(R.string.backup_taken_on) + " " + backupDate;
				else {
					errorId = R.string.backup_corrupt;
				}
			} else {
				errorId = R.string.backup_not_found;
			}
		} else {
			errorId = R.string.sdcard_not_accessible;
		}
		if (errorId != 0) {
			statusMessage = getString(errorId);
			showError = true;
		} else {
			showError = false;
		}

	}

	private boolean isDropboxLinked() {
		SharedPreferences dbPrefs = this.getSharedPreferences("db_preferences", MODE_PRIVATE);
		// The empty default makes a missing token count as not linked.
		String token = dbPrefs.getString("ACCESS_TOKEN", "");
		if( TextUtils.isEmpty(token) ) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isExternalStorageReady() {
		String state = Environment.getExternalStorageState();
		boolean sdCardReady = false;
		// Read-only media also counts as ready, since the backup file is only read here.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			sdCardReady = true;
		}
		return sdCardReady;
	}

	private boolean checkBackupFile(String backup) {
		boolean result = false;
		try {
			// A failure to open or query, including a missing table, throws and is caught below,
			// which turns the result false.
			SQLiteDatabase overwriteDB = SQLiteDatabase.openDatabase(backup, null, SQLiteDatabase.OPEN_READONLY);
			if (overwriteDB.isOpen()) {
				result = true;
				Cursor cursor;
				// The cards and types queries return nothing that is used; they only prove that
				// the tables exist.
				cursor = overwriteDB.rawQuery("select * from cards", null);
				cursor.close();
				cursor = overwriteDB.rawQuery("select * from types", null);
				cursor.close();
				// UserInfo
				cursor = overwriteDB.rawQuery("select * from userinfo", null);
				if (cursor.moveToFirst()) {
					// lastbackup is read as milliseconds since the epoch and formatted in the
					// default locale's date-time style.
					long lastBackup = cursor.getLong(cursor.getColumnIndexOrThrow("lastbackup"));
					Date d = new Date(lastBackup);
					Format f = DateFormat.getDateTimeInstance();
					backupDate = f.format(d);
				}
				cursor.close();

				overwriteDB.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Green);
		setContentView(R.layout.settings);
		setupViews();
	}

	void setupViews() {

		refreshBackupStatus();
		inflater = LayoutInflater.from(this);
		settingsList = (ListView) findViewById(R.id.settings_items);
		adapter = new BackupAdapter();
		settingsList.setAdapter(adapter);
		settingsList.setOnItemClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		// Only position 0 starts a screen, using request code 938.
		switch (position) {
		case 0:
			intent = new Intent(this, NewDropboxBackupActivity.class);
			startActivityForResult(intent, 938);
			break;
		}
	}

	public void bindSettingsItem(ViewGroup parent, int position) {

		TextView tv = (TextView) parent.findViewById(R.id.item);
		TextView status = (TextView) parent.findViewById(R.id.item_value);
		switch (position) {
		case 0:
			tv.setText(R.string.backup_dropbox);
			// When linked, the status label is hidden, so the not-set-up text set after the switch
			// does not show.
			if( isDropboxLinked() ) {
				status.setVisibility(View.INVISIBLE);
				status.setTextColor(Color.BLACK);
			} else {
				status.setTextColor(Color.RED);
			}
			break;
		case 1:
			tv.setText(R.string.backup_g_drive);
			status.setTextColor(Color.RED);
			break;
		// Any other position returns before the status text is set.
		default:
			return;
		}
		status.setText(R.string.backup_not_setup);
	}

	class BackupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row: the Dropbox entry at position 0.
			return 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View newRow;
			// Each row is inflated fresh rather than reusing the convert view, then bound by its
			// position.
			newRow = inflater.inflate(R.layout.settings_item, parent, false);
			bindSettingsItem((LinearLayout) newRow, position);
			return newRow;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Runs each time the screen comes back, e.g. after the Dropbox screen closes, so the
		// status and the rows pick up a changed file or link state.
		refreshBackupStatus();
		adapter.notifyDataSetChanged();
		super.onResume();
	}

}
