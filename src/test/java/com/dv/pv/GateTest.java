/*
 * Tests the password gate, the terms screen, password changes, the inactivity timeout and the
 * theme broadcast by driving the app's screens. Most tests first set a password through the
 * password screen, then launch the gate as a fresh start would. Password changes are checked by
 * dropping the vault from memory and unlocking again. Every record's values are then compared with
 * the defaults a fresh vault holds, so a vault that no longer opens with the new password fails
 * the test.
 */
package com.dv.pv;

import static com.dv.pv.VaultTestSupport.nextStarted;
import static com.dv.pv.VaultTestSupport.openList;
import static com.dv.pv.VaultTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.ActionBarContainer;

import com.dv.pv.activity.BiometricPwdActivity;
import com.dv.pv.activity.EditPasswordActivity;
import com.dv.pv.activity.RecordsListActivity;
import com.dv.pv.activity.WebViewActivity;
import com.gs.saveitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.Defaults;
import app.core.EntryItem;

/** Jobs 1, 2, 13, 14, 21: the gate, the terms, the password, the inactivity lock, the theme. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Sets a password through the app's own screen, starting from a fresh vault. */
	private RecordsListActivity setPassword(String password) {
		// Begins from a fresh vault on the records list, with the terms already accepted.
		RecordsListActivity list = VaultTestSupport.startToList();
		shadowOf(list).clickMenuItem(R.id.menu_password);
		EditPasswordActivity screen = VaultTestSupport.openNext(EditPasswordActivity.class);
		((EditText) screen.findViewById(R.id.new_password)).setText(password);
		((EditText) screen.findViewById(R.id.confirm_password)).setText(password);
		((EditText) screen.findViewById(R.id.hint)).setText("my hint");
		// Saves with the new password, its confirmation and the hint filled and no old password
		// given, since a fresh vault has none.
		shadowOf(screen).clickMenuItem(R.id.menu_password_save);
		waitFor(screen::isFinishing);
		return list;
	}

	@Test
	public void gateChecksThePasswordShowsTheHintAndQuitsOnBack() {
		setPassword("secret");
		BiometricPwdActivity gate = VaultTestSupport.launchGate();
		EditText field = gate.findViewById(R.id.password);

		field.setText("wrong");
		gate.findViewById(R.id.ok).performClick();
		// A wrong password clears the field and sets the incorrect-password error on it.
		assertEquals("", field.getText().toString());
		assertEquals(app.getString(R.string.incorrect_password), field.getError().toString());

		gate.findViewById(R.id.hint).performClick();
		// The hint button shows the hint saved with the password in a toast.
		assertEquals("my hint", ShadowToast.getTextOfLatestToast());

		field.setText("secret");
		// Enter on key-up submits the password as well, without the OK button.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(RecordsListActivity.class.getName(), nextStarted().getComponent().getClassName());
		// On success the gate starts the records list and finishes itself.
		assertTrue(gate.isFinishing());

		BiometricPwdActivity again = VaultTestSupport.launchGate();
		// Back on the gate quits by broadcast; the last broadcast sent must carry the quit action.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.dv.pv.QUIT", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void fingerprintUnlocks() {
		setPassword("secret");
		BiometricManager biometrics = app.getSystemService(BiometricManager.class);
		((ShadowBiometricManager) Shadow.extract(biometrics)).setCanAuthenticate(true);
		// With biometrics reported as available, the gate shows the prompt, and the shadow's
		// successful session reaches onAuthenticationSucceeded, which unlocks just as a correct
		// password does.
		BiometricPwdActivity gate = VaultTestSupport.launchGate();
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		waitFor(gate::isFinishing);
		assertEquals(RecordsListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void acceptedTermsAreRemembered() {
		// Reaching the list once accepts the terms; with no password set, the next launch of the
		// gate goes straight to the records list.
		VaultTestSupport.startToList();
		VaultTestSupport.launchGate();
		assertEquals(RecordsListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void declinedTermsQuit() {
		VaultTestSupport.launchGate();
		WebViewActivity terms = VaultTestSupport.openNext(WebViewActivity.class);
		// Decline sends the quit broadcast; the terms screen finishes and acceptance stays unset.
		terms.findViewById(R.id.decline).performClick();
		waitFor(terms::isFinishing);
		assertEquals(false, WebViewActivity.isTosAccepted(app));
	}

	/** Starts the app again, as after a quit, unlocks it and checks every record's values. */
	private RecordsListActivity unlockAgain(String password) {
		// Flushing drops the loaded vault, so the gate has to open it from disk with the password.
		RecordsListActivity.database.flush();
		BiometricPwdActivity gate = VaultTestSupport.launchGate();
		((EditText) gate.findViewById(R.id.password)).setText(password);
		gate.findViewById(R.id.ok).performClick();
		RecordsListActivity list = openList();
		// Every default record is still present, and each card's values equal the defaults for its
		// title, found through the title's index in Defaults.accountNames.
		assertEquals(Defaults.accountNames.length, RecordsListActivity.database.getCards().size());
		for (EntryItem card : RecordsListActivity.database.getCards())
			assertArrayEquals(Defaults.accountValues[Arrays.asList(Defaults.accountNames).indexOf(card.title)], card.fieldValues);
		return list;
	}

	@Test
	public void passwordIsSetChangedAndClearedWithTheVaultReEncrypted() {
		setPassword("correct horse battery");
		RecordsListActivity list = unlockAgain("correct horse battery");

		shadowOf(list).clickMenuItem(R.id.menu_password);
		EditPasswordActivity change = VaultTestSupport.openNext(EditPasswordActivity.class);
		((EditText) change.findViewById(R.id.old_password)).setText("bad");
		// A wrong old password sets an error on that field and keeps the screen open.
		shadowOf(change).clickMenuItem(R.id.menu_password_save);
		assertEquals(app.getString(R.string.password_mismatch), ((EditText) change.findViewById(R.id.old_password)).getError().toString());
		((EditText) change.findViewById(R.id.old_password)).setText("correct horse battery");
		((EditText) change.findViewById(R.id.new_password)).setText("Straße1");
		((EditText) change.findViewById(R.id.confirm_password)).setText("other");
		shadowOf(change).clickMenuItem(R.id.menu_password_save);
		// A confirmation that differs from the new password is rejected on the confirm field.
		assertEquals(app.getString(R.string.pwd_err_msg), ((EditText) change.findViewById(R.id.confirm_password)).getError().toString());
		((EditText) change.findViewById(R.id.confirm_password)).setText("Straße1");
		((EditText) change.findViewById(R.id.hint)).setText("two");
		shadowOf(change).clickMenuItem(R.id.menu_password_save);
		waitFor(change::isFinishing);
		// The new password contains a non-ASCII letter, so this unlock also checks that such a
		// password opens the vault.
		list = unlockAgain("Straße1");

		shadowOf(list).clickMenuItem(R.id.menu_password);
		EditPasswordActivity clear = VaultTestSupport.openNext(EditPasswordActivity.class);
		((EditText) clear.findViewById(R.id.old_password)).setText("Straße1");
		// An empty new password clears the password after a question, which the next lines answer
		// on the rotated screen.
		shadowOf(clear).clickMenuItem(R.id.menu_password_save);
		// turned while it asks: the rebuilt question clears the password from the rebuilt screen
		EditPasswordActivity turned = VaultTestSupport.rotate(clear);
		VaultTestSupport.confirm();
		waitFor(turned::isFinishing);
		// Once cleared, the stored password is empty and a record can still be read from disk.
		assertEquals("", RecordsListActivity.database.userInfo.password);
		assertNotNull(VaultTestSupport.recordOnDisk("Google Account"));
	}

	@Test
	public void inactivityQuitsOrLocks() {
		RecordsListActivity list = setPassword("secret");
		// With the duration at 0, a single touch on the list is enough to trigger the timeout
		// behaviour under test.
		app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).edit().putInt("timeout_duration", 0).commit();

		app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).edit().putInt("timeout_behaviour", 1).commit();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent lock = nextStarted();
		assertEquals(BiometricPwdActivity.class.getName(), lock.getComponent().getClassName());
		// Behaviour 1 starts the gate again with whyamilaunched set to 2.
		assertEquals(2, lock.getIntExtra("whyamilaunched", 0));

		app.getSharedPreferences("db_preferences", Context.MODE_PRIVATE).edit().putInt("timeout_behaviour", 2).commit();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(list::isFinishing);
		// Behaviour 2 finishes the list and leaves the records unloaded.
		assertEquals(false, (boolean) RecordsListActivity.database.cardsLoaded);
	}

	@Test
	public void themeChangeRestylesTheActionBar() throws Exception {
		RecordsListActivity list = VaultTestSupport.startToList();
		waitFor(() -> true);
		ActionBarContainer bar = list.findViewById(androidx.appcompat.R.id.action_bar_container);
		// The bar's background is read by reflection from a private field of ActionBarContainer,
		// to see whether the drawable object is replaced.
		java.lang.reflect.Field background = ActionBarContainer.class.getDeclaredField("mBackground");
		background.setAccessible(true);
		Object before = background.get(bar);
		// The theme-change broadcast is handled on the main looper, and idle() runs it before the
		// check.
		list.sendBroadcast(new Intent("com.dv.pv.databook.THEME_CHANGE"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The bar must hold a new drawable object, a BitmapDrawable, in place of the one it had
		// before.
		assertTrue(background.get(bar) != before && background.get(bar) instanceof android.graphics.drawable.BitmapDrawable);
	}
}
