/*
 * Custom layout that shows one entry as a vertical stack of FieldDetailsView rows inside
 * field_holder: title, category with a star toggle, each non-empty field, then the note. showCard
 * clears and rebuilds every row on each call, and it needs onFinishInflate to have run so
 * fieldHolder and the divider exist. The divider drawable is borrowed from a throwaway ListView so
 * rows use the list's default divider.
 */
package com.dv.pv.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.gs.saveitplus.R;

import app.core.Category;
import app.core.EntryItem;

public class CardDetailedView extends LinearLayout {


	LinearLayout fieldHolder;

	Drawable divider;
	/**
	 * Last masking state passed to showCard; each field row gets it through setScramble.
	 */
	boolean scrambled = true;
	public ToggleButton starToggle;



	public CardDetailedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// A temporary ListView is created only to read its default divider drawable.
		divider = new ListView(getContext()).getDivider();
		fieldHolder = (LinearLayout)findViewById(R.id.field_holder);

		super.onFinishInflate();
	}


	public void showCard (Context c, EntryItem item, Category category,
			boolean scrambled) {

		// Old rows are removed so repeated calls replace the card instead of appending to it.
		fieldHolder.removeAllViews();

		this.scrambled = scrambled;


		FieldDetailsView fieldView;
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// adding title
		fieldView = (FieldDetailsView)inflater.inflate(R.layout.card_field_detail, null);
		((ImageView)fieldView.findViewById(R.id.titleDivider)).setImageDrawable(divider);
		fieldView.setFieldName(c.getString(R.string.title) + " :");
		fieldView.setFieldValue(item.title);
		// Title and category rows hide the copy button.
		fieldView.copyButton.setVisibility(View.GONE);
		fieldView.starButton.setVisibility(View.GONE);
		fieldHolder.addView(fieldView);

		// adding category
		fieldView = (FieldDetailsView)inflater.inflate(R.layout.card_field_detail, null);
		((ImageView)fieldView.findViewById(R.id.titleDivider)).setImageDrawable(divider);
		fieldView.setFieldName(c.getString(R.string.category) + " :");

		// A null category shows the uncategorized string instead.
		fieldView.setFieldValue(category != null? category.name: c.getString(R.string.uncategorized));
		fieldView.copyButton.setVisibility(View.GONE);
		fieldView.starButton.setVisibility(View.VISIBLE);
		// Public so the owner can read or change the star. It is checked only when item.starred is
		// 1.
		starToggle = fieldView.starButton;
		if (item.starred == 1)
			starToggle.setChecked(true);
		else
			starToggle.setChecked(false);
		fieldHolder.addView(fieldView);


		// Tracks the last field row added so its divider can be hidden when no note row follows.
		View lastAnimatedView = null;
		// adding all filled fields to the list
		for (int i = 0 ; i < item.fieldNames.length; i++) {

			// fieldNames, fieldValues and fieldMasking share an index, so the other two arrays must
			// be at least as long as fieldNames. Null or empty values get no row.
			if (item.fieldValues[i] == null || item.fieldValues[i].equals(""))
				continue;

			fieldView = (FieldDetailsView)inflater.inflate(R.layout.card_field_detail, null);
			fieldView.setFieldName(item.fieldNames[i] + " :");
			// setScramble runs before setFieldValue because setFieldValue reads both masking flags
			// to choose between "******" and the real text.
			fieldView.setScramble(item.fieldMasking[i], scrambled);
			fieldView.setFieldValue(item.fieldValues[i]);
			((ImageView)fieldView.findViewById(R.id.titleDivider)).setImageDrawable(divider);
			fieldHolder.addView(fieldView);
			// If every field is empty this stays null, and only the title and category rows exist,
			// with their dividers shown.
			lastAnimatedView = fieldView;
		}


		// set last divider invisible
		if (lastAnimatedView != null  && TextUtils.isEmpty(item.note) )
			((ImageView)lastAnimatedView.findViewById(R.id.titleDivider)).setVisibility(View.INVISIBLE);


		// adding note
		if (! TextUtils.isEmpty(item.note) ) {
			// The note row gets no setScramble call, so it is never masked, and its copy button
			// stays visible.
			fieldView = (FieldDetailsView)inflater.inflate(R.layout.card_field_detail, null);
			fieldView.setFieldName(getResources().getString(R.string.note) + " :");
			fieldView.setFieldValue(item.note);
			fieldHolder.addView(fieldView);
		}


	}

}
