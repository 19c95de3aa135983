/*
 * Hosts CategoryListFragment and passes it an optional id from the launching Intent; after
 * recreation it reuses the instance that the fragment manager restores. The fragment reports home
 * presses, which close the screen. The add-category menu item opens AddEditCategory with no id,
 * and openAddEditCategory opens it with an id for editing.
 */
package com.dv.pv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.category.CategoryListFragment;

import com.gs.saveitplus.R;

public class CategoryListActivity extends TimeoutActivity implements CategoryListFragment.NavigationListener {

	CategoryListFragment categoryListFragment;

	@Override
	void applyTheme() {
		setTheme(R.style.Theme_Green);
	}

	@Override
	public void onHomePressed() {
		finish();
	}

	private void setupFragment() {
		// -1 means the Intent carried no id, and the Bundle is then left without one.
		int cid = getIntent().getIntExtra("id", -1);
		FragmentTransaction ft;

		categoryListFragment = new CategoryListFragment();

		Bundle args = new Bundle();
		if (cid != -1)
			args.putInt("id", cid);
		categoryListFragment.setArguments(args);
		categoryListFragment.setNavigationListener(this);
		ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, categoryListFragment, "recordslist");
		ft.commit();
	}

	public void openAddEditCategory(int catId) {
		Intent addCatIntent = new Intent(this, AddEditCategory.class);
		// AddEditCategory reads this extra back, treating -1 as no category.
		addCatIntent.putExtra("id", catId);
		startActivity(addCatIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		setContentView(R.layout.activity_main);
		// A recreated screen gets its list back from the fragment manager.
		categoryListFragment = (CategoryListFragment) getSupportFragmentManager().findFragmentByTag("recordslist");
		if (categoryListFragment == null)
			setupFragment();
		// Set on both paths, since a restored fragment is a new instance without this activity as
		// its listener.
		categoryListFragment.setNavigationListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add_category) {
			// With no id extra, AddEditCategory reads -1 and passes no id to its fragment, giving
			// an empty form.
			startActivity(new Intent(this, AddEditCategory.class));
		}
		return super.onOptionsItemSelected(item);
	}

}
