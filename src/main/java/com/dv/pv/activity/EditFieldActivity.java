/*
 * Edits one field's name and its scramble flag, and returns both to the caller as the value and
 * scramble result extras. The picker dialog offers every field name found in the categories and
 * records held by RecordsListActivity.database. The names are deduplicated and sorted with the
 * locale collator. The OK menu item rejects an empty name with an error on the input; the up arrow
 * and the discard item return RESULT_CANCELED.
 */
package com.dv.pv.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gs.saveitplus.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.core.Category;
import app.core.EntryItem;

public class EditFieldActivity extends TimeoutActivity {

    /**
     * Filled once in setupViews; the picker's click handler indexes it by the tapped position, so
     * the dialog must show this same array in this order.
     */
    CharSequence[] fieldNames;
    EditText fieldNameInput;
    CheckBox scrambleCheckBox;
    Button pickerButton;

    private void setupViews() {
        fieldNameInput = (EditText) findViewById(R.id.fieldName);
        pickerButton = (Button) findViewById(R.id.fieldNamePicker);
        scrambleCheckBox = (CheckBox) findViewById(R.id.field_scramble);

        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(1);
            }
        });

        Intent input = getIntent();
        // The value and scramble extras prefill the form; a missing value gives null text, which
        // the field shows as empty.
        fieldNameInput.setText(input.getStringExtra("value"));
        scrambleCheckBox.setChecked(input.getBooleanExtra("scramble", false));

        // The picker offers the union of the field names of every category and every record.
        // The set drops duplicates.
        HashSet<CharSequence> hs = new HashSet<CharSequence>();
        // RecordsListActivity.database must already be set when this screen opens; the copies are
        // read only once, here.
        ArrayList<Category> cats = RecordsListActivity.database.getTypesCopy();

        for (int i = 0; i < cats.size(); i++) {
            CharSequence[] tcfields = cats.get(i).fieldNames;
            for (int j = 0; j < tcfields.length; j++) hs.add(tcfields[j]);
        }
        ArrayList<EntryItem> cards = RecordsListActivity.database.getCardsCopy();
        for (int i = 0; i < cards.size(); i++) {
            CharSequence[] cardFields = cards.get(i).fieldNames;
            for (int j = 0; j < cardFields.length; j++) hs.add(cardFields[j]);
        }

        // The array is sized to the set so every name fits; a HashSet iterates in no fixed order,
        // hence the sort that follows.
        fieldNames = new String[hs.size()];
        int index = 0;
        for (CharSequence s : hs) fieldNames[index++] = s;
        // The collator orders by the locale's rules, e.g. "apple" before "Banana", where plain
        // char order would put "Banana" first.
        Arrays.sort(fieldNames, Collator.getInstance());

        fieldNameInput.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Green);

        //this line makes the left arrow available in actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.edit_field_layout);
        setupViews();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops the items from piling up, since this runs each time the menu is
        // prepared.
        menu.clear();
        getMenuInflater().inflate(R.menu.edit_field, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.pick_field_name));
                // Tapping a name replaces the input text, and the dialog closes itself after the
                // pick.
                builder.setItems(fieldNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fieldNameInput.setText(fieldNames[which]);
                    }
                });
                dialog = builder.create();
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //android.home = arrow button
        if (id == android.R.id.home || id == R.id.menu_discard_changes) {
            setResult(RESULT_CANCELED);
            finish();
        } else if( id ==  R.id.menu_field_ok) {
            String fieldName = fieldNameInput.getText().toString();
            // Only an exactly empty string is rejected; a name made only of spaces passes.
            if (fieldName.equals("")) {
                fieldNameInput.setError(getString(R.string.field_cannot_be_empty));
                // Returning true consumes the click and keeps the screen open for the user to
                // correct the name.
                return true;
            } else {
                Intent i = new Intent();
                i.putExtra("value", fieldName);
                i.putExtra("scramble", scrambleCheckBox.isChecked());
                // The result uses the same keys as the launch extras: the name as typed and the
                // checkbox state.
                setResult(RESULT_OK, i);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
