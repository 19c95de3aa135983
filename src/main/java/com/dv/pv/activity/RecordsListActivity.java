/*
 * Opens the vault into a static DatabaseManager that other activities read directly, shows the
 * records in a fragment, and starts the detail, edit and menu screens through intents. Search
 * intents delivered to the running instance open the first record whose title matches. Each
 * onCreate replaces the static manager, so screens opened later see the instance made by the most
 * recent list.
 */
package com.dv.pv.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.gs.saveitplus.R;

import app.category.RecordsListFragment;
import app.core.DatabaseManager;
import app.core.EntryItem;

/**
 * The records list, reached from the password gate. It owns the vault that every other screen
 * reads, and opens those screens from its menu.
 */
public class RecordsListActivity extends TimeoutActivity {

	/**
	 * Written only in onCreate, so readers such as the share screen need a list to have been
	 * created first.
	 */
	public static DatabaseManager database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		database = new DatabaseManager(this);
		database.loadInBackground(this, true);
		// A recreated screen gets its list back from the fragment manager.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.container, new RecordsListFragment(), "recordslist").commit();
	}

	public void showRecord(int id, boolean fromSearch) {
		Intent intent = new Intent(this, RecordDetailsActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("fromsearch", fromSearch);
		startActivity(intent);
	}

	public void editRecord(int id) {
		Intent intent = new Intent(this, AddEditRecordActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Matching is a case-insensitive substring test on titles, and the first hit in
			// getCards() order wins: a query of "twit" opens a record titled "Twitter" with
			// fromsearch set to true.
			String query = intent.getStringExtra(SearchManager.QUERY).toLowerCase();
			for (EntryItem record : database.getCards()) {
				if (record.title.toLowerCase().contains(query)) {
					showRecord(record.id, true);
					return;
				}
			}
			// Reached only when no record title contains the query.
			Toast.makeText(this, R.string.no_match, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_categories)
			startActivity(new Intent(this, CategoryListActivity.class));
		else if (id == R.id.menu_password)
			startActivity(new Intent(this, EditPasswordActivity.class));
		else if (id == R.id.menu_backup)
			startActivity(new Intent(this, BackupRestoreActivity.class));
		else if (id == R.id.menu_backup_destinations)
			startActivity(new Intent(this, BackupSelectorActivity.class));
		else if (id == R.id.menu_about)
			startActivity(new Intent(this, AboutActivity.class));
		// The result of the super call is returned even when one of the branches above started a
		// screen.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first Back shows the exit panel with the house ad; Back while it shows leaves.
	 */
	@Override
	public void onBackPressed() {
		View exitPanel = findViewById(R.id.ad_holder_container);
		if (exitPanel.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else {
			exitPanel.setVisibility(View.VISIBLE);
			// Asks the framework to rebuild the options menu now that the exit panel is showing.
			invalidateOptionsMenu();
		}
	}
}
