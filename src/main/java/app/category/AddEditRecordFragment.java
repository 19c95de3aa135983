/*
 * Builds the form for adding a new record or editing an existing one, and reads and writes records
 * through the database held on RecordsListActivity. onCreateView loads the record when the "id"
 * argument is not -1, lists the types and wires the type spinner. Each new spinner pick runs
 * applyType, which shows the type's icon and renames, adds or trims the field rows. Icon picking
 * and field-name editing go through child activities whose results return to onActivityResult as
 * requests 1 and 2. Saving copies the title, note and every field row into a new or the existing
 * record, and each close path calls closeListener, which must be set before any of them runs.
 */
package app.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dv.pv.FieldView;
import com.dv.pv.activity.EditFieldActivity;
import com.dv.pv.activity.IconGridActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import app.core.Category;
import app.core.CategorySpinnerAdapter;
import app.core.DatabaseManager;
import app.core.EntryItem;
import app.core.FieldEntry;
import app.core.Utils;

public class AddEditRecordFragment extends Fragment {

	EditText titleEdit;
	LinearLayout fieldHolder;
	Spinner typeSpinner;
	EditText noteEdit;
	ImageView iconView;
	
	/**
	 * A copy of the database types taken in onCreateView, used to look up type ids and to find
	 * spinner positions.
	 */
	protected ArrayList<Category> types;
	/**
	 * The field row whose name is open in EditFieldActivity; it is set on the click that starts
	 * request 2 and read when that result arrives.
	 */
	protected FieldView editingField;
	
	// -99: icon left unchanged, -1: icon of the selected type, otherwise index of a picked icon
	int iconIndex = -99;
	
	Vibrator vibrator;
	Random random = new Random();
	
	EntryItem record;
	Category selectedType;
	int typeId;
	/**
	 * Stays -99 until onCreateView runs; then -1 means add mode and any other value is the id of
	 * the record being edited.
	 */
	int recordId = -99;
	/**
	 * Stays 0 until the first applyType in edit mode, so the record's own rows replace the type's
	 * default rows only once.
	 */
	int fieldsLoaded = 0;
	
	/**
	 * Every row's remove button shares this one animation, and each click points its listener at
	 * the row just clicked.
	 */
	AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
	
	protected DatabaseManager recordStore;
	public CloseListener closeListener;
	
	public AddEditRecordFragment() {
		fadeOut.setDuration(300);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vibrator=(Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		setHasOptionsMenu(true);
		// Seeded from the clock because the random ids of new records at saveNewRecord come from
		// this generator.
		random.setSeed(System.currentTimeMillis());
		recordStore = RecordsListActivity.database;
		// A missing "id" argument gives -1, which is add mode; the arguments bundle itself must be
		// present.
		recordId = getArguments().getInt("id", -1);
		
		if (recordId != -1) {
			record = RecordsListActivity.database.findCardById(recordId);
		}
		
		View view = inflater.inflate(R.layout.addcard, null);
		noteEdit = (EditText) view.findViewById(R.id.note);
		iconView = (ImageView) view.findViewById(R.id.icon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				pickIcon();
			}
		});
		titleEdit = (EditText) view.findViewById(R.id.title);
		fieldHolder = (LinearLayout) view.findViewById(R.id.field_holder);
		typeSpinner = (Spinner) view.findViewById(R.id.type_selector);
		types = RecordsListActivity.database.getTypesCopy();
		
		        // A second, separate copy that only the adapter holds, so the lookups on types and
		        // the spinner's list stay apart.
		        ArrayList<Category> spinnerTypes = RecordsListActivity.database.getTypesCopy();
		
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(null);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		
		CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(getActivity());
		adapter.setCategories(spinnerTypes);
		typeSpinner.setAdapter(adapter);
			
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes a fresh copy of the types, so the adapter's order must
				// match getTypesCopy order. The early return skips a reselection of the type
				// already applied, so its rows are not rebuilt.
				Category cc = RecordsListActivity.database.getTypesCopy().get(position);
				if (selectedType != null && selectedType.id == cc.id) return;
				typeId = cc.id;
				applyType();				
			}
			public void onNothingSelected(AdapterView<?> p) {}
		});
		
		// In edit mode fillFromRecord fills the form now, and applyType runs it once more on the
		// first selection so the type's defaults do not replace the record's rows.
		if (recordId != -1) {
			selectRecordType();
			fillFromRecord();
			ab.setTitle(R.string.edit_record);
		} else {
			ab.setTitle(R.string.add_record);
			selectSavedType();
		}
		
		return view;
	}
	
	
	/**
	 * Clears every row and rebuilds the form from record. Resetting iconIndex to -99 makes a later
	 * save keep the stored icon unless another is picked.
	 */
	private void fillFromRecord() {		
		fieldHolder.removeAllViews();
		titleEdit.setText(record.title);
		iconIndex = -99;
		// hasCustomIcon 1 means the icon is an image file at iconPath; otherwise iconIndex indexes
		// Utils.iconResIds.
		if (record.hasCustomIcon == 1) {
			iconView.setImageBitmap(
					BitmapFactory.decodeFile(record.iconPath));
		} else {
			iconView.setImageResource(Utils.iconResIds[record.iconIndex]);
		}
		// fieldNames, fieldValues and fieldMasking are parallel arrays holding each field's name, value
		// and scramble flag.
		for (int i=0; i<record.fieldNames.length; i++) {
			// addFieldView gives the row a default "Field n" name, which the next two lines
			// overwrite with the record's data.
			FieldView fv = (FieldView)addFieldView(false);
			fv.setFieldValue(record.fieldValues[i]);
			fv.setFieldName(record.fieldNames[i]);
			fv.scrambled = record.fieldMasking[i];
		}
		noteEdit.setText(record.note);		
	}
	
	
	/**
	 * Reads the last used type id from preferences. When that id is 0 or no longer among the
	 * types, the loop ends with i equal to size, so the flag rather than i decides whether to
	 * select.
	 */
	private void selectSavedType() {
		int t = getSavedInt("selectedtype", 0);
		if (t != 0) {
			int size = types.size();
			boolean selected = false;
			int i=0;
			while (i<size) {
				if (types.get(i).id == t) {
					selected = true;
					break;
				}
				i++;
			}
			if (selected) {
				typeSpinner.setSelection(i);
			}
		}
	}
	
	
	/**
	 * If record.type matches no type, the spinner keeps its default position.
	 */
	private void selectRecordType() {
		for (int i=0; i<types.size(); i++) {
			if (types.get(i).id == record.type) {
				typeSpinner.setSelection(i);
				break;
			}
		}
	}
	
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_record_add_field:			
			// Rows are capped at 50; a tap on the 51st vibrates for 50 ms and shows a toast
			// instead.
			if (fieldHolder.getChildCount() < 50) {
				addFieldView(true);
			} else {
				if (vibrator != null) {
					vibrator.vibrate(50);
				}
				Toast.makeText(getActivity(), getString(R.string.field_limit_reached), Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.menu_save_record:
			if (recordId == -1) {
				saveNewRecord();
			} else {
				updateRecord();
			}
			break;
			
		// Up and discard act alike: an empty form closes at once, anything typed asks first.
		case android.R.id.home:
		case R.id.menu_discard_record:
			if (isFormEmpty()) {
				closeListener.onClose();
			} else {
				confirmDiscard();
			}
			break;
		}
		return super.onOptionsItemSelected(item);	
	}
	
	
	protected void saveNewRecord() {
		EntryItem newCard = new EntryItem();
		// A title that is empty after trimming saves nothing; the title shows an error and the
		// device vibrates.
		if (!TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
			newCard.id = random.nextInt();
			newCard.title = titleEdit.getText().toString().trim();
			newCard.note = noteEdit.getText().toString().trim();
			
			// Every child of fieldHolder is a FieldView row, and row order becomes array order.
			int nf = fieldHolder.getChildCount();
			newCard.fieldNames = new String[nf];
			newCard.fieldValues = new String[nf];
			newCard.fieldMasking = new boolean[nf];
			
			if (nf > 0) {
				for (int i=0; i<nf; i++) {
					FieldView fv = (FieldView)fieldHolder.getChildAt(i);
					newCard.fieldNames[i] = fv.getFieldName().trim();
					newCard.fieldValues[i] = fv.getFieldValue().trim();
					newCard.fieldMasking[i] = fv.scrambled;
				}
			}
			
			newCard.type = typeId;
			
			// An icon picked in this session wins over the type's icon. An icon entry with
			// customIndex -1 is a built-in resource, stored by index with hasCustomIcon 0; any other
			// entry is a file, stored with hasCustomIcon 1.
			if (iconIndex != -1 && iconIndex != -99) {
				FieldEntry fe = recordStore.icons.get(iconIndex);				
				if (fe.customIndex == -1) {
					newCard.iconIndex = iconIndex;
					newCard.hasCustomIcon = 0;
				} else {
					newCard.hasCustomIcon = 1;
					newCard.iconPath = fe.path;
					newCard.iconFileName = fe.fileName;
				}				
			} else if (selectedType.hasCustomIcon != 1) {
				newCard.hasCustomIcon = 0;
				newCard.iconIndex = selectedType.iconIndex;
			} else {				
				newCard.hasCustomIcon = 1;
				newCard.iconPath = selectedType.iconPath;
				newCard.iconFileName = selectedType.iconFileName;
			}
			
			RecordsListActivity.database.addCard(newCard);
			Toast.makeText(getActivity(), R.string.record_added, Toast.LENGTH_SHORT).show();
			closeListener.onClose();
		} else {
			titleEdit.requestFocus();
			titleEdit.setError(getString(R.string.title_cannot_be_empty));
			if (vibrator != null) {
				vibrator.vibrate(50);
			}
		}
	}
	
	
	@Override public void onDestroy() {
		// Hides the soft keyboard shown for this form's window.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
		super.onDestroy();
	}
	
	
	// 1: remove the field view in msg.obj, 2: show the picked icon
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				View vv = (View)msg.obj;
				if (vv != null) {
					fieldHolder.removeView(vv);
				}
				break;
			
			case 2:
				// Built-in entries carry their resource id in resId; other entries are decoded
				// from the file at path.
				FieldEntry fe = recordStore.icons.get(iconIndex);
				if (fe.customIndex == -1) {
					iconView.setImageResource(fe.resId);
				} else {
					iconView.setImageBitmap(BitmapFactory.decodeFile(fe.path));
				}
				break;
			}
		};
	};
	
	
	/**
	 * Appends a new row to the end of the holder; the layout's root must be a FieldView. Its
	 * default name counts rows, so a third row is "Field 3". Tapping the name opens
	 * EditFieldActivity as request 2 with the row's name and scramble flag.
	 */
	protected View addFieldView(boolean focusValue) {
		final View field = getActivity().getLayoutInflater().inflate(R.layout.field_name_value, null);
		// Each row gets its own remove listener, which holds that row.
		field.findViewById(R.id.removefield).setOnClickListener(new RemoveFieldListener(this, field));
		
		fieldHolder.addView(field);
		
		if (focusValue) {
			EditText vv = (EditText)field.findViewById(R.id.field_value_edit);
			vv.requestFocus();
		}
		((FieldView)field).setFieldName("Field " + fieldHolder.getChildCount());
		
		field.findViewById(R.id.field_name_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editingField = (FieldView)field;
				Intent it = new Intent(getActivity(), EditFieldActivity.class);
				it.putExtra("value", editingField.getFieldName());
				it.putExtra("scramble", editingField.scrambled);
				startActivityForResult(it, 2);
			}
		});
		return field;
	}
	
	
	/**
	 * Finds the type whose id is typeId, the last match winning, and sets iconIndex to -1 so a
	 * save uses the type's icon. The rows are then matched to the type's field names.
	 */
	protected void applyType() {		
		for (int i=0; i<types.size(); i++) {
			if (types.get(i).id == typeId) {
				selectedType = types.get(i);
			}
		}
		
		if (selectedType != null) {
			iconIndex = -1;
			
			if (selectedType.hasCustomIcon == 1) {
				iconView.setImageBitmap(BitmapFactory.decodeFile(selectedType.iconPath));
			} else {
				iconView.setImageResource(Utils.iconResIds[selectedType.iconIndex]);
			}
			
			// With 2 rows and 4 names, rows 0 and 1 are renamed and rows 2 and 3 added. With 5
			// rows and 3 names, rows 0 to 2 are renamed and rows 3 and 4 are removed only if their
			// values are empty.
			int vcount = fieldHolder.getChildCount();
			int ncount = selectedType.fieldNames.length;
			int i;					
			if (vcount < ncount) {
				for (i=0; i<vcount; i++) {
					FieldView vv = (FieldView)fieldHolder.getChildAt(i);
					vv.setFieldName(selectedType.fieldNames[i]);
					vv.scrambled = selectedType.fieldMasking[i];
				}
				
				View v;
				EditText ev;
				for (i=vcount; i<ncount; i++) {
					v = addFieldView(false);
					ev = (EditText)v.findViewById(R.id.field_value_edit);
					// Focus moves into each added value box in turn, but titleEdit takes focus at
					// the end of applyType.
					ev.requestFocus();
					((FieldView)v).setFieldName(selectedType.fieldNames[i]);
					// Row i is the one just added, since rows from vcount on are appended in
					// order.
					FieldView vv = (FieldView)fieldHolder.getChildAt(i);
					vv.scrambled = selectedType.fieldMasking[i];
				}				
			}
			
			if (ncount <= vcount) {
				FieldView vv;
				for (i=0; i<ncount; i++) {
					vv = (FieldView)fieldHolder.getChildAt(i);
					vv.setFieldName(selectedType.fieldNames[i]);
					vv.scrambled = selectedType.fieldMasking[i];
				}
				
				// drop empty fields beyond those of the type
				for (; i<fieldHolder.getChildCount(); i++) {
					vv = (FieldView)fieldHolder.getChildAt(i);
					if (vv.getFieldValue().equals("")) {
						fieldHolder.removeViewAt(i);
						// Removing a row moves the next one into slot i, so i is stepped back to
						// check it.
						i--;
					}
				}
			}
		}
		
		// Only the first applyType in edit mode refills from the record; later type changes keep
		// what the user has typed.
		if (fieldsLoaded == 0) {
			if (recordId != -1) {
				fillFromRecord();
				fieldsLoaded++;
			}
		}
		
		titleEdit.requestFocus();
	}
	
	
	/**
	 * True only when every field value, the title and the note are blank after trimming; field
	 * names are not checked.
	 */
	public boolean isFormEmpty() {
		boolean empty = true;
		int n = fieldHolder.getChildCount();
		FieldView fv;
		
		for (int i=0; i<n; i++) {
			fv = (FieldView)fieldHolder.getChildAt(i);
			if (!TextUtils.isEmpty(fv.getFieldValue().trim())) {
				empty = false;
				break;
			}
		}
		
		if (empty) {
			empty = TextUtils.isEmpty(titleEdit.getText().toString().trim());
		}
		if (empty) {
			empty = TextUtils.isEmpty(noteEdit.getText().toString().trim());
		}
		return empty;
	}
	
	
	/**
	 * The owner goes in as a weak reference and as the target fragment. A dialog rebuilt by the
	 * framework loses ownerRef, and onCreateDialog restores it from the target.
	 */
	public void confirmDiscard() {
		ConfirmCloseDialog dial = new ConfirmCloseDialog();
		dial.ownerRef = new WeakReference<AddEditRecordFragment>(this);
		dial.setTargetFragment(this, 0);
		dial.show(getActivity().getSupportFragmentManager(), "");
	}
	
	
	public static class ConfirmCloseDialog extends DialogFragment {
		
		WeakReference<AddEditRecordFragment> ownerRef;
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {			
			if (ownerRef == null) ownerRef = new WeakReference<>((AddEditRecordFragment) getTargetFragment());
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_close)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirm_close_msg)
			.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {}
				})
			.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int w) {
						// OK closes the form without saving.
						ownerRef.get().closeListener.onClose();
					}			
				})
			.create();
		}
	}
	
	
	/**
	 * Reads from the private "db_preferences" file, returning defval when the key is absent.
	 */
	public int getSavedInt(String key, int defval) {
		SharedPreferences options = getActivity().getSharedPreferences("db_preferences", Context.MODE_PRIVATE);
		return options.getInt(key, defval);
	}
	
	void pickIcon() {
		startActivityForResult(new Intent(getActivity(), IconGridActivity.class), 1);
	}
	
	
	/**
	 * Rewrites the record in place and saves it with saveCard. iconIndex -99 keeps the stored
	 * icon, -1 takes the type's icon, and any other value takes that icon entry.
	 */
	protected void updateRecord() {
		if (!TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
			record.title = titleEdit.getText().toString().trim();
			record.note = noteEdit.getText().toString().trim();
			
			int nf = fieldHolder.getChildCount();
			record.fieldNames = new String[nf];
			record.fieldValues = new String[nf];
			record.fieldMasking = new boolean[nf];
			
			if (nf > 0) {
				for (int i=0; i<nf; i++) {
					FieldView fv = (FieldView)fieldHolder.getChildAt(i);
					record.fieldNames[i] = fv.getFieldName().trim();
					record.fieldValues[i] = fv.getFieldValue().trim();
					record.fieldMasking[i] = fv.scrambled;
				}
			}
			
			if (iconIndex != -99) {
				if (iconIndex == -1) {
					if (selectedType.hasCustomIcon != 1) {
						record.hasCustomIcon = 0;
						record.iconIndex = selectedType.iconIndex;
					} else {
						record.hasCustomIcon = 1;
						record.iconPath = selectedType.iconPath;
						record.iconFileName = selectedType.iconFileName;
					}
				} else {
					FieldEntry fe = recordStore.icons.get(iconIndex);				
					if (fe.customIndex == -1) {
						record.iconIndex = iconIndex;
						record.hasCustomIcon = 0;
						// A built-in icon needs no file name, so the old one is cleared.
						record.iconFileName = null;
					} else {
						record.hasCustomIcon = 1;
						record.iconPath = fe.path;
						record.iconFileName = fe.fileName;
					}
				}				
			}
			record.type = typeId;
			RecordsListActivity.database.saveCard(record, true);
			Toast.makeText(getActivity(), R.string.record_updated, Toast.LENGTH_SHORT).show();
			closeListener.onClose();
		} else {
			titleEdit.requestFocus();
			titleEdit.setError(getString(R.string.title_cannot_be_empty));
		}
	}
	
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Request 1 returns from the icon grid and request 2 from the field name editor.
		switch (reqCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The picked grid position becomes iconIndex, and the image is then redrawn
					// through handler message 2.
					iconIndex = data.getIntExtra("position", -1);
					handler.sendEmptyMessage(2);
				}				
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				String res = data.getStringExtra("value");
				if (res != null) {
					editingField.setFieldName(res);
					// The scramble flag is false when the editor returns without it.
					editingField.scrambled = data.getBooleanExtra("scramble", false);
				}				
			}
			break;
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_edit_record, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	/**
	 * Called after a save, after a confirmed discard, or when leaving an empty form.
	 */
	public interface CloseListener {		
		public void onClose();		
	}
}
