/*
 * Lets the user pick an icon from a grid. It hosts an IconPickerFragment with itself as listener.
 * A chosen position comes back to the caller as the "position" extra with RESULT_OK, while the
 * home or up action finishes without setting a result.
 */
package com.dv.pv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gs.saveitplus.R;

import app.category.IconPickerFragment;

public class IconGridActivity extends TimeoutActivity implements IconPickerFragment.IconPickerListener {
	
	@Override
	public void onHomePressed() {
		finish();
	}

	@Override
	public void onIconSelected(int position) {
		// The caller reads the grid index from the "position" extra of the returned intent.
		Intent i = new Intent();
		i.putExtra("position", position);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_Green);
		setContentView(R.layout.activity_main);

        IconPickerFragment newFragment = new IconPickerFragment();
        newFragment.setListener(this);
		newFragment.setArguments(new Bundle());

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The transaction is built every time, but it is committed only when the container holds
		// no fragment yet.
		transaction.add(R.id.container, newFragment);
		// A recreated screen gets its grid back from the fragment manager; that grid gets the listener.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.container);
		if (restored != null)
			((IconPickerFragment) restored).setListener(this);
		else
			transaction.commit();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
