/*
 * Shows an about screen with the app version and a set of tappable links. setupViews fills the
 * version label from the package info, underlines the feedback, rate and company labels, and makes
 * this activity their click listener. onClick picks a helper by the clicked view's id. Each helper
 * builds an implicit Intent (an email chooser, an sms: URI, a market link, the developer site) and
 * starts it, showing a toast or printing the error when no app can handle it. The store_code
 * string decides whether the invite controls stay visible.
 */
package com.dv.pv.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gs.saveitplus.R;

public class AboutActivity extends TimeoutActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, so the layout inflates with the green theme.
		setTheme(R.style.Theme_Green);
		setContentView(R.layout.about);
		setupViews();
	}

	void setupViews() {

		// Read once here and compared at the end of the method against the two store codes that
		// keep the invite controls.
		String ss = getString(R.string.store_code);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv;
		try {
			// If the package name is not found, NameNotFoundException is thrown; the label then
			// keeps its layout text, and the links below are still set up.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tv = (TextView) findViewById(R.id.version);
			tv.setText(getString(R.string.version) + " " + appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tv = (TextView) findViewById(R.id.feedback);
		// Wraps the layout's own text in <u> so the label reads as a link; Html.fromHtml turns the
		// tag into an underline span.
		tv.setText(Html.fromHtml("<u>" + tv.getText().toString() + "</u>"));
		tv.setOnClickListener(this);

		tv = (TextView) findViewById(R.id.rate_us);
		String text = tv.getText().toString();
		// An empty rate text hides the label with GONE, so it takes no layout space.
		if (TextUtils.isEmpty(tv.getText())) {
			tv.setVisibility(View.GONE);
		}
		tv.setText(Html.fromHtml("<u> " + text + " </u>"));
		tv.setOnClickListener(this);

		tv = (TextView) findViewById(R.id.company);
		tv.setText(Html.fromHtml("<u>" + tv.getText().toString() + "</u>"));
		tv.setOnClickListener(this);

		// Any other store code hides both invite views with INVISIBLE, which keeps their space in
		// the layout.
		if (!ss.equals("gp") && !ss.equals("am")) {
			findViewById(R.id.invite_friends).setVisibility(View.INVISIBLE);
			findViewById(R.id.invite_friends_options).setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action-bar up arrow closes this screen; the item is still passed on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void inviteByEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		String shareMessage = getString(R.string.invite_message);
		// The web link is appended with no separator, unlike the SMS text, which puts a space
		// between the two parts.
		shareMessage += getString(R.string.web_link);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.invite_using_email)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
		}
	}

	void inviteBySms() {
		String message = getString(R.string.invite_sms) + " " + getString(R.string.web_link);
		// An empty sms: URI leaves the recipient blank; the text travels in the sms_body extra.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		try {
			startActivity(sendIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Could not launch the messaging app", Toast.LENGTH_SHORT).show();
		}
	}

	private void rateApp() {

		// The market link resource is a prefix, and appending the package name makes the URI point
		// at this app's own listing.
		String marketitem = getString(R.string.market_link) + getPackageName();

		Uri uri1 = Uri.parse(marketitem);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri1);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}

	private void sendFeedback() {

		// ACTION_SENDTO with a mailto: URI limits the handlers to email apps and fills in the
		// recipient.
		Uri uri = Uri.parse("mailto:" + getString(R.string.email_contact));
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(uri);

		// Stays empty if the package lookup fails, so the subject then reads as the app name, " :
		// ", then the store name.
		String version = "";
		try {
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView tv = (TextView) findViewById(R.id.version);
			// The leading space separates the version from the app name in the subject; the same
			// string also replaces the version label's text.
			version = " " + getString(R.string.version) + " " + appVersion;
			tv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String subject = getString(R.string.app_name) + version + " : " + getString(R.string.store_name);
		// Pre-fills the device details, e.g. "Model: X/Y" then "Android Version: 13/33", followed
		// by a blank line for the user's own message.
		String body = "Model: " + Build.MODEL + "/" + Build.BRAND + " \n" + "Android Version: " + Build.VERSION.RELEASE
				+ "/" + Build.VERSION.SDK_INT + "\n\n";

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			startActivity(Intent.createChooser(emailIntent, getText(R.string.email)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, "Could not launch email composer", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each case matches a view that uses this listener; any other id does nothing.
		switch (v.getId()) {

		case R.id.invite_email:
			inviteByEmail();
			break;
		case R.id.invite_sms:
			inviteBySms();
			break;
		case R.id.rate_us:
			rateApp();
			break;
		case R.id.company:
			// Only this link is handled inline; if no app can open the site, the failure is only
			// printed, with no toast.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.developer_site)));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.feedback:
			sendFeedback();
			break;
		}
	}

}
