package com.dv.pv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dv.pv.activity.BiometricPwdActivity;
import com.dv.pv.activity.IconGridActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.WebViewActivity;
import com.gs.saveitplus.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.Category;
import app.core.DatabaseManager;
import app.core.EntryItem;

/** Drives the app the way a user does, waiting for the vault's background loads. */
public final class VaultTestSupport {

	private VaultTestSupport() {
	}

	private static final List<ActivityController<?>> running = new ArrayList<>();
	private static Application runningIn;

	/** Starts an activity; like the system, waitFor destroys it once it has finished. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		if (runningIn != RuntimeEnvironment.getApplication()) {
			running.clear();
			runningIn = RuntimeEnvironment.getApplication();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		running.add(controller);
		return controller.get();
	}

	/** Brings a started activity back to the front, as when the screen above it closes. */
	public static void returnTo(Activity activity) {
		for (ActivityController<?> controller : running)
			if (controller.get() == activity)
				controller.pause().stop().restart().start().resume();
	}

	/** Rebuilds a started activity from its saved state, as turning the device does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T rotate(T activity) {
		for (ActivityController<?> controller : running)
			if (controller.get() == activity) {
				controller.recreate();
				shadowOf(Looper.getMainLooper()).idle();
				return (T) controller.get();
			}
		throw new AssertionError("not started here");
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ActivityController<?> controller : new ArrayList<>(running)) {
				if (controller.get().isFinishing()) {
					running.remove(controller);
					controller.destroy();
				}
			}
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached");
	}

	public static Intent nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Starts the activity that the app started last, expecting it to be of the given class. */
	public static <T extends Activity> T openNext(Class<T> type) {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** Launches the gate with no password set, accepts the terms and waits for the loaded list. */
	public static RecordsListActivity startToList() {
		launchGate();
		WebViewActivity terms = openNext(WebViewActivity.class);
		terms.findViewById(R.id.accept).performClick();
		return openList();
	}

	/** Launches the password gate and waits until it has gone on, or shows its form. */
	public static BiometricPwdActivity launchGate() {
		BiometricPwdActivity gate = launch(BiometricPwdActivity.class, new Intent());
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| gate.findViewById(R.id.password) != null);
		return gate;
	}

	/** Starts the app again once the terms are accepted: the gate goes straight to the list. */
	public static RecordsListActivity startAgain() {
		launchGate();
		return openList();
	}

	public static AlertDialog latestDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void confirm() {
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	/** The vault as another start of the app reads it from disk; the caller flushes it. */
	public static DatabaseManager reread() {
		DatabaseManager vault = new DatabaseManager(RuntimeEnvironment.getApplication());
		vault.loadInBackground(RuntimeEnvironment.getApplication(), true);
		waitFor(() -> vault.cardsLoaded && vault.typesLoaded);
		return vault;
	}

	public static EntryItem recordOnDisk(String title) {
		DatabaseManager vault = reread();
		EntryItem found = null;
		for (EntryItem card : vault.getCards())
			if (card.title.equals(title))
				found = card;
		vault.flush();
		return found;
	}

	/** Picks the named category in the record form's spinner. */
	public static void chooseCategory(Activity form, String name) {
		Spinner categories = form.findViewById(R.id.type_selector);
		int index = 0;
		while (!((Category) categories.getAdapter().getItem(index)).name.equals(name))
			index++;
		categories.setSelection(index);
		waitFor(() -> true);
	}

	public static int importIcon() {
		return importIcon(new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
	}

	/** Imports a picked image through the icon picker's menu; returns its position among the icons. */
	public static int importIcon(Intent picked) {
		IconGridActivity icons = launch(IconGridActivity.class, new Intent());
		GridView grid = icons.findViewById(R.id.icon_grid);
		int before = grid.getAdapter().getCount();
		shadowOf(icons).clickMenuItem(R.id.menu_import_icon);
		Intent request = shadowOf(icons).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		shadowOf(icons).receiveResult(request, Activity.RESULT_OK, picked);
		// the picker lists the file at once, then its handler reloads the icons from the folder
		waitFor(() -> grid.getAdapter().getCount() == before + 1
				&& RecordsListActivity.database.icons.get(before).customIndex != -1);
		icons.finish();
		return before;
	}

	public static RecordsListActivity openList() {
		RecordsListActivity list = openNext(RecordsListActivity.class);
		ListView records = list.findViewById(android.R.id.list);
		waitFor(() -> RecordsListActivity.database.cardsLoaded && records.getAdapter() != null && records.getAdapter().getCount() > 0);
		return list;
	}
}
