/*
 * Robolectric tests that drive the vault's records screens as a user would: filtering by category,
 * viewing, adding, editing, deleting, sharing and searching records, and the exit panel. Each test
 * starts from a fresh list by going through the gate and the terms screen, then clicks views and
 * menu items. Activities the app starts are launched by hand from the recorded intents, and
 * results are passed back with receiveResult. Outcomes are checked on screen and also against a
 * fresh read of the vault from disk, so a record counts as saved or deleted only once it is
 * persisted.
 */
package com.dv.pv;

import static com.dv.pv.VaultTestSupport.confirm;
import static com.dv.pv.VaultTestSupport.latestDialog;
import static com.dv.pv.VaultTestSupport.launch;
import static com.dv.pv.VaultTestSupport.nextStarted;
import static com.dv.pv.VaultTestSupport.openNext;
import static com.dv.pv.VaultTestSupport.recordOnDisk;
import static com.dv.pv.VaultTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dv.pv.activity.AddEditRecordActivity;
import com.dv.pv.activity.EditFieldActivity;
import com.dv.pv.activity.IconGridActivity;
import com.dv.pv.activity.RecordDetailsActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.ShareRecordActivity;
import com.dv.pv.views.FieldDetailsView;
import com.gs.saveitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.Category;
import app.core.CategoryAdapter;
import app.core.EntryItem;

/** Jobs 3-9 and 20: the records list, details, add, edit, delete, share, search, exit panel. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * The Robolectric application, used for shared preferences, the clipboard service and string
	 * resources.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static ListView records(RecordsListActivity list) {
		return list.findViewById(android.R.id.list);
	}

	/**
	 * Scans the adapter from the top and returns the first row whose title matches exactly; a
	 * missing title fails the test instead of returning -1.
	 */
	private static int rowOf(RecordsListActivity list, String title) {
		ListView records = records(list);
		for (int i = 0; i < records.getAdapter().getCount(); i++)
			if (((EntryItem) records.getAdapter().getItem(i)).title.equals(title))
				return i;
		throw new AssertionError("no record " + title);
	}

	private static void longPress(RecordsListActivity list, String title, int menuItem) {
		ListView records = records(list);
		int row = rowOf(list, title);
		// Calls the long-click listener directly with no row view and id 0, so the listener must
		// rely only on the position.
		records.getOnItemLongClickListener().onItemLongClick(records, null, row, 0);
		// The menu is looked up in the whole window rather than the activity's content, because it
		// appears outside the list; waiting lets its views be built first.
		waitFor(() -> list.getWindow().getDecorView().findViewById(menuItem) != null);
		list.getWindow().getDecorView().findViewById(menuItem).performClick();
	}

	private static RecordDetailsActivity openDetails(RecordsListActivity list, String title) {
		ListView records = records(list);
		int row = rowOf(list, title);
		// Builds a fresh row view from the adapter to pass as the clicked view, then openNext
		// launches the details activity the click asked for.
		records.performItemClick(records.getAdapter().getView(row, null, records), row, 0);
		return openNext(RecordDetailsActivity.class);
	}

	/** The row of the given field on the page that shows the record titled title. */
	private static FieldDetailsView row(RecordDetailsActivity details, String title, String name) {
		// The pager keeps several pages as children, so the page for a record is found by content:
		// its first field row shows the record's title as its value.
		ViewPager pager = details.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			LinearLayout holder = pager.getChildAt(i).findViewById(R.id.field_holder);
			if (!((TextView) holder.getChildAt(0).findViewById(R.id.field_value)).getText().toString().equals(title))
				continue;
			for (int j = 0; j < holder.getChildCount(); j++) {
				FieldDetailsView field = (FieldDetailsView) holder.getChildAt(j);
				// Field labels are shown with a trailing " :", so a name of "Password" matches the
				// label "Password :".
				if (((TextView) field.findViewById(R.id.field_name)).getText().toString().equals(name + " :"))
					return field;
			}
		}
		throw new AssertionError("no field " + name + " of " + title);
	}

	@Test
	public void drawerCountsAndChosenCategoryFilterTheList() {
		RecordsListActivity list = VaultTestSupport.startToList();
		ListView drawer = list.findViewById(R.id.left_drawer);
		// The counts map is keyed by category id as a string, and the wait holds until all three
		// expected counts are present.
		CategoryAdapter counts = (CategoryAdapter) drawer.getAdapter();
		// the counts are filled on a worker thread, once for the types and once for the records
		waitFor(() -> counts.counts != null && Integer.valueOf(5).equals(counts.counts.get("0"))
				&& Integer.valueOf(2).equals(counts.counts.get("-1")) && Integer.valueOf(3).equals(counts.counts.get("20")));

		// Walks the drawer until the category named "Web" is found; a missing name would run past
		// the end and throw.
		int web = 0;
		while (!((Category) drawer.getAdapter().getItem(web)).name.equals("Web"))
			web++;
		drawer.performItemClick(null, web, 0);
		assertEquals(3, records(list).getAdapter().getCount());
		assertEquals("Web", list.getSupportActionBar().getTitle());
		assertEquals("Displaying 3 records", list.getSupportActionBar().getSubtitle());
		// Choosing the category is persisted, and the stored id 20 matches the key "20" whose
		// count was 3.
		assertEquals(20, app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).getInt("selectedtype", 0));

		drawer.performItemClick(null, 1, 0);
		assertEquals(2, records(list).getAdapter().getCount());
	}

	@Test
	public void detailsMaskCopyAndStar() {
		RecordsListActivity list = VaultTestSupport.startToList();
		RecordDetailsActivity details = openDetails(list, "Google Account");
		assertEquals("Google Account", details.getSupportActionBar().getTitle());
		assertEquals("******", ((TextView) row(details, "Google Account", "Password").findViewById(R.id.field_value)).getText().toString());

		// Unscrambling replaces the mask of six asterisks with the stored value, and the copy
		// button below then copies that value.
		shadowOf(details).clickMenuItem(R.id.menu_unscramble);
		assertEquals("password", ((TextView) row(details, "Google Account", "Password").findViewById(R.id.field_value)).getText().toString());

		row(details, "Google Account", "Password").findViewById(R.id.copy_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("password", clipboard.getText().toString());

		row(details, "Google Account", "Category").findViewById(R.id.star_button).performClick();
		// The star state is checked on a fresh read from disk, which proves that the star click
		// saved the record.
		assertEquals(1, recordOnDisk("Google Account").starred);
	}

	@Test
	public void addRecordWithFieldsIconAndRenamedField() {
		RecordsListActivity list = VaultTestSupport.startToList();
		list.findViewById(R.id.fab).performClick();
		AddEditRecordActivity add = openNext(AddEditRecordActivity.class);
		VaultTestSupport.chooseCategory(add, "Web");
		LinearLayout fields = add.findViewById(R.id.field_holder);
		// Picking "Web" gives the form three preset fields, the first of which is URL.
		assertEquals(3, fields.getChildCount());
		assertEquals("URL", ((FieldView) fields.getChildAt(0)).getFieldName());

		// Saving with an empty title sets an error on the title field and leaves the form open.
		shadowOf(add).clickMenuItem(R.id.menu_save_record);
		assertEquals(app.getString(R.string.title_cannot_be_empty), ((EditText) add.findViewById(R.id.title)).getError().toString());

		((EditText) add.findViewById(R.id.title)).setText("Bank login");
		((FieldView) fields.getChildAt(1)).setFieldValue("jane");
		shadowOf(add).clickMenuItem(R.id.menu_record_add_field);
		assertEquals(4, fields.getChildCount());
		// Removes the field just added at index 3; idling the main looper for a second lets the
		// posted removal work run before waiting for three children.
		fields.getChildAt(3).findViewById(R.id.removefield).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitFor(() -> fields.getChildCount() == 3);

		fields.getChildAt(2).findViewById(R.id.field_name_text).performClick();
		// The name click starts the editor for a result, so the test launches it from that intent
		// and later hands its result back.
		Intent rename = shadowOf(add).getNextStartedActivityForResult().intent;
		EditFieldActivity editor = launch(EditFieldActivity.class, rename);
		EditText name = editor.findViewById(R.id.fieldName);
		assertEquals("Password", name.getText().toString());
		name.setText("");
		shadowOf(editor).clickMenuItem(R.id.menu_field_ok);
		// An empty name is refused: OK leaves the editor open.
		assertFalse(editor.isFinishing());
		editor.findViewById(R.id.fieldNamePicker).performClick();
		AlertDialog picker = latestDialog();
		// Choosing the first preset name fills the box, and the test then overwrites it with
		// "PIN".
		shadowOf(picker).clickOnItem(0);
		assertFalse(name.getText().toString().isEmpty());
		name.setText("PIN");
		((android.widget.CheckBox) editor.findViewById(R.id.field_scramble)).setChecked(true);
		shadowOf(editor).clickMenuItem(R.id.menu_field_ok);
		// Delivers the editor's result code and data to the form as the system would when the
		// editor closes.
		shadowOf(add).receiveResult(rename, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("PIN", ((FieldView) fields.getChildAt(2)).getFieldName());

		add.findViewById(R.id.icon).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		IconGridActivity icons = launch(IconGridActivity.class, pick);
		android.widget.GridView grid = icons.findViewById(R.id.icon_grid);
		// Picks the icon at position 7, which the saved record's iconIndex is expected to equal.
		grid.performItemClick(null, 7, 0);
		shadowOf(add).receiveResult(pick, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());

		shadowOf(add).clickMenuItem(R.id.menu_save_record);
		assertTrue(add.isFinishing());
		EntryItem saved = recordOnDisk("Bank login");
		assertNotNull(saved);
		assertEquals(20, saved.type);
		assertEquals(7, saved.iconIndex);
		assertEquals("PIN", saved.fieldNames[2]);
		assertEquals("jane", saved.fieldValues[1]);
		// The mask comes from the scramble box ticked in the editor, so a renamed field keeps its
		// own mask setting.
		assertTrue(saved.fieldMasking[2]);
	}

	@Test
	public void discardAsksOnlyWhenTheFormIsNotEmpty() {
		RecordsListActivity list = VaultTestSupport.startToList();
		list.findViewById(R.id.fab).performClick();
		AddEditRecordActivity add = openNext(AddEditRecordActivity.class);
		((EditText) add.findViewById(R.id.title)).setText("Draft");
		// With a title typed, back asks first rather than closing the form.
		add.onBackPressed();
		AlertDialog confirm = latestDialog();
		assertFalse(add.isFinishing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(add::isFinishing);

		// turned while it asks: the rebuilt question closes the rebuilt form
		list.findViewById(R.id.fab).performClick();
		AddEditRecordActivity again = openNext(AddEditRecordActivity.class);
		((EditText) again.findViewById(R.id.title)).setText("Draft");
		again.onBackPressed();
		// Recreating the form while the question shows rebuilds both; confirming on the latest
		// dialog must close the rebuilt form.
		AddEditRecordActivity turned = VaultTestSupport.rotate(again);
		confirm();
		waitFor(turned::isFinishing);
	}

	/** Changes the title and one value in the open form and saves it. */
	private static void editAndSave(AddEditRecordActivity editor, String oldTitle, String newTitle, int field, String value) {
		EditText title = editor.findViewById(R.id.title);
		assertEquals(oldTitle, title.getText().toString());
		title.setText(newTitle);
		((FieldView) ((LinearLayout) editor.findViewById(R.id.field_holder)).getChildAt(field)).setFieldValue(value);
		shadowOf(editor).clickMenuItem(R.id.menu_save_record);
		assertTrue(editor.isFinishing());
		// The record is reread from disk, so the old title must be gone rather than kept next to
		// the new one.
		assertNull(recordOnDisk(oldTitle));
	}

	@Test
	public void editKeepsTheRecordsOwnFieldsMasksAndIcon() {
		RecordsListActivity list = VaultTestSupport.startToList();
		RecordDetailsActivity details = openDetails(list, "Twitter");
		shadowOf(details).clickMenuItem(R.id.menu_edit);
		editAndSave(openNext(AddEditRecordActivity.class), "Twitter", "X account", 1, "jane");
		EntryItem saved = recordOnDisk("X account");
		assertArrayEquals(new String[] { "URL", "Username", "Password" }, saved.fieldNames);
		// Only the first three mask entries are compared, so any entries past the record's fields
		// do not affect the check.
		assertArrayEquals(new boolean[] { false, false, true }, Arrays.copyOf(saved.fieldMasking, 3));
		assertEquals(14, saved.iconIndex);
		// Replays pause, stop, restart, start and resume on the details screen so it reloads as it
		// would when the form above it closes.
		VaultTestSupport.returnTo(details);
		// the pager scrolls back to the record's page
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("X account", details.getSupportActionBar().getTitle());
		assertEquals("jane", ((TextView) row(details, "X account", "Username").findViewById(R.id.field_value)).getText().toString());

		// The list activity is still running below, so a second edit can start from its long-press
		// menu.
		longPress(list, "My Bank Details", R.id.menu_edit_record);
		editAndSave(openNext(AddEditRecordActivity.class), "My Bank Details", "Savings", 1, "222");
		saved = recordOnDisk("Savings");
		// Editing keeps the record's own five field names and masks rather than the category's
		// presets.
		assertArrayEquals(new String[] { "Url", "Account no.", "User Id", "Password", "Transaction Password" }, saved.fieldNames);
		assertArrayEquals(new boolean[] { false, false, false, true, true }, Arrays.copyOf(saved.fieldMasking, 5));
		assertEquals("222", saved.fieldValues[1]);
		assertEquals(40, saved.iconIndex);
	}

	@Test
	public void deleteFromTheLongPressMenuAndFromDetails() {
		RecordsListActivity first = VaultTestSupport.startToList();
		longPress(first, "Twitter", R.id.menu_delete_record);
		// turned while it asks: the rebuilt screen drops the question, and a record is deleted only when asked again
		RecordsListActivity list = VaultTestSupport.rotate(first);
		waitFor(() -> RecordsListActivity.database.cardsLoaded && records(list).getAdapter().getCount() == 5);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Asking again and confirming deletes the record, leaving four rows and no copy on disk.
		longPress(list, "Twitter", R.id.menu_delete_record);
		confirm();
		waitFor(() -> records(list).getAdapter().getCount() == 4);
		assertNull(recordOnDisk("Twitter"));

		// Rotating the details screen keeps the record shown, as the title check confirms.
		RecordDetailsActivity turned = VaultTestSupport.rotate(openDetails(list, "FB Account"));
		assertEquals("FB Account", turned.getSupportActionBar().getTitle());
		shadowOf(turned).clickMenuItem(R.id.menu_delete);
		// A rotation after delete is asked drops the question, so the record survives until delete
		// is asked and confirmed again.
		RecordDetailsActivity details = VaultTestSupport.rotate(turned);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(details).clickMenuItem(R.id.menu_delete);
		confirm();
		waitFor(details::isFinishing);
		assertNull(recordOnDisk("FB Account"));
	}

	@Test
	public void shareSendsTheRecordAsText() {
		RecordsListActivity list = VaultTestSupport.startToList();
		longPress(list, "Google Account", R.id.menu_share_record);
		ShareRecordActivity share = openNext(ShareRecordActivity.class);
		// Launching the share screen starts a chooser, and the actual send intent is carried in
		// the chooser's EXTRA_INTENT.
		Intent chooser = nextStarted();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the title, one "Name: value" line for each field, a blank line, then
		// the notes.
		assertEquals("Google Account\nURL: www.google.com\nUsername: user_name\nPassword: password\n\nNotes here.",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.isFinishing());
	}

	@Test
	public void searchOpensTheMatchOrSaysThereIsNone() {
		RecordsListActivity list = VaultTestSupport.startToList();
		// The query "TWIT" differs in case from "Twitter", so a match shows that the search
		// ignores case.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "TWIT");
		new Instrumentation().callActivityOnNewIntent(list, search);
		Intent opened = nextStarted();
		assertEquals(RecordDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromsearch", false));
		// Compares the sent id with the card at Twitter's list row, which relies on the list rows
		// and getCards() being in the same order.
		assertEquals(RecordsListActivity.database.getCards().get(rowOf(list, "Twitter")).id, opened.getIntExtra("id", 0));

		// Reuses the same search intent with a query that matches nothing, which shows a toast
		// instead of starting an activity.
		new Instrumentation().callActivityOnNewIntent(list, search.putExtra(SearchManager.QUERY, "nothing like it"));
		assertEquals(app.getString(R.string.no_match), ShadowToast.getTextOfLatestToast());
	}

	/** A finger's tap on the middle of the view, sent through the window as the screen sends it. */
	private static void tap(RecordsListActivity list, View target) {
		int[] at = new int[2];
		target.getLocationInWindow(at);
		// Aims at the view's centre in window coordinates; for example a 56 by 56 view at (100,
		// 200) gives (128, 228).
		float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
		View window = list.getWindow().getDecorView();
		// Sends a down event at time 0 and an up event at 50 ms through the decor view, so
		// whatever view lies on top at that point takes the tap.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// A condition that is already true only idles the main looper once and destroys finished
		// activities.
		waitFor(() -> true);
	}

	@Test
	public void backShowsTheExitPanelThenLeaves() {
		RecordsListActivity list = VaultTestSupport.startToList();
		View panel = list.findViewById(R.id.ad_holder_container);
		// The first back press only shows the panel with its image; the second one finishes the
		// list.
		list.onBackPressed();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNotNull(((android.widget.ImageView) list.findViewById(R.id.my_ad)).getDrawable());
		assertFalse(list.isFinishing());
		list.onBackPressed();
		assertTrue(list.isFinishing());

		// the panel covers the + button: a tap there reaches the exit message, not the button
		RecordsListActivity again = VaultTestSupport.startAgain();
		tap(again, again.findViewById(R.id.fab));
		// Before the panel shows, the tap reaches the + button and starts the add form;
		// nextStarted also removes that intent from the queue.
		assertEquals(AddEditRecordActivity.class.getName(), nextStarted().getComponent().getClassName());
		again.onBackPressed();
		waitFor(() -> true);
		tap(again, again.findViewById(R.id.fab));
		// With the panel showing, the same tap starts no activity and finishes the list instead.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertTrue(again.isFinishing());
	}
}
