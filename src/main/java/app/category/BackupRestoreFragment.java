/*
 * Backs up the app's SQLite database and its custom icon folder into a fixed folder on external
 * storage, restores them from there, and shows whether a usable backup exists. onCreateView wires
 * both buttons and calls updateBackupStatus, which validates the backup through readBackupInfo and
 * enables or disables the buttons to match. readBackupInfo also fills the shared fields
 * backupFolderName and backupDateText, which the status text and restoreBackup then read. The
 * confirm and success dialogs hold a weak reference to this fragment and call back into
 * performBackup, restoreBackup or updateBackupStatus. A media broadcast receiver, registered in
 * onCreate and removed in onDestroy, refreshes the status whenever storage is mounted or removed.
 */
package app.category;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.Utils;

import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public class BackupRestoreFragment extends Fragment {
	/**
	 * Both are set only as side effects of readBackupInfo. backupFolderName is the icon subfolder
	 * name inside the backup, read later by restoreBackup. Both keep their old values when the
	 * backup's userinfo table has no row.
	 */
	private String backupFolderName, backupDateText;
	/**
	 * Registered in onCreate and unregistered in onDestroy on the same activity, so the two calls
	 * stay paired.
	 */
	private BroadcastReceiver mediaReceiver;

	private Button backupButton, restoreButton;
	TextView externalMediaStatusView, backupStatusView, backupDateView;

	
	/**
	 * Accepts read-only media as well, because reading is all a restore needs;
	 * isExternalStorageMounted is the stricter test that governs backup.
	 */
	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * The readable branch sets both buttons first, then the mounted check overrides backupButton.
	 * Example: with read-only media and a valid backup, restore is enabled, backup is disabled and
	 * the external-media notice is shown. With unmounted media, both buttons are disabled and the
	 * notice's visibility is left as it was.
	 */
	private void updateBackupStatus() {
		File backupFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PasswordVault_backup");
		File databasePath = new File(RecordsListActivity.database.getReadableDatabase().getPath());
		// The backup copy has the same file name as the live database, matching the path
		// performBackup writes to.
		File existingBackupPath = new File(backupFolder, databasePath.getName());

		boolean isExternalStorageReadable = isExternalStorageReadable();
		
		String status = getString(R.string.backup_folder) + " " + backupFolder.getAbsolutePath();
		if ( isExternalStorageReadable ) {
			if ( existingBackupPath.exists() ) {
				// Besides validating, this call refreshes backupDateText, which the next line
				// uses.
				boolean valid = readBackupInfo(existingBackupPath.getAbsolutePath());

				if ( valid ) {
					String dateNotice = getString(R.string.backed_on) + " " + backupDateText;
					setStatusText(status, dateNotice);
					restoreButton.setEnabled(true);
				
				} else {
					restoreButton.setEnabled(false);
					setStatusText(status, getString(R.string.backup_corrupt));
				}
				
			} else {
				restoreButton.setEnabled(false);
				setStatusText(status, getString(R.string.backup_not_found));
			}

		} else {
			restoreButton.setEnabled(false);
			backupButton.setEnabled(false);
			setStatusText(status, getString(R.string.sdcard_not_accessible));
		}

		// Runs after the branch above, so whether backup is allowed depends only on writable
		// media.
		boolean isExternalStorageMounted = isExternalStorageMounted();
		if ( isExternalStorageMounted ) {
			externalMediaStatusView.setVisibility(View.GONE);
			backupButton.setEnabled(true);

		} else {
			backupButton.setEnabled(false);
			if ( isExternalStorageReadable ) {
				externalMediaStatusView.setVisibility(View.VISIBLE);
			}
		}
	}
	

	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}
	
	/**
	 * Any eject, mount, removal or unmount re-evaluates the status. Media broadcasts carry a file:
	 * URI for the mount point, so the filter needs the "file" scheme or it would match none of
	 * them.
	 */
	private void registerMediaReceiver() {
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBackupStatus();
			}
		};
		IntentFilter filters = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		filters.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filters.addAction(Intent.ACTION_MEDIA_REMOVED);
		filters.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filters.addDataScheme("file");
		getActivity().registerReceiver(mediaReceiver, filters);
	}

	private void setStatusText(String status, String dateNotice) {
		backupStatusView.setText(status);
		backupDateView.setText(dateNotice);
	}

	/**
	 * updateBackupInfo runs before the database file is copied, so the copy carries whatever that
	 * call writes, including the icon folder name passed here.
	 */
	private void performBackup() {
		try {
			File iconsSource;
			// With no stored icons path, the private "custom_icons" app directory is used; Android
			// names that directory with an "app_" prefix.
			if ( RecordsListActivity.database.userInfo.iconsPath == null ) {
				iconsSource =  getActivity().getDir("custom_icons", Context.MODE_PRIVATE);
			} else {
				iconsSource = new File(RecordsListActivity.database.userInfo.iconsPath);
			}

			RecordsListActivity.database.updateBackupInfo( getActivity(), iconsSource.getName() );

			File databaseSource = new File(RecordsListActivity.database.getReadableDatabase().getPath());
			File backupFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PasswordVault_backup");

			if( !backupFolder.exists() ) {
				backupFolder.mkdir();
			}

			Utils.createNoMediaFile( backupFolder.getAbsolutePath() );
			
			Utils.copyFile(RecordsListActivity.database.getReadableDatabase().getPath(), backupFolder.getAbsolutePath() + "/" + databaseSource.getName() );
			
			// Icons go into a subfolder named after the source folder, for example
			// backupFolder/app_custom_icons, which is the name handed to updateBackupInfo above.
			if ( iconsSource.exists() ) {
				File destFolder = new File(backupFolder.getAbsolutePath(), iconsSource.getName() );
				Utils.copyPath( iconsSource.getAbsolutePath(), destFolder.getAbsolutePath() );
			}

			// The success dialog's OK button calls updateBackupStatus, so the date and restore
			// button refresh only after the user dismisses it.
			BackupSuccessDialog dialog = new BackupSuccessDialog();
			dialog.backupFragment = new WeakReference<BackupRestoreFragment>(this);
			dialog.setTargetFragment(BackupRestoreFragment.this, 0);
			dialog.show(getFragmentManager(), "");
			
		} catch (IOException e) {
			e.printStackTrace();
			ErrorDialog error = new ErrorDialog();
			error.message = getString(R.string.backup_error);
			error.show(getFragmentManager(), "");
		}
	}

	/**
	 * Validates the backup, copies its database over the live database file, replaces the icon
	 * folder, then broadcasts the quit action. Only a failed database copy stops the sequence
	 * early.
	 */
	private void restoreBackup() {
		File databasePath = new File(RecordsListActivity.database.getReadableDatabase().getPath());
		File backupFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PasswordVault_backup");
		File iconsDestination = getActivity().getDir("custom_icons", Context.MODE_PRIVATE );

		// Re-reading here refreshes backupFolderName from this very backup before it is used
		// below.
		boolean valid = readBackupInfo( backupFolder.getAbsolutePath() + "/" + databasePath.getName() );
		if ( valid ) {
			// If the backup had no userinfo row, the name is still null here and falls back to the
			// local icon directory's name.
			if ( backupFolderName == null ) {
				backupFolderName = iconsDestination.getName();
			}

			try {
				Utils.copyFile(backupFolder.getAbsolutePath() + "/" + databasePath.getName(), databasePath.getAbsolutePath() );

			} catch (IOException e) {
				e.printStackTrace();
				// The vault is not restored: the icons stay and the app does not quit.
				ErrorDialog error = new ErrorDialog();
				error.message = getString(R.string.backup_error);
				error.show(getActivity().getSupportFragmentManager(), "");
				return;
			}
			
			// Icon failures are only logged: the database is already restored at this point and
			// the quit broadcast still follows.
			try {
				File iconsBackup = new File(backupFolder.getAbsolutePath() + "/" + backupFolderName);
				// A stored name such as "../other" resolves outside the backup folder and is
				// rejected before anything local is deleted.
				if ( !isInsideFolder(backupFolder, iconsBackup) ) {
					throw new IOException("Image folder is outside the backup folder: " + backupFolderName);
				}
				// The existing folder is cleared and recreated so it ends up holding only the
				// backup's icons.
				Utils.deleteRecursive(iconsDestination.getAbsolutePath());
				if ( !iconsDestination.exists() ) {
					//noinspection ResultOfMethodCallIgnored
					iconsDestination.mkdirs();
				}
	
				Utils.copyPath( iconsBackup.getAbsolutePath(), 
							iconsDestination.getAbsolutePath() );

			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Sent once the database copy has succeeded, whether or not the icons were copied.
			getActivity().sendBroadcast( new Intent("com.dv.pv.QUIT") );

		} else {
			ErrorDialog error = new ErrorDialog();
			error.message = getString(R.string.backup_error);
			error.show(getActivity().getSupportFragmentManager(), "");
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The added separator stops a sibling with a shared
	 * prefix from passing, for example "/sd/backup2/x" against the folder "/sd/backup".
	 */
	private static boolean isInsideFolder(File folder, File child) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return child.getCanonicalPath().startsWith(base);
	}

	// Opens the backup read-only, checks its tables and reads the image folder name and backup date
	private boolean readBackupInfo(String path) {
		// Any exception, such as a missing file, table or column, leaves this false. The cards and
		// types queries are run and closed at once only to prove those tables exist. An empty
		// userinfo table still counts as valid but leaves the fields unchanged.
		boolean valid = false;
		SQLiteDatabase sdcardDB;
		try {
			sdcardDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			if ( sdcardDB.isOpen() ) {
				sdcardDB.rawQuery("select * from cards", null).close();
				sdcardDB.rawQuery("select * from types", null).close();
				Cursor c = sdcardDB.rawQuery("select * from userinfo", null);
				if ( c.moveToFirst() ) {
					backupFolderName = c.getString(c.getColumnIndexOrThrow("backupimagefolder"));
					long lastBackupMillis = c.getLong(c.getColumnIndexOrThrow("lastbackup"));
					Date lastBackup = new Date(lastBackupMillis);
					// Formatted with the device's default locale date-time style.
					backupDateText = DateFormat.getDateTimeInstance().format(lastBackup);
				}
				c.close();
				sdcardDB.close();
				valid = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return valid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any view exists, and removed again in onDestroy.
		registerMediaReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views must be looked up and the buttons assigned before updateBackupStatus runs at
		// the end, because it sets their state.
		View main = inflater.inflate(R.layout.backuprestore, null);

		externalMediaStatusView = (TextView) main.findViewById(R.id.external_media_status);
		backupStatusView = (TextView) main.findViewById(R.id.backup_status);
		backupDateView = (TextView) main.findViewById(R.id.backup_date);
		
		backupButton = (Button) main.findViewById(R.id.backup_to_sdcard);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
					// An enabled restore button means a valid backup exists, so overwriting it
					// asks for confirmation first; otherwise the backup starts at once.
					if ( restoreButton.isEnabled() ) {
						BackupConfirmDialog dialog = new BackupConfirmDialog();
						dialog.backupFragment = new WeakReference<BackupRestoreFragment>(BackupRestoreFragment.this);
						dialog.setTargetFragment(BackupRestoreFragment.this, 0);
						dialog.show(getFragmentManager(), "");
						
					} else {
						performBackup();
					}

				} else {
					ErrorDialog error = new ErrorDialog();
					error.message = getString(R.string.sdcard_not_accessible);
					error.show(getFragmentManager(), "");
				}
			}
		});

		restoreButton = (Button) main.findViewById(R.id.restore_from_sdcard);
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				androidx.fragment.app.DialogFragment dialog;

				// The state is checked again at click time because the media may have changed
				// since the last status refresh.
				if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
					RestoreConfirmDialog d = new RestoreConfirmDialog();
					d.backupFragment = new WeakReference<BackupRestoreFragment>(BackupRestoreFragment.this);
					d.setTargetFragment(BackupRestoreFragment.this, 0);
					dialog = d;
				} else {
					ErrorDialog error = new ErrorDialog();
					error.message = getString(R.string.sdcard_not_accessible);
					dialog = error;
				}

				dialog.show(getFragmentManager(), "");
			}
		});

		updateBackupStatus();

		return main;
	}
	
	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so the activity reference is still available.
		getActivity().unregisterReceiver(mediaReceiver);

		super.onDestroy();
	}

	/**
	 * message is a plain field set by the caller before show, so it is not carried over if the
	 * system recreates the dialog.
	 */
	public static class ErrorDialog extends androidx.fragment.app.DialogFragment {
		String message;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = new AlertDialog.Builder( getActivity() )
				.setMessage( message )
				.setPositiveButton(R.string.ok, null)
				.create();
			
			return dialog;
		}
	}

	/**
	 * After a recreation backupFragment is null, so onCreateDialog falls back to the target
	 * fragment set when the dialog was first shown.
	 */
	public static class RestoreConfirmDialog extends androidx.fragment.app.DialogFragment {
		WeakReference<BackupRestoreFragment> backupFragment;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (backupFragment == null) backupFragment = new WeakReference<>((BackupRestoreFragment) getTargetFragment());
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle( R.string.confirm_restore_title )
				.setIcon( android.R.drawable.ic_dialog_alert )
				.setMessage( R.string.confirm_restore )
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Restore runs only after the user confirms; cancelling does nothing.
							backupFragment.get().restoreBackup();
						}
					})
				.create();
			return dialog;
		}
	}

	public static class BackupConfirmDialog extends androidx.fragment.app.DialogFragment {
		WeakReference<BackupRestoreFragment> backupFragment;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (backupFragment == null) backupFragment = new WeakReference<>((BackupRestoreFragment) getTargetFragment());
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setIcon( android.R.drawable.ic_dialog_info )
				.setTitle( R.string.backup_confirm_title )
				.setMessage( R.string.backup_confirm )
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reached only when a valid backup already exists and the user agrees
							// to overwrite it.
							backupFragment.get().performBackup();
						}
					})
				.setNegativeButton(R.string.no, null)
				.create();
			return dialog;
		}
	}

	public static class BackupSuccessDialog extends androidx.fragment.app.DialogFragment {
		WeakReference<BackupRestoreFragment> backupFragment;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (backupFragment == null) backupFragment = new WeakReference<>((BackupRestoreFragment) getTargetFragment());
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage( R.string.backup_successful )
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// Refreshes the date text and restore button to reflect the backup
								// just written.
								backupFragment.get().updateBackupStatus();
							}
						})
				.create();
			return dialog;
		}
	}
}
