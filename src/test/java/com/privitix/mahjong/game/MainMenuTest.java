package com.privitix.mahjong.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	@Test
	public void startShowsTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		int[] ids = {R.id.newMain, R.id.continueMain, R.id.settingMain, R.id.adFree, R.id.helpMain, R.id.exitMain};
		for (int id : ids)
			assertNotNull(activity.findViewById(id));
		assertFalse(((Button) activity.findViewById(R.id.continueMain)).isEnabled());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.adView)).getChildCount());
		assertEquals(34, PreferenceManager.getDefaultSharedPreferences(activity).getInt("vc", -1));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.exitMain).performClick();
		assertTrue(activity.isFinishing());
	}
}
