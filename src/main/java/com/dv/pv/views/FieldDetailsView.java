/*
 * One label and value row that can hide its value behind "******", copy the real value to the
 * clipboard from its copy button, and linkify the text it shows. Two flags decide the display:
 * scrambleEnabled says the field may be masked and masked says it is hidden now; stars appear only
 * when both are true. onFinishInflate must run before any setter, since the setters use the child
 * views it looks up.
 */
package com.dv.pv.views;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;

public class FieldDetailsView extends LinearLayout implements View.OnClickListener {

	public FieldDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A weak reference does not keep the context alive on this view's account.
		contextRef = new WeakReference<Context>(context);
	}

	TextView nameView, valueView;
	public Button copyButton;
	public ToggleButton starButton;
	WeakReference<Context> contextRef;

	private boolean scrambleEnabled = false;
	/**
	 * Always holds the real text, even while stars are shown, for copying and unmasking.
	 */
	String value;
	private boolean masked = true;


	public void setScramble (boolean checked, boolean scramble) {
		scrambleEnabled = checked;
		masked = scramble;

		// When the field isn't maskable the text already shown is left as it is.
		if (scrambleEnabled)
			valueView.setText(scramble? "******" : value);
	}

	@Override
	public void onClick(View v) {
		ClipboardManager clipboard = (ClipboardManager)contextRef.get().getSystemService(Context.CLIPBOARD_SERVICE);
		Toast.makeText(getContext(), contextRef.get().getString(R.string.field_value_copied), Toast.LENGTH_SHORT).show();
		// Copies value, so the real text is copied even while "******" is displayed.
		clipboard.setText(value);
	}

	@Override
	protected void onFinishInflate() {
		nameView = (TextView)findViewById(R.id.field_name);
		valueView = (TextView)findViewById(R.id.field_value);
		copyButton = (Button)findViewById(R.id.copy_button);
		starButton = (ToggleButton)findViewById(R.id.star_button);
		copyButton.setOnClickListener(this);

		super.onFinishInflate();
	}

	public void setFieldName (String s) {
		nameView.setText(s);
	}

	public void setFieldValue (String s) {
		this.value = s;

		if (scrambleEnabled && masked)
			valueView.setText("******");
		else
			valueView.setText(s);

		// Links are added only here, on the text just set, so a masked value gets no links.
		Linkify.addLinks(valueView, (Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES));

	}

	/**
	 * Changes only the display: true shows "******", false restores value; fields with masking off
	 * are untouched.
	 */
	public void setScrambleState(boolean hideOrShow) {
		masked = hideOrShow;
		if (scrambleEnabled)
			valueView.setText(hideOrShow? "******" : value);
	}


}
