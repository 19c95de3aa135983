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

		setTheme(R.style.Theme_Green);
		setContentView(R.layout.activity_main);

		Fragment newFragment = new PasswordFragment();
		newFragment.y1(new Bundle());

		FragmentTransaction transaction = v().l();
		transaction.n(R.id.container, newFragment);
		transaction.f();

        E().u(true);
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
