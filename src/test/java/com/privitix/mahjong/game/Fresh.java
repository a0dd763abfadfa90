package com.privitix.mahjong.game;

import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.RecordStore;

/**
 * The app keeps its state in static fields, as a process would; Robolectric runs every test in
 * one process, so each test starts them anew.
 */
final class Fresh {
	static void start() throws Exception {
		set(MainActivity.class, "state", -1);
		set(MainActivity.class, "firstLaunch", true);
		set(MainActivity.class, "layoutIndex", 0);
		for (String name : new String[] {"hasStarted", "paused", "inSettings", "menuOpen", "exiting", "toolbarHidden"})
			set(GameViewActivity.class, name, false);
		set(GameViewActivity.class, "toolsOpen", true);
		set(PuzzleManager.class, "levels", new ArrayList());
		for (String name : new String[] {"unlocked", "cleared", "saveManager", "primaryRecords", "secondaryRecords"})
			set(PuzzleManager.class, name, null);
		set(RecordStore.class, "instance", null);
		set(AppSettings.class, "instance", null);
	}

	private static void set(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
