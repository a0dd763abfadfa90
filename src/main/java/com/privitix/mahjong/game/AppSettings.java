package com.privitix.mahjong.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

/**
 * The player's settings and choices, kept in the default SharedPreferences. Keys soundPref and
 * orientationPref belong to the settings screen.
 */
public class AppSettings {

	/**
	 * Milliseconds between two loads of a reused banner.
	 */
	public static long timeout = 60 * 1000;

	private static AppSettings instance;

	private boolean soundEnabled = true;
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	// The level chosen on layout selection, for mode 0 and mode 1.
	private final int[] layoutIndex = new int[2];

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public void init(Context context) {
		SharedPreferences prefs = getPreferences(context);
		layoutIndex[0] = prefs.getInt("layoutIndex0", 0);
		layoutIndex[1] = prefs.getInt("layoutIndex1", 0);
		loadSettings(context);
	}

	public void loadSettings(Context context) {
		SharedPreferences prefs = getPreferences(context);
		soundEnabled = prefs.getBoolean("soundPref", true);
		orientation = Integer.parseInt(prefs.getString("orientationPref",
				String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)));
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * An ActivityInfo.SCREEN_ORIENTATION_* value.
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * The easy/hard choice: 0 deals pairs, 1 quads.
	 */
	public int getDifficulty(Context context) {
		return getPreferences(context).getInt("puzzle", 0);
	}

	public void setDifficulty(Context context, int value) {
		getPreferences(context).edit().putInt("puzzle", value).commit();
	}

	public int getLayoutIndex(int mode) {
		return layoutIndex[mode];
	}

	public void setLayoutIndex(int position, int mode) {
		layoutIndex[mode] = position;
	}

	public void saveLayoutIndex(Context context, int mode) {
		getPreferences(context).edit().putInt("layoutIndex" + mode, layoutIndex[mode]).commit();
	}

	/**
	 * Clears the records, the level progress of both modes and the unfinished game. The context is
	 * the settings screen.
	 */
	public void resetAll(Context context) {
		PuzzleManager.initialize((Activity) context);
		PuzzleManager.clearRecords();
		context.deleteFile("layout.dat");
		context.deleteFile("layout2.dat");
		getPreferences(context).edit().putBoolean("fid", true).commit();
	}
}
