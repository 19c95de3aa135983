/*
 * Tests the categories grid and the category form by clicking through them, then checks results
 * against a copy of the vault read from disk rather than the one in memory. The icon picker is
 * driven by hand: the form's for-result intent launches the picker as its own activity, and the
 * picker's result is fed back to the form. Counts start from the eight categories a fresh vault
 * has.
 */
package com.dv.pv;

import static com.dv.pv.VaultTestSupport.launch;
import static com.dv.pv.VaultTestSupport.nextStarted;
import static com.dv.pv.VaultTestSupport.openNext;
import static com.dv.pv.VaultTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dv.pv.activity.AddEditCategory;
import com.dv.pv.activity.AddEditRecordActivity;
import com.dv.pv.activity.CategoryListActivity;
import com.dv.pv.activity.IconGridActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.gs.saveitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.core.Category;
import app.core.DatabaseManager;
import app.core.EntryItem;
import app.core.FieldEntry;

/** Jobs 10-12: the categories grid, adding, editing and deleting a category, the icon picker. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the vault from disk again and takes the last category with the given name, or null
	 * when none has it. It flushes that copy before returning, so a test checks what was saved.
	 */
	private static Category stored(String name) {
		DatabaseManager vault = VaultTestSupport.reread();
		Category found = null;
		for (Category category : vault.getTypes())
			if (category.name.equals(name))
				found = category;
		vault.flush();
		return found;
	}

	private static CategoryListActivity openGrid(RecordsListActivity list) {
		shadowOf(list).clickMenuItem(R.id.menu_categories);
		return openNext(CategoryListActivity.class);
	}

	/**
	 * Finds the position in the grid adapter of the category with this name; a name that isn't
	 * found fails the test instead of returning a bad index.
	 */
	private static int cellOf(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((Category) grid.getAdapter().getItem(i)).name.equals(name))
				return i;
		throw new AssertionError("no category " + name);
	}

	/** Opens the icon picker from screen, taps the icon at position and hands the result back. */
	private static void pickIcon(Activity screen, int position) {
		screen.findViewById(R.id.icon).performClick();
		// The same intent that launches the picker is later used to pair the picker's result with
		// the form's request.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		IconGridActivity icons = launch(IconGridActivity.class, pick);
		((GridView) icons.findViewById(R.id.icon_grid)).performItemClick(null, position, 0);
		// receiveResult delivers the picker's result code and data to the form, as
		// onActivityResult would.
		shadowOf(screen).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		waitFor(() -> true);
	}

	@Test
	public void gridShowsTheDefaultCategories() {
		CategoryListActivity grid = openGrid(VaultTestSupport.startToList());
		// A fresh vault shows eight categories, and the subtitle repeats the count.
		assertEquals(8, ((GridView) grid.findViewById(R.id.category_grid)).getAdapter().getCount());
		assertEquals("Categories: 8", grid.getSupportActionBar().getSubtitle());

		// turned: one grid, which still leaves by home
		CategoryListActivity turned = VaultTestSupport.rotate(grid);
		// After rotation the activity must hold one fragment, not a second grid added over the
		// restored one.
		assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
		shadowOf(turned).clickMenuItem(android.R.id.home);
		assertTrue(turned.isFinishing());
	}

	@Test
	public void categoryIsAddedWithMaskedFieldAndIconThenEdited() {
		CategoryListActivity grid = openGrid(VaultTestSupport.startToList());
		shadowOf(grid).clickMenuItem(R.id.menu_add_category);
		AddEditCategory add = openNext(AddEditCategory.class);
		shadowOf(add).clickMenuItem(R.id.menu_save_category);
		// Saving with an empty title sets an error on the title field and keeps the form open.
		assertEquals(app.getString(R.string.title_cannot_be_empty), ((EditText) add.findViewById(R.id.category_title)).getError().toString());

		((EditText) add.findViewById(R.id.category_title)).setText("Wifi");
		// A new form starts with two field rows, which become Network and Key, with the second one
		// masked.
		LinearLayout fields = add.findViewById(R.id.field_holder);
		((CategoryField) fields.getChildAt(0)).nameInput.setText("Network");
		((CategoryField) fields.getChildAt(1)).nameInput.setText("Key");
		((CategoryField) fields.getChildAt(1)).scrambleCheck.setChecked(true);
		// Adds a third row only so that it can be removed again.
		shadowOf(add).clickMenuItem(R.id.menu_category_add_field);
		fields.getChildAt(2).findViewById(R.id.removefield).performClick();
		// Advances the main looper by one second so any delayed removal runs before the row count
		// is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitFor(() -> fields.getChildCount() == 2);
		// Picking position 5 is stored as iconIndex 5.
		pickIcon(add, 5);
		shadowOf(add).clickMenuItem(R.id.menu_save_category);
		waitFor(add::isFinishing);

		Category wifi = stored("Wifi");
		assertEquals(5, wifi.iconIndex);
		assertEquals("Network", wifi.fieldNames[0]);
		assertEquals("Key", wifi.fieldNames[1]);
		// The masking flags follow the rows: the first is unmasked and the second is masked.
		assertTrue(!wifi.fieldMasking[0] && wifi.fieldMasking[1]);

		GridView cells = grid.findViewById(R.id.category_grid);
		// The eight defaults plus Wifi make nine cells.
		waitFor(() -> cells.getAdapter().getCount() == 9);
		cells.performItemClick(null, cellOf(cells, "Wifi"), 0);
		AddEditCategory edit = openNext(AddEditCategory.class);
		EditText title = edit.findViewById(R.id.category_title);
		assertEquals("Wifi", title.getText().toString());
		title.setText("Home wifi");
		shadowOf(edit).clickMenuItem(R.id.menu_save_category);
		waitFor(edit::isFinishing);
		// The rename keeps the same id, so editing updates the category instead of adding one.
		assertEquals(wifi.id, stored("Home wifi").id);
	}

	@Test
	public void unsavedCategoryAsksBeforeClosing() {
		CategoryListActivity grid = openGrid(VaultTestSupport.startToList());
		shadowOf(grid).clickMenuItem(R.id.menu_add_category);
		AddEditCategory add = openNext(AddEditCategory.class);
		// Back on an untouched new form still asks before closing.
		add.onBackPressed();
		VaultTestSupport.confirm();
		waitFor(add::isFinishing);

		// turned while it asks: the rebuilt question closes the rebuilt form
		shadowOf(grid).clickMenuItem(R.id.menu_add_category);
		AddEditCategory again = openNext(AddEditCategory.class);
		((EditText) again.findViewById(R.id.category_title)).setText("Draft");
		again.onBackPressed();
		// The question is still open when the form rotates; confirm() answers the rebuilt
		// question, which must close the rebuilt form.
		AddEditCategory turned = VaultTestSupport.rotate(again);
		VaultTestSupport.confirm();
		waitFor(turned::isFinishing);
	}

	@Test
	public void categoryIsDeletedThroughTheLongPressMenu() {
		CategoryListActivity grid = openGrid(VaultTestSupport.startToList());
		GridView cells = grid.findViewById(R.id.category_grid);
		// A long press opens an action menu; its delete item is found among the window's views and
		// clicked.
		cells.getOnItemLongClickListener().onItemLongClick(cells, null, cellOf(cells, "Birthday"), 0);
		waitFor(() -> grid.getWindow().getDecorView().findViewById(R.id.menu_delete_category) != null);
		grid.getWindow().getDecorView().findViewById(R.id.menu_delete_category).performClick();
		VaultTestSupport.confirm();
		// Eight categories minus Birthday leaves seven cells, and the copy on disk no longer has
		// it.
		waitFor(() -> cells.getAdapter().getCount() == 7);
		assertNull(stored("Birthday"));
	}

	@Test
	public void importedIconServesACategoryAndItsRecordsAfterAReload() throws Exception {
		CategoryListActivity grid = openGrid(VaultTestSupport.startToList());
		// importIcon returns the new icon's index in database.icons, and the same number is used
		// as its position in the picker.
		int imported = VaultTestSupport.importIcon();
		FieldEntry entry = RecordsListActivity.database.icons.get(imported);
		// A customIndex other than -1 marks an imported icon, and its file exists on disk.
		assertNotEquals(-1, entry.customIndex);
		assertTrue(new File(entry.path).exists());
		shadowOf(grid).clickMenuItem(R.id.menu_add_category);
		AddEditCategory add = openNext(AddEditCategory.class);
		((EditText) add.findViewById(R.id.category_title)).setText("Cards");
		pickIcon(add, imported);
		shadowOf(add).clickMenuItem(R.id.menu_save_category);
		waitFor(add::isFinishing);
		// A category given an imported icon is stored with hasCustomIcon set to 1.
		assertEquals(1, stored("Cards").hasCustomIcon);

		RecordsListActivity list = launch(RecordsListActivity.class, new Intent());
		// A new list loads the vault in the background, so the add button is used only after both
		// records and categories have loaded.
		waitFor(() -> RecordsListActivity.database.cardsLoaded && RecordsListActivity.database.typesLoaded);
		list.findViewById(R.id.fab).performClick();
		AddEditRecordActivity record = openNext(AddEditRecordActivity.class);
		VaultTestSupport.chooseCategory(record, "Cards");
		((EditText) record.findViewById(R.id.title)).setText("Visa");
		shadowOf(record).clickMenuItem(R.id.menu_save_record);

		EntryItem visa = VaultTestSupport.recordOnDisk("Visa");
		// The new record takes its category's custom icon, and its iconPath names a file that
		// exists.
		assertEquals(1, visa.hasCustomIcon);
		assertTrue(new File(visa.iconPath).exists());

		// a picker that returns only the image's uri
		File picked = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// The source is a 300 by 200 PNG, wider than the stored icon.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		entry = RecordsListActivity.database.icons.get(VaultTestSupport.importIcon(new Intent().setData(Uri.fromFile(picked))));
		// The imported copy is scaled, so a source 300 pixels wide is stored 96 pixels wide.
		assertEquals(96, BitmapFactory.decodeFile(entry.path).getWidth());
	}
}
