/*
 * Runs a form for adding or editing a category: a title, an icon, and a list of field rows, each
 * with a name and a masking checkbox. onCreateView reads the "id" argument: -1 starts an empty
 * form with two rows, and any other id loads that stored category into rows. An icon is chosen in
 * IconGridActivity, and its index comes back through onActivityResult, which then posts message 2
 * to the handler. Saving reads every row, in display order, into the parallel fieldNames and
 * fieldMasking arrays, then passes the category to addType or saveType. Removing a row fades it
 * out and then posts message 1, which drops it from fieldHolder.
 */
package app.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.core.Category;
import app.core.DatabaseManager;
import app.core.FieldEntry;
import app.core.Utils;

import com.dv.pv.CategoryField;
import com.dv.pv.activity.IconGridActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AddEditCategoryFragment extends Fragment {
	
	
	LinearLayout iconHolder;
	LinearLayout fieldHolder;
	ImageView iconView;
	EditText titleInput;
	DatabaseManager database;
	
	Category category;
	
	/**
	 * -99 means no icon was picked in this session: createCategory then falls back to index 0, and
	 * updateCategory keeps the stored icon.
	 */
	int iconIndex = -99;

	/**
	 * -1 means add mode; any other value is the id passed to findTypeById.
	 */
	int categoryId;
	
	/**
	 * Set by the host through setCloseListener and cleared in onDestroyView; it is called after a
	 * successful save, on discard or home, and from the confirm dialog.
	 */
	CategoryListener closeListener;
	
	Vibrator vibrator;
	
	
	/**
	 * Receives messages from onActivityResult and from the row animation listeners; handleMessage
	 * uses fieldHolder, iconView and database, so it depends on onCreateView having run.
	 */
	android.os.Handler handler;
	/**
	 * Reseeded with the current time in onCreate; its next int becomes the id of each new
	 * category.
	 */
	Random random = new Random();
	
        
	public AddEditCategoryFragment() {
		// 1: remove a field row once it has faded out, 2: show the picked icon
		handler = new android.os.Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					View row = (View) msg.obj;
					if(row != null)
						fieldHolder.removeView(row);
					break;
				case 2:
					// When customIndex is -1, resId is used as a drawable resource id. Otherwise
					// path is decoded as an image file.
					FieldEntry e = database.icons.get(iconIndex);
					if(e.customIndex==-1)
						iconView.setImageResource(e.resId);
					else
						iconView.setImageBitmap(BitmapFactory.decodeFile(e.path));
					break;
				}
			}
		};
	}
	
	
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 1 matches pickIcon; "position" is an index into database.icons, the same
    	// index that createCategory and updateCategory read.
    	if(requestCode==1 && resultCode==Activity.RESULT_OK && data!=null) {
    		iconIndex = data.getIntExtra("position", -1);
    		handler.sendEmptyMessage(2);
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }




	@Override
	public void onCreate(Bundle savedInstanceState) {
		random.setSeed(System.currentTimeMillis());
		super.onCreate(savedInstanceState);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_edit_category, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Enables the save, add-field and discard items that onOptionsItemSelected handles.
		setHasOptionsMenu(true);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAsUpIndicator(null);
		
		View root = inflater.inflate(R.layout.addedit_category_layout, null);
		
		iconHolder = (LinearLayout) root.findViewById(R.id.icon_holder);
		// Relies on the static RecordsListActivity.database being set before this view is created.
		database = RecordsListActivity.database;
		iconView = (ImageView) root.findViewById(R.id.icon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickIcon();
			}
		});
		
		titleInput = (EditText) root.findViewById(R.id.category_title);
		
		fieldHolder = (LinearLayout) root.findViewById(R.id.field_holder);
		
		categoryId = getArguments().getInt("id", -1);
		// Each new form starts with two rows, which addFieldRow labels 1 and 2.
		if(categoryId==-1) {
			addFieldRow(); addFieldRow(); 
			actionBar.setTitle(R.string.add_category);
		}
		else {
			actionBar.setTitle(R.string.edit_category);
			loadCategory();
		}
		titleInput.requestFocus();
		return root;
	}
	
	
	
	@Override
	public void onDestroyView() {
		
		// hide IME keyboard if still visible
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the title field's window token to close any keyboard still open for this form.
        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

		closeListener = null;
		super.onDestroyView();
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_save_category:
			
		    // In edit mode the first operand is false, so only updateCategory runs; in add mode a
		    // successful createCategory short-circuits the rest. The listener fires only after a
		    // save returns true.
		    if(
		    	(categoryId==-1 && createCategory()) ||
		    	updateCategory()
		    ) closeListener.onClose();
		    
			break;

		case R.id.menu_category_add_field:
			// Caps the form at 50 rows; at 50 the device vibrates and a toast is shown instead.
			if(fieldHolder.getChildCount() < 50) {
				CategoryField ll = (CategoryField) addFieldRow();
				ll.nameInput.requestFocus();
			}
			else {
				if(vibrator!=null) vibrator.vibrate(50);
				Toast.makeText(getActivity(), getString(R.string.field_limit_reached), Toast.LENGTH_SHORT).show();
			}
			
			break;

		case android.R.id.home:
		case R.id.menu_discard_category:
			closeListener.onClose();
			break;

		}
		return super.onOptionsItemSelected(item);
	}


	
	/**
	 * A title that is blank after trimming is rejected with an error, focus and a short vibration,
	 * and nothing is written; otherwise a new category with a random id is built from the form.
	 */
	protected boolean createCategory() {
		if(TextUtils.isEmpty(titleInput.getText().toString().trim())) {
			titleInput.requestFocus();
			titleInput.setError(getString(R.string.title_cannot_be_empty));
			if(vibrator!=null) vibrator.vibrate(50);
			return false;
		}

		// One array entry per row in display order; with 3 rows, fieldNames and fieldMasking each
		// get indexes 0 to 2.
		int size = fieldHolder.getChildCount();

		category = new Category();
		// Any int value can come out here, negative ones included.
		category.id = random.nextInt();
		category.name = titleInput.getText().toString().trim();
		category.timestamp = System.currentTimeMillis();
		
		// if iconIndex is still negative, then assign it a default value
		if(iconIndex==-99) iconIndex=0;
		FieldEntry e = database.icons.get(iconIndex);
		// A built-in icon is stored by index. A file icon is marked by hasCustomIcon 1, with its
		// path in iconPath, and loadCategory relies on that marker.
		if(e.customIndex==-1) {
			category.iconIndex = iconIndex;
		}
		else {
			category.hasCustomIcon = 1;
			category.iconPath = e.path;
			category.iconFileName = e.fileName;
		}

		category.fieldNames = new String[size];
		category.fieldMasking = new boolean[size];

		for(int x=0; x<size; x++) {
			CategoryField ll = (CategoryField) fieldHolder.getChildAt(x);
			category.fieldNames[x] = ll.getFieldName().trim();
			category.fieldMasking[x] = ll.scrambleCheck.isChecked();
		}
		
		database.addType(category);

		return true;
	}

	/**
	 * Inflates a row, wires its remove button and labels it with nthfield plus the next position;
	 * with two rows present, the new one gets 3. Callers cast the result to CategoryField, so the
	 * layout root must be that class.
	 */
	protected View addFieldRow() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View ll = inflater.inflate(R.layout.category_field, null);
		ll.findViewById(R.id.removefield).setOnClickListener(new RemoveFieldClickListener(this, ll));
		EditText label = (EditText) ll.findViewById(R.id.field_name);
		label.setText(getString(R.string.nthfield)+" "+(fieldHolder.getChildCount()+1));
		fieldHolder.addView(ll);
		return ll;
	}

	/**
	 * True only when the title and every row name are blank after trimming. addFieldRow prefills
	 * row names, so a new form counts as not empty until the user clears them.
	 */
	public boolean isFormEmpty() {
		int count = fieldHolder.getChildCount();
		boolean fieldsFilled = false;

		for(int i=0; i<count; i++) {
			CategoryField ll = (CategoryField) fieldHolder.getChildAt(i);
			if(!TextUtils.isEmpty(ll.getFieldName().trim())) {
				fieldsFilled = true;
				break;
			}
		}

		return !(fieldsFilled || !TextUtils.isEmpty(titleInput.getText().toString().trim()) );
	}
	
	/**
	 * A single 300 ms fade from opaque to transparent, shared by every row of this fragment; each
	 * remove click attaches a new listener to it.
	 */
	AlphaAnimation fadeOut = new AlphaAnimation(1, 0);

	{ fadeOut.setDuration(300); }

	/**
	 * Asks before closing. OK calls the owner's closeListener, and cancel only dismisses.
	 */
	public static class ConfirmCloseDialogFragment extends DialogFragment {

		WeakReference<AddEditCategoryFragment> owner;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// owner is unset when the framework recreates the dialog, so the target fragment set
			// in showConfirmCloseDialog is used instead.
			if (owner == null) owner = new WeakReference<>((AddEditCategoryFragment) getTargetFragment());
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_close)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.confirm_close_msg)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					owner.get().closeListener.onClose();
				}
			})
			.create();
		}
    }

	public void showConfirmCloseDialog() {
		ConfirmCloseDialogFragment d = new ConfirmCloseDialogFragment();
		d.owner = new WeakReference<AddEditCategoryFragment>(this);
		d.setTargetFragment(this, 0);
		d.show(getActivity().getSupportFragmentManager(), "");
	}

	/**
	 * The result arrives in onActivityResult under request code 1.
	 */
	void pickIcon() {
		Intent i = new Intent(getActivity(), IconGridActivity.class);
		startActivityForResult(i, 1);
	}






	/**
	 * Rows get RestoredFieldClickListener. fieldMasking is indexed in step with fieldNames.
	 */
	protected void loadCategory() {
		// Rows are rebuilt from the stored arrays and use RestoredFieldClickListener for removal
		// instead of the listener that addFieldRow attaches.
		category = database.findTypeById(categoryId);
		titleInput.setText(category.name);
		String names[] = category.fieldNames;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for(int x=0; x<names.length; x++) {
			CategoryField ll = (CategoryField) inflater.inflate(R.layout.category_field, null);
			ll.findViewById(R.id.removefield).setOnClickListener(new RestoredFieldClickListener(this, ll));
			fieldHolder.addView(ll);
			ll.nameInput.setText(names[x]);
			ll.scrambleCheck.setChecked(category.fieldMasking[x]);
		}
		// hasCustomIcon 1 means the icon is decoded from iconPath; otherwise iconIndex selects an
		// entry in Utils.iconResIds.
		if(category.hasCustomIcon==1)
			iconView.setImageBitmap(BitmapFactory.decodeFile(category.iconPath));
		else
			iconView.setImageResource(Utils.iconResIds[category.iconIndex]);
	}

	
	/**
	 * Mirrors createCategory but keeps the existing id and does not vibrate on a blank title. The
	 * icon changes only if one was picked in this session.
	 */
	protected boolean updateCategory() {
		if(TextUtils.isEmpty(titleInput.getText().toString().trim())) {
			titleInput.requestFocus();
			titleInput.setError(getString(R.string.title_cannot_be_empty));
			return false;
		}

		int size = fieldHolder.getChildCount();

		category.name = titleInput.getText().toString().trim();
		category.timestamp = System.currentTimeMillis();
		
		if(iconIndex!=-99) {
			FieldEntry e = database.icons.get(iconIndex);
			if(e.customIndex==-1) {
				category.iconIndex = iconIndex;
				// Switching back to a built-in icon clears the file marker and file name.
				category.hasCustomIcon = 0;
				category.iconFileName = null;
			}
			else {
				category.hasCustomIcon = 1;
				category.iconPath = e.path;
				category.iconFileName = e.fileName;
			}
		}

		// The arrays are rebuilt from the current rows, so removed rows drop out and added rows
		// are appended in display order.
		category.fieldNames = new String[size];
		category.fieldMasking = new boolean[size];

		for(int x=0; x<size; x++) {
			CategoryField ll = (CategoryField) fieldHolder.getChildAt(x);
			category.fieldNames[x] = ll.getFieldName().trim();
			category.fieldMasking[x] = ll.scrambleCheck.isChecked();
		}

		// Writes the changed category back under its existing id.
		database.saveType(category);

		return true;
	}
	
	
	
	public void setCloseListener(CategoryListener closeListener) {
		this.closeListener = closeListener;
	}





	/**
	 * Implemented by the host to close or remove this form.
	 */
	public interface CategoryListener {
		void onClose();
	}
    
}
