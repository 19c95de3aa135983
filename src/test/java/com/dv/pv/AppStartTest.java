package com.dv.pv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.WebViewActivity;
import com.gs.saveitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the launcher (the password gate) on a fresh vault goes on to the terms,
 * which are accepted, and the records list shows the sample records. It prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshVaultReachesTheRecordsList() {
		VaultTestSupport.launchGate();
		System.out.println("Password gate: no password set, it goes on");
		WebViewActivity terms = VaultTestSupport.openNext(WebViewActivity.class);
		System.out.println("Screen: " + terms.getTitle() + " [" + terms.getIntent().getStringExtra("url") + "], Accept pressed");
		terms.findViewById(R.id.accept).performClick();
		RecordsListActivity list = VaultTestSupport.openList();
		ListView records = list.findViewById(android.R.id.list);
		System.out.println("Screen: " + list.getSupportActionBar().getTitle() + " - " + list.getSupportActionBar().getSubtitle());
		for (int i = 0; i < records.getAdapter().getCount(); i++)
			System.out.println("  record: " + ((CardListItemView) records.getAdapter().getView(i, null, records)).record.title);
		assertEquals(5, records.getAdapter().getCount());
		assertTrue(WebViewActivity.isTosAccepted(list));
	}
}
