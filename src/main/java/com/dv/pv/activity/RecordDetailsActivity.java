/*
 * Shows one record in a CardDetailFragment. The "id" and "fromsearch" extras are passed through as
 * fragment arguments. openEditor starts AddEditRecordActivity for a given record id, and close
 * finishes this screen.
 */
package com.dv.pv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.gs.saveitplus.R;

import app.category.CardDetailFragment;

public class RecordDetailsActivity extends TimeoutActivity {
	
	CardDetailFragment detailFragment;
	View container;

	private void setupFragment() {
		int recId = getIntent().getIntExtra("id", -1);
		boolean fromSearch = getIntent().getBooleanExtra("fromsearch", false);
		
		detailFragment = new CardDetailFragment();
		Bundle args = new Bundle();
		args.putBoolean("fromsearch", fromSearch);
		// -1 means the intent had no id; in that case the fragment gets no "id" key at all.
		if (recId != -1) args.putInt("id", recId);
		detailFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment is added under the tag "recordslist", by which the fragment manager can
		// find it again.
		transaction.add(R.id.container, detailFragment, "recordslist");
		transaction.commit();
		container = findViewById(R.id.ad_holder);
	}

	@Override
	void applyTheme(){
		setTheme(R.style.Theme_Green);
	}
	
	public void openEditor(int recId){
		Intent intent = new Intent(this, AddEditRecordActivity.class);
		intent.putExtra("id", recId);
		startActivity(intent);
	}
	
	public void close(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
		setContentView(R.layout.activity_main);
		// A recreated screen gets its pages back from the fragment manager.
		if (savedInstanceState == null)
			setupFragment();
	}
	

}
