package com.privitix.mahjong.game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;

import unnamed.RecordStore;
import unnamed.SoundPlayer;
import unnamed.TileShuffler;

/**
 * The app keeps its state in static fields, as a process would; Robolectric runs every test in
 * one process, so each test starts them anew, with the same deals each time.
 */
final class Fresh {
	static void start() throws Exception {
		set(MainActivity.class, "state", -1);
		set(MainActivity.class, "firstLaunch", true);
		set(MainActivity.class, "layoutIndex", 0);
		for (String name : new String[] {"hasStarted", "paused", "inSettings", "menuOpen", "exiting", "zoomHidden"})
			set(GameViewActivity.class, name, false);
		set(GameViewActivity.class, "toolsOpen", true);
		set(PuzzleManager.class, "levels", new ArrayList());
		for (String name : new String[] {"unlocked", "cleared", "recordStore", "easyRecords", "hardRecords"})
			set(PuzzleManager.class, name, null);
		set(RecordStore.class, "instance", null);
		set(AppSettings.class, "instance", null);
		set(SoundPlayer.class, "loaded", false);
		Field random = TileShuffler.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(TileShuffler.getInstance(), new Random(7));
	}

	private static void set(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
