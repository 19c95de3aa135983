package com.dv.pv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gs.saveitplus.R;

/**
 * One field row of the category form: the field name and whether its value is masked.
 */
public class CategoryField extends LinearLayout {

	public EditText nameInput;
	public CheckBox scrambleCheck;

	public CategoryField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		nameInput = (EditText) findViewById(R.id.field_name);
		scrambleCheck = (CheckBox) findViewById(R.id.field_scramble);
	}

	public String getFieldName() {
		return nameInput.getText().toString();
	}
}
