/*
 * Backs up the app's SQLite database to the root of the user's Dropbox and restores it from there.
 * onResume takes a fresh sign-in token or the one stored in "db_preferences", builds the shared
 * client once, and sets up the account label. For a backup, a confirmation dialog leads to
 * UploadBackupTask. For a restore, a confirmation dialog leads to DownloadBackupTask, which
 * fetches "data_bank" into a cache folder and checks it with verifyBackup; a second dialog then
 * runs restoreBackup. The tasks pass text to the managed dialogs through the dialogMessage and
 * lastBackupDate fields.
 */
package com.dv.pv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gs.saveitplus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.core.DatabaseManager;
import app.core.Utils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

public class NewDropboxBackupActivity extends TimeoutActivity implements View.OnClickListener {

	/**
	 * Set by verifyBackup from the backup's userinfo.lastbackup column and shown by the restore
	 * dialog; stays "" until a backup has been checked.
	 */
	String lastBackupDate = "";

	private void startUpload() {
		// With remote folder "", the file is uploaded to "/" plus the local database file name, at
		// the root.
		UploadBackupTask uploadTask = new UploadBackupTask(getClient(), "", new File(getDatabasePath()));
		uploadTask.execute();
	}

	/**
	 * commit writes synchronously, so the token is gone before the click handler updates the
	 * buttons.
	 */
	private void clearTokens(){
		SharedPreferences prefs = getSharedPreferences("db_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("ACCESS_TOKEN");
		editor.remove("USER_NAME");
		editor.commit();
	}

	/**
	 * Static, so one client is shared by every instance of this screen and outlives recreation.
	 * initClient only builds it when null, which is why logging out resets it.
	 */
	private static DbxClientV2 dbxClient;

	/**
	 * Throws IllegalStateException before initClient has run; backup and restore reach it only
	 * through buttons that onResume disables when no token is stored.
	 */
	public static DbxClientV2 getClient() {
		if (dbxClient == null) {
			throw new IllegalStateException("Client not initialized.");
		}
		return dbxClient;
	}

	/**
	 * Returns "" for a missing key, which the callers' isEmpty checks treat as not signed in.
	 */
	private String getStoredPref(String name){
		SharedPreferences prefs = getSharedPreferences("db_preferences", MODE_PRIVATE);
		return prefs.getString(name, "");
	}

	private void initClient(String token) {
		if (dbxClient == null) {
			DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
			dbxClient = new DbxClientV2(config, token);
		}
	}

	private void refreshAccountLabel(){
		String userName = getSharedPreferences("db_preferences", MODE_PRIVATE).getString("USER_NAME", null);
		// A cached USER_NAME avoids a network call; otherwise the label shows only the logout text
		// until LoadAccountTask fills in the name.
		if (!TextUtils.isEmpty(userName)){
			authorizeButton.setText(userName + " - " + getString(R.string.logout));
		} else {
			authorizeButton.setText(R.string.logout);
			new LoadAccountTask(dbxClient).execute();
		}
	}

	private void startAuthorization(){
		// The sign-in result is not returned here; onResume picks it up through
		// Auth.getOAuth2Token when the user comes back.
		Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
	}

	class LoadAccountTask extends AsyncTask<Void, Void, FullAccount> {

		private final DbxClientV2 client;
		private Exception error;

		LoadAccountTask(DbxClientV2 client) {
			this.client = client;
		}

		@Override
		protected FullAccount doInBackground(Void... params) {
			try {
				return client.users().getCurrentAccount();
			} catch (DbxException e) {
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(FullAccount fullAccount) {
			super.onPostExecute(fullAccount);
			if (fullAccount == null) {
				return;
			}
			String accountName = fullAccount.getName().getDisplayName();
			authorizeButton.setText(accountName + " - " + getString(R.string.logout));
			// Cached so later resumes can build the label without asking the server.
			savePref("USER_NAME", accountName);
		}

	}

	private void startDownload(){
		// The download goes into tempDir, which setupViews prepared through createTempDir.
		DownloadBackupTask task = new DownloadBackupTask(getClient(), "data_bank", tempDir);
		task.execute();
	}

	private void restoreBackup(){
		// The live database path comes from RecordsListActivity's static database helper.
		File dbDestination = new File(RecordsListActivity.database.getReadableDatabase().getPath());
		File dbSource = new File(tempDir);

		File customIconsDestDir = getDir("custom_icons", MODE_PRIVATE);

		// restoreBackup looks in the temp folder for a file named like the live database file and
		// checks it again; if that check fails, nothing is changed and no message is shown.
		if (verifyBackup(dbSource.getAbsolutePath() + "/" + dbDestination.getName())){
			try {
				Utils.copyFile(dbSource.getAbsolutePath() + "/" + dbDestination.getName(), dbDestination.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
				// The vault is not restored: the icons stay, the app does not quit, and the error shows.
				dialogMessage = e.getMessage();
				removeDialog(DIALOG_ERROR_DOWNLOAD);
				showDialog(DIALOG_ERROR_DOWNLOAD);
				return;
			}

			/** delete existing custom icons **/
			Utils.deleteRecursive(customIconsDestDir.getAbsolutePath());

			/** restore custom icons **/
			try{
				// deleteRecursive has just removed the folder, so it is created again before
				// copying. An icon copy error is only logged, because by then the database has
				// already been replaced.
				if (!customIconsDestDir.exists()){
					customIconsDestDir.mkdirs();
				}
				Utils.copyPath(dbSource.getAbsolutePath() + "/custom_icons", customIconsDestDir.getAbsolutePath());
			}catch (IOException ioex){
				ioex.printStackTrace();
			}
			/** end of restoring custom icons **/

            Utils.deleteRecursive(tempDir);

			// After a full restore, the confirm dialog is closed and the com.dv.pv.QUIT broadcast
			// is sent, the same action the password screen sends on Back.
			dismissDialog(DIALOG_RESTORE);
			sendBroadcast(new Intent("com.dv.pv.QUIT"));
		}
	}

	void savePref(String pref, String token){
		SharedPreferences prefs = getSharedPreferences("db_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(pref, token);
		editor.commit();
	}


	/**
	 * DIALOG_RESTORE and DIALOG_ERROR_DOWNLOAD also serve as DownloadBackupTask's result values,
	 * which onPostExecute shows directly.
	 */
	private static final int DIALOG_RESTORE = 2, DIALOG_ERROR_DOWNLOAD = 6, DIALOG_CONFIRM_RESTORE = 9, DIALOG_CONFIRM_BACKUP = 10;
	String dialogMessage;
	int status = 0;

	private String tempDir = "";

	Button authorizeButton, backupButton, restoreButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_Green);
		setContentView(R.layout.dropboxbackup);
		setupViews();
	}

	public void createTempDir() {
		File tempFiles = getCacheDir();
		// The folder is fixed: cache/temp_dropbox.
		File tempDirectory = new File(tempFiles.getAbsolutePath() + "/temp_dropbox");

		if (tempDirectory.exists()) {
			// File.delete only removes an empty folder, so a folder that still holds files is kept
			// and reused.
			tempDirectory.delete();
		}
		tempDirectory.mkdir();
		tempDir = tempDirectory.getAbsolutePath();
	}

	public class DownloadBackupTask extends AsyncTask<Void, String, Integer> {

		private final DbxClientV2 client;
		private ProgressDialog progressDialog;
		private String fileName, localFolder;

		public DownloadBackupTask(DbxClientV2 client, String file, String localFolder) {
			this.client = client;
			this.fileName = file;
			this.localFolder = localFolder;
			// The progress dialog is shown from the constructor, so the task has to be created on
			// the UI thread, as the dialog click in startDownload does.
			progressDialog = new ProgressDialog(NewDropboxBackupActivity.this);
			progressDialog.setMessage(getString(R.string.download_progress));
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Lists the root folder and takes the first entry whose name equals fileName
				// exactly.
				List<Metadata> entries = client.files().listFolder("").getEntries();
				boolean found = false;
				Metadata foundEntry = null;
				for (Metadata entry : entries) {
					if (fileName.equals(entry.getName())) {
						found = true;
						foundEntry = entry;
						break;
					}
				}

				if (found){
					File file = new File(localFolder, fileName);
					// try-with-resources closes the file even when the download throws.
					try (FileOutputStream s = new FileOutputStream(file)) {
						client.files().download(foundEntry.getPathLower()).download(s);
					}
					if (verifyBackup(localFolder + "/" + fileName)){
						return DIALOG_RESTORE;
					} else{
						// dialogMessage is written on the background thread and read by
						// onCreateDialog after onPostExecute.
						dialogMessage = getString(R.string.backup_corrupt);
						return DIALOG_ERROR_DOWNLOAD;
					}
				} else{
					// A missing backup falls through to the error dialog with this message.
					dialogMessage = "Backup not found";
				}

			} catch (DbxException e) {
				dialogMessage = e.getMessage();
			} catch (IOException e) {
				dialogMessage = e.getMessage();
			}
			return DIALOG_ERROR_DOWNLOAD;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Built again, so it shows this download's message or backup date.
			removeDialog(result);
			showDialog(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setMessage(values[0]);
			}
		}
	}

	class UploadBackupTask extends AsyncTask<Void, String, Boolean> {

		private final DbxClientV2 client;
		private final ProgressDialog progressDialog;
		private String errorMessage;
		private File localFile;
		private String remoteFolder;

		public UploadBackupTask(DbxClientV2 client, String remoteFolder, File localFile) {
			this.client = client;
			this.remoteFolder = remoteFolder;
			this.localFile = localFile;
			progressDialog = new ProgressDialog(NewDropboxBackupActivity.this);
			// Not cancelable, so the user cannot dismiss the progress dialog while the upload
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.dropbox_progress));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (localFile != null) {
				String path = remoteFolder;
				String fileName = localFile.getName();
				// remove the previous remote copy before uploading
				try {
					// A failed delete, including a first backup where no remote copy exists, is
					// only logged and the upload still goes ahead.
					client.files().delete(path + "/" + fileName);
				} catch (DeleteErrorException e) {
					e.printStackTrace();
				} catch (DbxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					try (FileInputStream inputStream = new FileInputStream(localFile)) {
						// OVERWRITE replaces any remote file that remains at the same path.
						client.files().uploadBuilder(path + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
					}
					return true;
				} catch (DbxException e) {
					errorMessage = e.getMessage();
				} catch (IOException e) {
					errorMessage = e.getMessage();
				}

			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				// The time is kept in milliseconds in preferences, apart from the database's
				// lastbackup column that verifyBackup reads.
				getSharedPreferences("db_preferences", MODE_PRIVATE).edit().putLong("LAST_BACKUP", System.currentTimeMillis()).commit();
				Toast.makeText(NewDropboxBackupActivity.this, "Success", Toast.LENGTH_SHORT).show();
			} else {
				// When localFile is null, no request is made, errorMessage stays null and the
				// toast shows "Fail: null".
				Toast.makeText(NewDropboxBackupActivity.this, "Fail: " + errorMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			String progress = values[0];
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setMessage("Uploading attachments: " + progress);
			}
		}
	}

	DatabaseManager database;

	/**
	 * Opens the database only to read its path, then closes it again; it needs the DatabaseManager
	 * built in setupViews.
	 */
	public String getDatabasePath() {
		SQLiteDatabase db = database.getReadableDatabase();
		String path = db.getPath();
		db.close();
		return path;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_ERROR_DOWNLOAD:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogMessage);
			builder.setPositiveButton(R.string.ok, null);
			return builder.create();
		case DIALOG_CONFIRM_RESTORE:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_proceed);
			builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		case DIALOG_CONFIRM_BACKUP:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.confirm_backup_title);
			builder.setMessage(R.string.confirm_backup_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startUpload();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return builder.create();
		case DIALOG_RESTORE:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.confirm_restore_title);
			builder.setMessage(getString(R.string.dropbox_backup_date) + " " + lastBackupDate + "\n\n" + getString(R.string.confirm_restore));
			builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					restoreBackup();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}

		return super.onCreateDialog(id);
	}

	private boolean verifyBackup(String localfile){
		// Opens the file read-only and queries the cards, types and userinfo tables; a missing
		// table or column throws, and the catch turns that into false.
		boolean result = false;
		try {
			SQLiteDatabase checkDb = SQLiteDatabase.openDatabase(localfile, null, SQLiteDatabase.OPEN_READONLY);
			if (checkDb.isOpen()) {
				Cursor c = checkDb.rawQuery("select * from cards", null);
				c.close();
				c = checkDb.rawQuery("select * from types", null);
				c.close();
				c = checkDb.rawQuery("select * from userinfo", null);
				// An empty userinfo table still passes, and then lastBackupDate keeps its earlier
				// value.
				if (c.moveToFirst()) {
					// throws if the backup lacks the column
					c.getColumnIndexOrThrow("backupimagefolder");
					int indexLastBackup = c.getColumnIndexOrThrow("lastbackup");
					// Example: a stored value of 0 is the epoch, which is formatted in the default
					// locale's date-time style.
					long timeStamp = c.getLong(indexLastBackup);
					Date d = new Date(timeStamp);
					lastBackupDate = DateFormat.getDateTimeInstance().format(d);
				}
				c.close();
				checkDb.close();
				result = true;
			}
		} catch (Exception ex){
			result = false;
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backup:
			showDialog(DIALOG_CONFIRM_BACKUP);
			break;
		case R.id.restore:
			showDialog(DIALOG_CONFIRM_RESTORE);
			break;
		case R.id.authorize:
			// A stored token means the user is signed in, so this click logs out; otherwise it
			// starts sign-in.
			String token = getStoredPref("ACCESS_TOKEN");
			if (!TextUtils.isEmpty(token)){
				clearTokens();
				// The next sign-in builds a client with its own token.
				dbxClient = null;
				authorizeButton.setText(R.string.login);
				restoreButton.setEnabled(false);
				backupButton.setEnabled(false);
			} else{
				startAuthorization();
			}
			break;
		}
	}

	void setupViews(){
		database = new DatabaseManager(this);
		backupButton = findViewById(R.id.backup);
		restoreButton = findViewById(R.id.restore);
		authorizeButton = findViewById(R.id.authorize);

		authorizeButton.setOnClickListener(this);
		backupButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		// The temp folder is prepared once, when the views are set up, before any download can
		// start.
		createTempDir();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Returns the token from a sign-in that has just finished, or null otherwise; a new token
		// is saved and then used to build the client.
		String token = Auth.getOAuth2Token();
		if (!TextUtils.isEmpty(token)) {
			savePref("ACCESS_TOKEN", token);
			initClient(token);
			refreshAccountLabel();
			backupButton.setEnabled(true);
			restoreButton.setEnabled(true);
		} else {
			token = getStoredPref("ACCESS_TOKEN");
			// On this path the buttons keep whatever enabled state they already have.
			if (!TextUtils.isEmpty(token)){
				initClient(token);
				refreshAccountLabel();
			} else {
				backupButton.setEnabled(false);
				restoreButton.setEnabled(false);
			}
		}
		super.onResume();
	}
}
