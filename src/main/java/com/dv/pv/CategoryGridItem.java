/*
 * Fills one grid cell from a category with either a bitmap decoded from its file or a built-in
 * icon, and with the category name.
 */
package com.dv.pv;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gs.saveitplus.R;

import app.core.Category;
import app.core.Utils;

/**
 * One cell of the categories grid: the category's icon and name.
 */
public class CategoryGridItem extends LinearLayout {

	public CategoryGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(Category category) {
		ImageView icon = (ImageView) findViewById(R.id.icon);
		// A hasCustomIcon of 1 decodes iconPath from disk on each bind; otherwise iconIndex picks
		// from Utils.iconResIds and must lie inside that array.
		if (category.hasCustomIcon == 1)
			icon.setImageBitmap(BitmapFactory.decodeFile(category.iconPath));
		else
			icon.setImageResource(Utils.iconResIds[category.iconIndex]);
		((TextView) findViewById(R.id.title)).setText(category.name);
	}
}
