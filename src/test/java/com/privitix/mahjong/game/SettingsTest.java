/*
 * Robolectric tests of SettingActivity as MainActivity opens it and reacts to its result. setUp
 * builds and resumes MainActivity, and openSettings clicks the settings button and builds
 * SettingActivity from the intent MainActivity started. leave then mimics the round trip: back on
 * the settings, pause the main menu, deliver the result, resume. Tests change preferences by
 * clicking list rows or setting values, then check the sound pool, the requested orientation,
 * PuzzleManager records and unlocks, and which preferences are enabled.
 */
package com.privitix.mahjong.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import unnamed.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Kept so leave can pause and resume the main menu around the result.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	/**
	 * Set by openSettings and used by leave as the request intent, so openSettings must run before
	 * leave.
	 */
	private Intent settingsIntent;

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		// setup runs create, start and resume, leaving the main menu in the foreground.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		ShadowLooper.idleMainLooper();
	}

	private SettingActivity openSettings() {
		main.findViewById(R.id.settingMain).performClick();
		// Building SettingActivity from the intent MainActivity actually started gives it the same
		// extras, such as "allowReset".
		settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
	}

	// Back on the settings, then the main menu coming to the front again.
	private void leave(SettingActivity settings) {
		// Back must finish the settings; otherwise there is no result code to deliver.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.isFinishing());
		// The result is delivered between pause and resume, the order in which a device returns a
		// result to a paused activity.
		mainController.pause();
		shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
		mainController.resume();
		// Draining the looper runs any work MainActivity posts while handling the result.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * clickRow walks the adapter's Preference items and clicks each row whose key matches. With no
	 * match, nothing is clicked.
	 */
	private static void clickRow(SettingActivity settings, String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		// Idling runs work the click posts, such as showing a dialog, before the caller looks.
		ShadowLooper.idleMainLooper();
	}

	private static boolean clickPlayed() throws Exception {
		Field field = SoundPlayer.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		SoundPool pool = (SoundPool) field.get(null);
		// Clearing first means the check sees only the play below, so false means the click sound
		// was suppressed.
		shadowOf(pool).clearPlayed();
		SoundPlayer.playClickButton();
		return shadowOf(pool).wasResourcePlayed(R.raw.click_button);
	}

	@Test
	public void soundAndOrientationTakeEffect() throws Exception {
		// Sound is on by default, so the click plays before any setting changes.
		assertTrue(clickPlayed());
		SettingActivity settings = openSettings();
		clickRow(settings, "soundPref");
		assertFalse(((CheckBoxPreference) settings.findPreference("soundPref")).isChecked());
		((ListPreference) settings.findPreference("orientationPref")).setValue("0");
		leave(settings);
		// After leave the main menu is shown again.
		assertNotNull(main.findViewById(R.id.newMain));
		assertFalse(clickPlayed());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	@Test
	public void resetClearsRecordsAndProgress() throws Exception {
		// The mode screen is opened first so PuzzleManager holds normal-mode data before records
		// and progress are written.
		main.findViewById(R.id.newMain).performClick();
		main.findViewById(R.id.normalMode).performClick();
		PuzzleManager.saveRecord(0, 0, "00:10");
		PuzzleManager.selectLevel(0);
		// Completing level 0 is what would unlock level 1, the unlock the reset must undo.
		PuzzleManager.completeLevel();
		PuzzleManager.saveLayout(0);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("fid", false).commit();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Two backs return from the mode screen to the main menu, where the settings button lives.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);

		SettingActivity settings = openSettings();
		// Reset is enabled when settings are opened from the main menu, unlike the
		// allowReset=false case below.
		assertTrue(settings.findPreference("resetGamePref").isEnabled());
		clickRow(settings, "resetGamePref");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		leave(settings);
		// After reset, continue is disabled on the returned main menu.
		assertFalse(main.findViewById(R.id.continueMain).isEnabled());

		main.findViewById(R.id.newMain).performClick();
		main.findViewById(R.id.normalMode).performClick();
		// Reopening normal mode shows no record for level 0 and level 1 locked again.
		assertNull(PuzzleManager.getRecord(0, 0));
		assertFalse(PuzzleManager.isUnlocked(0, 1));
	}

	@Test
	public void imageOptionShowsTheImageAndOpensTheSelector() {
		SettingActivity settings = openSettings();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("imagePref".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// The row is built through the adapter, so the preference's custom layout, with
				// its pref_current_img view, is what gets checked.
				View row = list.getAdapter().getView(i, null, list);
				assertNotNull(((ImageView) row.findViewById(R.id.pref_current_img)).getDrawable());
			}
		}
		clickRow(settings, "imagePref");
		// Clicking the row opens the selector as a dialog that is showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void resetIsOffFromAGame() {
		// The "allowReset" extra set to false disables the reset preference.
		Intent intent = new Intent(main, SettingActivity.class).putExtra("allowReset", false);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertFalse(settings.findPreference("resetGamePref").isEnabled());
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back still reports RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}
}
