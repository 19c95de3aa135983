/*
 * Exercises local backup and restore against Robolectric's external storage, the backup
 * destinations list, and sign-in and sign-out on the Dropbox screen, mostly by clicking through
 * the real screens. The tests that need a vault reach it fresh through startToList, while the
 * Dropbox sign-in test launches its screen directly. The restore test lets the app close and
 * starts it again to read what came back from disk. The Dropbox test passes its sign-in result
 * through the static AuthActivity.result and expects the restore download to fail with a message.
 */
package com.dv.pv;

import static com.dv.pv.VaultTestSupport.launch;
import static com.dv.pv.VaultTestSupport.nextStarted;
import static com.dv.pv.VaultTestSupport.openNext;
import static com.dv.pv.VaultTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.dv.pv.activity.BackupRestoreActivity;
import com.dv.pv.activity.BackupSelectorActivity;
import com.dv.pv.activity.NewDropboxBackupActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.core.EntryItem;

/** Jobs 15-17: local backup and restore, backup destinations, Dropbox backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Backups are written to and read from this folder; a test can also fill it directly to stage
	 * a backup before the screen opens.
	 */
	private final File backupFolder = new File(Environment.getExternalStorageDirectory(), "PasswordVault_backup");

	@Before
	public void grantStorage() {
		// Runs before each test so the backup screen sees mounted storage with both read and write
		// permissions granted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private BackupRestoreActivity openBackup(RecordsListActivity list) {
		shadowOf(list).clickMenuItem(R.id.menu_backup);
		return openNext(BackupRestoreActivity.class);
	}

	@Test
	public void restoreBringsBackTheBackedUpVaultAndIcons() {
		RecordsListActivity list = VaultTestSupport.startToList();
		// Imports one icon first, so the backup has an icon file to copy and the restore has one
		// to bring back.
		File icon = new File(RecordsListActivity.database.icons.get(VaultTestSupport.importIcon()).path);
		BackupRestoreActivity backup = openBackup(list);
		// Fresh storage holds no backup yet, so the date label shows the not-found text.
		assertEquals(app.getString(R.string.backup_not_found), ((TextView) backup.findViewById(R.id.backup_date)).getText().toString());
		backup.findViewById(R.id.backup_to_sdcard).performClick();
		VaultTestSupport.confirm();
		// After the confirmed backup, the label starts with the backed-on text and the folder
		// holds a .nomedia marker and a copy of the icon under app_custom_icons.
		assertTrue(((TextView) backup.findViewById(R.id.backup_date)).getText().toString().startsWith(app.getString(R.string.backed_on)));
		assertTrue(new File(backupFolder, ".nomedia").exists());
		assertTrue(new File(backupFolder, "app_custom_icons/" + icon.getName()).exists());

		EntryItem twitter = null;
		for (EntryItem card : RecordsListActivity.database.getCards())
			if (card.title.equals("Twitter"))
				twitter = card;
		// Deleting Twitter leaves four of the five records, and deleting the icon file removes it
		// from disk, so the restore has both to put back.
		RecordsListActivity.database.deleteCard(twitter.id);
		assertTrue(icon.delete());

		backup.findViewById(R.id.restore_from_sdcard).performClick();
		// turned while it asks: the rebuilt question restores from the rebuilt screen
		BackupRestoreActivity turned = VaultTestSupport.rotate(backup);
		// Answers the question rebuilt for the rotated screen, not the one first shown.
		VaultTestSupport.confirm();
		// The restore finishes both the list and the backup screen, so the test waits for both
		// before it starts over.
		waitFor(() -> list.isFinishing() && turned.isFinishing());

		RecordsListActivity restarted = VaultTestSupport.startAgain();
		ListView records = restarted.findViewById(android.R.id.list);
		// Five records again: the four that were left plus the restored Twitter.
		assertEquals(5, records.getAdapter().getCount());
		assertTrue(icon.exists());
	}

	@Test
	public void corruptBackupIsReportedAndNotRestored() throws Exception {
		RecordsListActivity list = VaultTestSupport.startToList();
		// The data_bank file must exist before the screen opens, because the screen reports the
		// backup state as soon as it opens.
		backupFolder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(backupFolder, "data_bank"))) {
			out.write("not a database".getBytes());
		}
		BackupRestoreActivity backup = openBackup(list);
		assertEquals(app.getString(R.string.backup_corrupt), ((TextView) backup.findViewById(R.id.backup_date)).getText().toString());
		// A backup that can't be read leaves the restore button disabled.
		assertFalse(backup.findViewById(R.id.restore_from_sdcard).isEnabled());
	}

	@Test
	public void destinationsOpenDropbox() {
		RecordsListActivity list = VaultTestSupport.startToList();
		shadowOf(list).clickMenuItem(R.id.menu_backup_destinations);
		BackupSelectorActivity destinations = openNext(BackupSelectorActivity.class);
		ListView rows = destinations.findViewById(R.id.settings_items);
		assertEquals(app.getString(R.string.backup_dropbox), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item)).getText());
		rows.performItemClick(null, 0, 0);
		// The Dropbox screen is started for a result, so it is read from the for-result queue
		// rather than through nextStarted.
		assertEquals(NewDropboxBackupActivity.class.getName(), shadowOf(destinations).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void dropboxLogsInAndOut() {
		NewDropboxBackupActivity dropbox = launch(NewDropboxBackupActivity.class, new Intent());
		Button login = dropbox.findViewById(R.id.authorize);
		// With no stored token, both actions start disabled.
		assertFalse(dropbox.findViewById(R.id.backup).isEnabled());
		assertFalse(dropbox.findViewById(R.id.restore).isEnabled());
		login.performClick();
		assertEquals("com.dropbox.core.android.AuthActivity", nextStarted().getComponent().getClassName());
		// The sign-in result is set on the static field before the screen returns, and cleared
		// right after so no later test sees it.
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token").putExtra("ACCESS_SECRET", "oauth2:").putExtra("UID", "7");
		VaultTestSupport.returnTo(dropbox);
		AuthActivity.result = null;
		// Only restore is checked as enabled after the sign-in.
		assertTrue(dropbox.findViewById(R.id.restore).isEnabled());

		// no server can be reached here: the download fails and the dialog says why
		dropbox.findViewById(R.id.restore).performClick();
		AlertDialog confirm = VaultTestSupport.latestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits past both the confirmation and the progress dialog until the dialog that reports
		// the failed download appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		CharSequence failure = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		assertTrue(failure != null && failure.length() > 0);

		// A stored token and user name make a newly launched screen start signed in, with the name
		// shown on the button before the logout text.
		app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).edit()
				.putString("ACCESS_TOKEN", "token").putString("USER_NAME", "Jane").commit();
		NewDropboxBackupActivity linked = launch(NewDropboxBackupActivity.class, new Intent());
		Button logout = linked.findViewById(R.id.authorize);
		assertEquals("Jane - " + app.getString(R.string.logout), logout.getText().toString());
		assertTrue(linked.findViewById(R.id.backup).isEnabled());
		assertTrue(linked.findViewById(R.id.restore).isEnabled());
		logout.performClick();
		// Signing out empties the stored token.
		assertEquals("", app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", ""));
		// the next sign-in gets a client of its own
		assertThrows(IllegalStateException.class, NewDropboxBackupActivity::getClient);
		// With no client and no token, backup is disabled again and the button shows the login
		// text.
		assertFalse(linked.findViewById(R.id.backup).isEnabled());
		assertEquals(app.getString(R.string.login), logout.getText().toString());
	}
}
