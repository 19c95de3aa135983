/*
 * Shows the categories from the shared database in a grid: a tap opens the add/edit screen for
 * that category, and a long press highlights the cell and starts an action mode offering edit and
 * delete. While the view exists, the fragment's handler is registered with the database, and a
 * message with what equal to 1 reloads the list and the count in the subtitle. The static
 * selectedPosition and records fields carry the long-pressed position and the database to the
 * static delete dialog. That dialog looks the category up again in a fresh types list, so the
 * position must still point at the same category when the dialog opens and when OK is pressed.
 */
package app.category;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.core.Category;
import app.core.CategoryGridAdapter;
import app.core.DatabaseManager;
import app.core.Utils;

import com.dv.pv.activity.CategoryListActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment {
	/**
	 * Receives Up presses; set by the host through setNavigationListener and cleared in onDestroy.
	 */
	NavigationListener listener;

	GridView categoryGrid;
	CategoryGridAdapter categoryAdapter;
	/**
	 * Static so the static CategoryDeleteDialog and deleteSelectedCategory can read the
	 * long-pressed position; only the long-click listener writes it.
	 */
	static int selectedPosition;
	/**
	 * Static for the same reason; assigned from RecordsListActivity.database in onCreateView
	 * before anything reads it.
	 */
	static DatabaseManager records;
	/**
	 * Non-null only while the contextual bar for a long-pressed cell is open; onDestroyActionMode
	 * sets it back to null.
	 */
	ActionMode actionMode;

	public void setNavigationListener(NavigationListener listener) {
		this.listener = listener;
	}

	/**
	 * Up is passed to the listener, but the call still goes to the superclass, whose result is
	 * returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			listener.onHomePressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_category, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be CategoryListActivity; the bar is set to standard
		// navigation with a title and Up.
		androidx.appcompat.app.ActionBar bar = ((CategoryListActivity) getActivity()).getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(R.string.categories);
		// Without this, onCreateOptionsMenu is not called and the add-category menu never appears.
		setHasOptionsMenu(true);

		final View frag = inflater.inflate(R.layout.category_grid_layout, null);

		categoryGrid = (GridView) frag.findViewById(R.id.category_grid);
		categoryAdapter = new CategoryGridAdapter(getActivity());
		records = RecordsListActivity.database;
		// Removed again in onDestroy; until then, database changes post message 1 to this handler.
		records.addListener(handler);
		ArrayList<Category> listitems = records.getTypesCopy();
		categoryAdapter.setItems(listitems);
		// The subtitle is the n_categories text, a space and the size; for example, five
		// categories end in " 5".
		bar.setSubtitle(getString(R.string.n_categories) + " " + listitems.size());

		categoryGrid.setAdapter(categoryAdapter);

		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// The position is looked up in a fresh types list, not in the adapter, so both
				// must hold the categories in the same order.
				Category category = records.getTypesCopy().get(position);

				// Ending an open action mode first keeps the contextual bar from staying over the
				// edit screen.
				if (actionMode != null)
					actionMode.finish();

				((CategoryListActivity) getActivity()).openAddEditCategory(category.id);
			}
		});
		categoryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// An open mode ends first, so its onDestroyActionMode cannot reset the new highlight.
				if (actionMode != null)
					actionMode.finish();
				// The highlight comes from the adapter's own selectedPosition;
				// notifyDataSetChanged redraws the cells so it appears.
				categoryAdapter.selectedPosition = position;
				categoryAdapter.notifyDataSetChanged();

				// startSupportActionMode calls onCreateActionMode on actionModeCallback, which
				// inflates the edit and delete items.
				actionMode = ((CategoryListActivity) getActivity()).startSupportActionMode(actionModeCallback);
				Category category = (Category) categoryAdapter.getItem(position);
				actionMode.setTitle(category.name);
				selectedPosition = position;
				return true;
			}
		});
		return frag;
	}

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false because the menu is not changed after it is created.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The equals check ignores an ending mode that is not the current one, so a stale
			// callback cannot clear the highlight or null out a newer mode.
			if (mode != null && mode.equals(actionMode)) {
				categoryAdapter.selectedPosition = -1;
				categoryAdapter.notifyDataSetChanged();
				actionMode = null;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.edit_delete_category, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Category category;
			switch (item.getItemId()) {
            case R.id.menu_delete_category:
				// Delete only opens a confirmation dialog titled with the category name; the
				// category is removed later, when OK calls deleteSelectedCategory.
				category = records.getTypesCopy().get(selectedPosition);
				CategoryListFragment.CategoryDeleteDialog.newInstance(category.name).show(getActivity().getSupportFragmentManager(), "");
                break;
            case R.id.menu_edit_category:
				category = records.getTypesCopy().get(selectedPosition);
				((CategoryListActivity) getActivity()).openAddEditCategory(category.id);
                break;
            default:
				return false;
            }
			// Finishing runs onDestroyActionMode, which clears the highlight, but selectedPosition
			// keeps its value for the delete dialog.
			mode.finish(); // Action picked, so close the CAB
			return true;
		}
	};
	/**
	 * Reloads the types, redraws the grid and updates the count in the subtitle; any code other
	 * than 1 is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {

				ArrayList<Category> listitems = records.getTypesCopy();
				categoryAdapter.setItems(listitems);
				categoryAdapter.notifyDataSetChanged();
				((CategoryListActivity) getActivity()).getSupportActionBar()
						.setSubtitle(getString(R.string.n_categories) + " " + listitems.size());
			}
		};
	};

	/**
	 * Deletes by the id found at the stored position in a fresh types list, not by any id held in
	 * the adapter.
	 */
	public static void deleteSelectedCategory() {
		records.deleteType(records.getTypesCopy().get(selectedPosition).id);
	}

	public static class CategoryDeleteDialog extends DialogFragment {
		/**
		 * Only the title goes into the arguments; the icon is found from the static position each
		 * time the dialog is built.
		 */
		public static CategoryDeleteDialog newInstance(String title) {
			CategoryDeleteDialog frag = new CategoryDeleteDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			Category category = records.getTypesCopy().get(selectedPosition);

			BitmapDrawable bm;
			// custom icons are stored as image files, built-in ones are resources
			if (category.hasCustomIcon == 1) {
				bm = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(category.iconPath));
			} else {
				bm = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), Utils.iconResIds[category.iconIndex]));
			}

			return new AlertDialog.Builder(getActivity()).setIcon(bm).setTitle(title).setMessage(R.string.delete_cat_confirmation)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteSelectedCategory();
						}

					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						// Does nothing beyond the dialog's default dismissal.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
	}

	/**
	 * Implemented by the host to handle the Up button.
	 */
	public interface NavigationListener {
		void onHomePressed();
	}

	@Override
	public void onDestroy() {
		listener = null;
		// Pairs with addListener in onCreateView, so the database no longer posts to this
		// fragment's handler once it is destroyed.
		records.removeListener(handler);
		super.onDestroy();
	}

}
