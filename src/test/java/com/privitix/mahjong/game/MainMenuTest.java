/*
 * Robolectric tests of MainActivity's menu screens: the main menu, the news alert, the easy/hard
 * choice, help and the ad-free link. start builds the activity and drains the main looper, and
 * back sends a real back key-down event and returns whether the activity handled it. Each test
 * clicks through the menu by view id, then checks views, preferences, AppSettings, the started
 * intent or whether the activity is finishing. setUp calls Fresh.start before each test.
 */
package com.privitix.mahjong.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * A true result means MainActivity consumed the key itself rather than leaving it to the
	 * default handling.
	 */
	private static boolean back(MainActivity activity) {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startShowsTheMenu() {
		MainActivity activity = start();
		// All six menu buttons must exist once start returns.
		int[] ids = {R.id.newMain, R.id.continueMain, R.id.settingMain, R.id.adFree, R.id.helpMain, R.id.exitMain};
		for (int id : ids)
			assertNotNull(activity.findViewById(id));
		// With no saved game after Fresh.start, continue is disabled.
		assertFalse(((Button) activity.findViewById(R.id.continueMain)).isEnabled());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());
		// Starting stores 34 under "vc" when nothing was stored before.
		assertEquals(34, PreferenceManager.getDefaultSharedPreferences(activity).getInt("vc", -1));
		// Back on the main menu is consumed without finishing; only the exit button finishes the
		// activity.
		assertTrue(back(activity));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.exitMain).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anOlderVersionGetsTheNews() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// "vc" is seeded at 20, below the 34 that start stores, with "fid" set, so the news alert
		// appears and "vc" is raised.
		prefs.edit().putInt("vc", 20).putBoolean("fid", true).commit();
		MainActivity activity = start();
		assertEquals(activity.getString(R.string.msg_news), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(34, prefs.getInt("vc", -1));
	}

	@Test
	public void gameModeScreenKeepsTheEasyHardChoice() {
		MainActivity activity = start();
		activity.findViewById(R.id.newMain).performClick();
		// Easy is the preselected difficulty on a fresh start.
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonEasy)).isChecked());
		activity.findViewById(R.id.radioButtonHard).performClick();
		// The hard click is stored at once as difficulty 1, before any mode is chosen.
		assertEquals(1, AppSettings.getInstance().getDifficulty(activity));
		assertTrue(back(activity));
		// Back from the mode screen brings the main menu's views back.
		assertNotNull(activity.findViewById(R.id.newMain));

		activity.findViewById(R.id.newMain).performClick();
		// Reopening the mode screen reads the stored difficulty, so hard stays checked.
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonHard)).isChecked());
		activity.findViewById(R.id.freeMode).performClick();
		// Free mode selects layout index 1 and normal mode index 0, both with the 8-level grid.
		assertEquals(1, MainActivity.getLayoutIndex());
		assertEquals(8, ((GridView) activity.findViewById(R.id.layoutGridView)).getAdapter().getCount());
		assertTrue(back(activity));
		activity.findViewById(R.id.normalMode).performClick();
		assertEquals(0, MainActivity.getLayoutIndex());
	}

	@Test
	public void helpShowsTheHelpPage() {
		MainActivity activity = start();
		activity.findViewById(R.id.helpMain).performClick();
		// The help WebView replaces the screen as the first child of the content root.
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(back(activity));
		// Back from help restores the main menu.
		assertNotNull(activity.findViewById(R.id.helpMain));
	}

	@Test
	public void adFreeOpensTheFullVersionInTheStore() {
		MainActivity activity = start();
		activity.findViewById(R.id.adFree).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The ad-free button sends a view intent with a market URI naming the full version's
		// package.
		assertEquals("market://details?id=com.privitix.mahjong.gamefull", intent.getData().toString());
	}
}
