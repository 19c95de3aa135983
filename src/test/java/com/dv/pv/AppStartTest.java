package com.dv.pv;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start: a fresh vault passes the gate, the terms are accepted, the list shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshVaultReachesTheRecordsList() {
		RecordsListActivity list = VaultTestSupport.startToList();
		ListView records = list.findViewById(android.R.id.list);
		System.out.println("Screen: " + list.getSupportActionBar().getTitle() + " - " + list.getSupportActionBar().getSubtitle());
		for (int i = 0; i < records.getAdapter().getCount(); i++)
			System.out.println("  record: " + ((CardListItemView) records.getAdapter().getView(i, null, records)).record.title);
		assertEquals(5, records.getAdapter().getCount());
		assertEquals(true, WebViewActivity.isTosAccepted(list));
	}
}
