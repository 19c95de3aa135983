/*
 * Binds one record to a list row and keeps the bound record in a public field, which callers read
 * back from the row.
 */
package com.dv.pv;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gs.saveitplus.R;

import app.core.EntryItem;
import app.core.Utils;

/**
 * One row of the records list: the record's icon and title.
 */
public class CardListItemView extends LinearLayout {

	public EntryItem record;

	public CardListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(EntryItem item) {
		record = item;
		ImageView icon = (ImageView) findViewById(R.id.icon);
		// Only the value 1 selects the image file at iconPath; any other value uses the built-in
		// table, so iconIndex must then be a valid index into Utils.iconResIds.
		if (item.hasCustomIcon == 1)
			icon.setImageBitmap(BitmapFactory.decodeFile(item.iconPath));
		else
			icon.setImageResource(Utils.iconResIds[item.iconIndex]);
		((TextView) findViewById(R.id.title)).setText(item.title);
	}
}
