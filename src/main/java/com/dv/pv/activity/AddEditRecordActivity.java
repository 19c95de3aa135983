/*
 * Hosts the record add/edit form fragment. It passes the fragment an optional record id from the
 * launching Intent, and the fragment calls onClose to end the screen. Unlike the category screen,
 * it extends AppCompatActivity directly.
 */
package com.dv.pv.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.category.AddEditRecordFragment;

import com.gs.saveitplus.R;

public class AddEditRecordActivity extends AppCompatActivity implements AddEditRecordFragment.CloseListener {

	 AddEditRecordFragment recordFragment;

	void applyTheme() {
		setTheme(R.style.Theme_Green);
	}

	@Override
	public void onClose() {
		finish();
	}

	@Override
	public void onBackPressed() {

		// An empty form closes at once; otherwise the fragment asks whether to discard the
		// entries.
		if( recordFragment.isFormEmpty() ) {
			super.onBackPressed();
		} else {
			recordFragment.confirmDiscard();
		}
	}

	private void setupFragment() {
		// -1 means the Intent carried no id, and the Bundle is then left without one.
		int rId = getIntent().getIntExtra("id", -1);
		recordFragment = new AddEditRecordFragment();
		recordFragment.closeListener = this;
		Bundle args = new Bundle();
		if (rId != -1)
			args.putInt("id", rId);
		recordFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.container, recordFragment, "recordslist");
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		setContentView(R.layout.activity_main);
		// A recreated screen gets its form back from the fragment manager.
		recordFragment = (AddEditRecordFragment) getSupportFragmentManager().findFragmentByTag("recordslist");
		if (recordFragment == null)
			setupFragment();
		// Reassigned on both paths, since a restored fragment is a new instance with no close
		// listener.
		recordFragment.closeListener = this;
	}

}
