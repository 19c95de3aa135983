/*
 * Drives the About screen and the upgrade menu item under Robolectric, clicking each control and
 * checking the intent it starts. nextStarted consumes started intents in order, so each assertion
 * reads the intent from the click just before it.
 */
package com.dv.pv;

import static com.dv.pv.VaultTestSupport.nextStarted;
import static com.dv.pv.VaultTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dv.pv.activity.AboutActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18 and 19: the About screen's links and the upgrade dialog. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * Asserts that the intent is a chooser and returns the intent it wraps, so the checks can look
	 * past the chooser.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void eachLabelStartsItsIntent() {
		RecordsListActivity list = VaultTestSupport.startToList();
		shadowOf(list).clickMenuItem(R.id.menu_about);
		AboutActivity about = openNext(AboutActivity.class);

		about.findViewById(R.id.feedback).performClick();
		Intent mail = chosen(nextStarted());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());

		about.findViewById(R.id.rate_us).performClick();
		assertEquals("market://details?id=com.gs.saveitplus", nextStarted().getDataString());

		about.findViewById(R.id.company).performClick();
		assertEquals("https://www.example.com", nextStarted().getDataString());

		// The mail invite is checked by its type and by how its text ends, not by its full
		// wording.
		about.findViewById(R.id.invite_email).performClick();
		Intent invite = chosen(nextStarted());
		assertEquals("message/rfc822", invite.getType());
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("Get it here: https://www.example.com/passwordvault"));

		about.findViewById(R.id.invite_sms).performClick();
		Intent sms = nextStarted();
		assertEquals("sms:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith("https://www.example.com/passwordvault"));

		// a tablet with no messaging app
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checking on, Robolectric makes startActivity throw when no activity
		// resolves the intent, so this second click takes the screen's failure path and shows its
		// toast.
		about.findViewById(R.id.invite_sms).performClick();
		assertEquals("Could not launch the messaging app", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upgradeOpensTheMarket() {
		RecordsListActivity list = VaultTestSupport.startToList();
		shadowOf(list).clickMenuItem(R.id.menu_upgrade);
		// The upgrade item asks first; confirm() answers the dialog before the store intent is
		// read.
		VaultTestSupport.confirm();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.saveitplus", market.getDataString());
	}
}
