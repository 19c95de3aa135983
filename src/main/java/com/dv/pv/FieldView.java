package com.dv.pv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gs.saveitplus.R;

/**
 * One field row of the record form: its name, its value and whether the value is masked.
 */
public class FieldView extends LinearLayout {

	public boolean scrambled;

	public FieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getFieldName() {
		return ((TextView) findViewById(R.id.field_name_text)).getText().toString();
	}

	public void setFieldName(String name) {
		((TextView) findViewById(R.id.field_name_text)).setText(name);
	}

	public String getFieldValue() {
		return ((EditText) findViewById(R.id.field_value_edit)).getText().toString();
	}

	public void setFieldValue(String value) {
		((EditText) findViewById(R.id.field_value_edit)).setText(value);
	}
}
