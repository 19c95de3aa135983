/*
 * Shows the password screen by placing a PasswordFragment in the container of the shared main
 * layout, with an action-bar up arrow that finishes the activity. closePasswordScreen lets other
 * code close the screen the same way.
 */
package com.dv.pv.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gs.saveitplus.R;

import app.category.PasswordFragment;

public class EditPasswordActivity extends TimeoutActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so that the layout is inflated with it.
		setTheme(R.style.Theme_Green);
		setContentView(R.layout.activity_main);

		Fragment newFragment = new PasswordFragment();
		newFragment.setArguments(new Bundle());

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container, newFragment);
		// A recreated screen gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			transaction.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the screen, but the item still goes to the superclass, and its
        // return value is passed back.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

	public void closePasswordScreen() {
		finish();
	}

}
