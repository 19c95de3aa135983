/*
 * Builds a plain-text copy of one record, hands it to the system share chooser, and then closes
 * itself whether or not the record was found.
 */
package com.dv.pv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.core.EntryItem;

/**
 * Sends the record "id" as plain text (title, filled fields, note) through the share chooser.
 */
public class ShareRecordActivity extends TimeoutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the extra is missing, the lookup uses id 0.
		EntryItem record = RecordsListActivity.database.findCardById(getIntent().getIntExtra("id", 0));
		if (record != null) {
			StringBuilder text = new StringBuilder(record.title);
			// fieldNames and fieldValues are read as parallel arrays, and a field with an empty
			// value is left out: a record "Mail" with User=bob and an empty Password gives
			// "Mail\nUser: bob".
			for (int i = 0; i < record.fieldNames.length; i++) {
				if (!TextUtils.isEmpty(record.fieldValues[i]))
					text.append('\n').append(record.fieldNames[i]).append(": ").append(record.fieldValues[i]);
			}
			if (!TextUtils.isEmpty(record.note))
				text.append("\n\n").append(record.note);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, record.title);
			send.putExtra(Intent.EXTRA_TEXT, text.toString());
			startActivity(Intent.createChooser(send, record.title));
		}
		// Runs on both paths, so this screen never stays open with a view of its own.
		finish();
	}
}
