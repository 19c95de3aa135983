/*
 * Hosts the category add/edit form fragment. It passes the fragment an optional category id from
 * the launching Intent and closes when the fragment reports it is done. Back is handled here: an
 * empty form closes the screen, and otherwise the fragment shows a confirm dialog.
 */
package com.dv.pv.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.category.AddEditCategoryFragment;

import com.gs.saveitplus.R;

public class AddEditCategory extends TimeoutActivity implements AddEditCategoryFragment.CategoryListener {

	AddEditCategoryFragment categoryFragment;

	@Override
	void applyTheme() {
		setTheme(R.style.Theme_Green);
	}

	@Override
	public void onClose() {
		finish();
	}

	@Override
    public void onBackPressed() {
	    // The fragment decides what counts as empty; a form with content gets the confirm dialog
	    // instead of closing.
	    if( categoryFragment.isFormEmpty() ) {
		    super.onBackPressed();
	    } else {
		    categoryFragment.showConfirmCloseDialog();
	    }
    }

	private void setupFragment() {
		// -1 means the Intent carried no id, and the Bundle is then left without one.
		int cid = getIntent().getIntExtra("id", -1);
		FragmentTransaction ft;

		categoryFragment = new AddEditCategoryFragment();

		Bundle args = new Bundle();
		if (cid != -1)
			args.putInt("id", cid);
		categoryFragment.setArguments(args);
		categoryFragment.setCloseListener(this);
		ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, categoryFragment, "recordslist");
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		setContentView(R.layout.activity_main);
		// A recreated screen gets its form back from the fragment manager.
		categoryFragment = (AddEditCategoryFragment) getSupportFragmentManager().findFragmentByTag("recordslist");
		if (categoryFragment == null)
			setupFragment();
		// Set on both paths, because a fragment restored by the fragment manager is a new instance
		// and does not have this activity as its listener.
		categoryFragment.setCloseListener(this);
	}

}
