package com.dv.pv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.gs.saveitplus.R;

/**
 * Shows the page at "url" titled "title". With "tos" the page is the terms of use, which the user
 * accepts or declines; with "fromlaunch" accepting goes on to the records list.
 */
public class WebViewActivity extends TimeoutActivity implements View.OnClickListener {

	public static boolean isTosAccepted(Context context) {
		return context.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).getBoolean("tos_accepted", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		setTitle(getIntent().getStringExtra("title"));
		((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
		if (getIntent().getBooleanExtra("tos", false)) {
			findViewById(R.id.accept).setOnClickListener(this);
			findViewById(R.id.decline).setOnClickListener(this);
		} else {
			findViewById(R.id.tos_buttons).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.accept) {
			getSharedPreferences("db_preferences", MODE_PRIVATE).edit().putBoolean("tos_accepted", true).commit();
			if (getIntent().getBooleanExtra("fromlaunch", false))
				startActivity(new Intent(this, RecordsListActivity.class));
			finish();
		} else {
			sendBroadcast(new Intent("com.dv.pv.QUIT"));
		}
	}
}
