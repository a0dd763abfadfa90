/*
 * Keeps all puzzle state in static fields: LevelMap objects read from an asset folder chosen by
 * the layout index, per-level unlocked and cleared flags serialized to a layout file, and easy and
 * hard record tables mirrored to a RecordStore. initialize must run first, since it sets the
 * activity and record store that file access and record saving use, and then loads the levels and
 * flags. selectLevel or findLevel sets the current level, which completeLevel marks cleared before
 * unlocking more. restoreAllRecords imports one-time backup files into the store and needs the
 * tables that initialize creates.
 */
package com.privitix.mahjong.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.LevelMap;
import unnamed.RecordStore;

public class PuzzleManager {

	public static void prepare() {
	}

	/**
	 * Returns null before initialize; otherwise asset file names of the current layout's folder
	 * with ".dat" removed.
	 */
	public static String[] getLevelNames() {
		return levelNames;
	}

	/**
	 * Records are keyed by the level number as a string. Type 0 goes to the easy table and any
	 * other type to the hard one. The record is stored under the current layout index.
	 */
	public static void saveRecord(int type, int level, String record) {
		if (type == 0)
			easyRecords.put(String.valueOf(level), record);
		else
			hardRecords.put(String.valueOf(level), record);

		// The in-memory table is updated first, so getRecord sees the new record without reloading
		// from the store.
		recordStore.save(MainActivity.getLayoutIndex(), type, level, record);

	}

	public static void onModeSelected(int layoutId) {
	}

	public static void loadRecords(int layoutId) {
		try {
			// Existing tables are cleared and reused rather than replaced; any exception is
			// printed and swallowed, so the tables may be left partly filled.
			if (easyRecords != null)
				easyRecords.clear();
			else
				easyRecords = new Hashtable();

			if (hardRecords != null)
				hardRecords.clear();
			else
				hardRecords = new Hashtable();

			recordStore.load(layoutId, easyRecords, hardRecords);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean restoreAllRecords() {
		// Both calls run before the OR, so layout 1's backup is restored even when layout 0's was
		// found.
		boolean backupFound = restoreRecords(0);
		boolean backupFound2 = restoreRecords(1);
		return backupFound || backupFound2;
	}

	private static boolean restoreRecords(int layoutId) {
		// Both tables must already exist, which initialize ensures.
		easyRecords.clear();
		hardRecords.clear();

		// A successful read replaces easyRecords with the file's table; if the file had no hard
		// table, hardRecords stays the empty table cleared above and nothing is saved for type 1.
		boolean backupFound = readRecordFile(layoutId);
		if (backupFound) {
			Enumeration i = easyRecords.keys();
			for (; i.hasMoreElements();) {
				String key = (String) i.nextElement();
				String value = (String) easyRecords.get(key);
				// Keys are level numbers written as strings by saveRecord, so parseInt recovers
				// the level argument.
				recordStore.save(layoutId, 0, Integer.parseInt(key), value);
			}
			i = hardRecords.keys();
			for (; i.hasMoreElements();) {
				String key = (String) i.nextElement();
				String value = (String) hardRecords.get(key);
				recordStore.save(layoutId, 1, Integer.parseInt(key), value);
			}
			return true;
		} else
			return false;
	}

	/**
	 * Layout 0 reads record2.dat and other layouts read record1.dat. Returns true once the easy
	 * table is read; the hard table is optional. The file is deleted after reading, so a
	 * backup is restored at most once.
	 */
	private static boolean readRecordFile(int layoutId) {
		String fileName = null;
		if (layoutId == 0)
			fileName = "record2.dat";
		else
			fileName = "record1.dat";

		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;

		boolean found = false;
		try {
			File file = activity.getApplicationContext().getFileStreamPath(
					fileName);
			// With no file, both tables stay empty and false is returned.
			if (file.exists()) {
				fileIn = activity.getApplicationContext()
						.openFileInput(fileName);
				objectIn = new ObjectInputStream(fileIn);
				try {
					easyRecords = (Hashtable) objectIn.readObject();
					found = true;
					try {
						hardRecords = (Hashtable) objectIn.readObject();
					} catch (Exception ex) {
					}
					// Reached only after the easy table reads; if that read throws, the file is
					// kept and found stays false.
					file.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (objectIn != null)
					objectIn.close();
				if (fileIn != null)
					fileIn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return found;

	}

	public static String getRecord(int type, int level) {
		// Null when the tables do not exist yet or hold nothing for this level.
		String record = null;
		if (type == 0) {
			if (easyRecords != null)
				record = (String) easyRecords.get(String.valueOf(level));
		} else {
			if (hardRecords != null)
				record = (String) hardRecords.get(String.valueOf(level));
		}
		return record;
	}

	public static void initialize(Activity activity) {
		// The activity and store are set before any file work, because loadLayout,
		// createDefaultLayout and saveLayout all reach files through the activity.
		PuzzleManager.activity = activity;
		recordStore = RecordStore.getInstance(activity.getApplicationContext());
		recordStore.open();

		try {
			levels.clear();
			AssetManager am = activity.getAssets();

			String folder = "";
			if (MainActivity.getLayoutIndex() == 0)
				folder = "maps";
			else
				folder = "relaxed";
			levelNames = am.list(folder);
			for (int i = 0; i < levelNames.length; ++i)
				levelNames[i] = levelNames[i].replace(".dat", "");

			for (String name : am.list(folder)) {
				InputStream is = am.open(folder + "/" + name);

				LevelMap level = LevelMap.read(new DataInputStream(is));
				is.close();
				level.setName(name.replace(".dat", ""));

				levels.add(level);
			}

			// Flags are loaded before resizing, because resizeLayout compares the saved array
			// length with levels.size().
			loadLayout();
			resizeLayout();
		} catch (IOException ex) {
			// The IOException is wrapped unchecked but keeps its original stack trace.
			RuntimeException exception = new RuntimeException(ex);
			exception.setStackTrace(ex.getStackTrace());
			throw exception;
		}

		// Tables are only emptied here; records arrive later through loadRecords or
		// restoreAllRecords.
		if (easyRecords != null)
			easyRecords.clear();
		else
			easyRecords = new Hashtable();

		if (hardRecords != null)
			hardRecords.clear();
		else
			hardRecords = new Hashtable();

		loaded = true;
	}

	/**
	 * For layout 0, grows the flag arrays when more level assets exist than were saved. If every
	 * saved level was unlocked, the first new one is unlocked too. For example, 10 saved flags, 12
	 * assets and unlockedCount 10 set unlockedNew[10] and unlockedCount 11.
	 */
	private static void resizeLayout() {
		// Computed before the arrays are replaced, from the saved array and count.
		boolean allUnlocked = unlockedCount >= unlocked.length;

		if (unlocked.length != levels.size()
				&& MainActivity.getLayoutIndex() == 0) {
			boolean[] unlockedNew = new boolean[levels.size()];
			for (int i = 0; i < unlocked.length; ++i)
				unlockedNew[i] = unlocked[i];
			if (allUnlocked) {
				unlockedNew[unlocked.length] = true;
				unlockedCount++;
			}
			unlocked = unlockedNew;

			boolean[] clearedNew = new boolean[levels.size()];
			for (int i = 0; i < cleared.length; ++i)
				clearedNew[i] = cleared[i];
			cleared = clearedNew;
		}

		// Layout 1 always has every level unlocked, whatever was saved; cleared grows to the levels.
		if (MainActivity.getLayoutIndex() == 1) {
			// Arrays.copyOf pads new slots with false and drops slots beyond the level count.
			cleared = Arrays.copyOf(cleared, levels.size());
			unlocked = new boolean[levels.size()];
			for (int i = 0; i < unlocked.length; ++i)
				unlocked[i] = true;
		}
	}

	private static void loadLayout() throws FileNotFoundException {
		File file = null;
		if (MainActivity.getLayoutIndex() == 0)
			file = activity.getApplicationContext().getFileStreamPath(
					"layout.dat");
		else
			file = activity.getApplicationContext().getFileStreamPath(
					"layout2.dat");
		if (file.exists()) {
			InputStream is;
			// If opening by path fails, the same file is opened through the context by name.
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException ex) {
				if (MainActivity.getLayoutIndex() == 0)
					is = activity.getApplicationContext().openFileInput(
							"layout.dat");
				else
					is = activity.getApplicationContext().openFileInput(
							"layout2.dat");
			}

			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new BufferedInputStream(is));
				// Read order matches saveLayout, which writes unlocked before cleared.
				unlocked = (boolean[]) ois.readObject();
				cleared = (boolean[]) ois.readObject();

				if (unlocked == null) {
					unlocked = new boolean[levels.size()];
				}
				if (cleared == null)
					cleared = new boolean[levels.size()];

				// Counts set flags rather than the highest unlocked index: {true, false, true}
				// gives 2.
				unlockedCount = 0;
				for (int i = 0; i < unlocked.length; ++i)
					if (unlocked[i])
						unlockedCount++;

			} catch (Exception ex) {
			} finally {
				try {
					// Closing the object stream also closes is; is is closed directly only when
					// the object stream was never built.
					if (ois != null)
						ois.close();
					else
						is.close();
				} catch (Exception ex) {
				}
			}
		} else
			createDefaultLayout(MainActivity.getLayoutIndex());
	}

	public static void clearRecords() {
		// Does nothing before initialize has set the store.
		if (recordStore != null)
			recordStore.clearAll();
	}

	public static void createDefaultLayout(int layoutId) {
		AssetManager am = activity.getAssets();
		String folderName = (layoutId == 0) ? "maps" : "relaxed";
		int count = 0;
		try {
			// Only the number of assets matters, so the flag arrays get one slot per level file.
			for (String name : am.list(folderName))
				count++;

		} catch (IOException ex) {
			RuntimeException exception = new RuntimeException(ex);
			exception.setStackTrace(ex.getStackTrace());
			throw exception;
		}

		unlocked = new boolean[count];
		cleared = new boolean[count];

		for (int i = 0; i < unlocked.length; ++i) {
			if (layoutId == 0) {
				// Layout 0 starts with only the first level unlocked; for other layouts every
				// level ends up unlocked.
				if (i < 1)
					unlocked[i] = true;
				else
					unlocked[i] = false;
			} else {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(activity
								.getApplicationContext());
				boolean b = prefs.getBoolean("l", false);

				if (b)
					unlocked[i] = true;
				else {
					if (i < 3)
						unlocked[i] = true;
					else
						unlocked[i] = true;

				}
			}
			cleared[i] = false;
		}
		// Set to 1 for every layout, whatever the loop unlocked.
		unlockedCount = 1;

		// Written at once so the next loadLayout finds a file and does not rebuild the defaults.
		saveLayout(layoutId);
	}

	public static void saveLayout(int layoutId) {
		ObjectOutputStream os = null;
		try {
			FileOutputStream stream1;
			try {
				if (layoutId == 0) {
					File file = activity.getApplicationContext()
							.getFileStreamPath("layout.dat");
					stream1 = new FileOutputStream(file);
				} else {
					File file = activity.getApplicationContext()
							.getFileStreamPath("layout2.dat");
					stream1 = new FileOutputStream(file);
				}
			} catch (FileNotFoundException ex) {
				// If the path-based stream cannot be opened, the file is opened through the
				// context, first in one attempt and then once more.
				try {
					if (layoutId == 0)
						stream1 = activity.getApplicationContext()
								.openFileOutput("layout.dat",
										android.content.Context.MODE_PRIVATE);
					else
						stream1 = activity.getApplicationContext()
								.openFileOutput("layout2.dat",
										android.content.Context.MODE_PRIVATE);
				} catch (Exception exi) {
					if (layoutId == 0)
						stream1 = activity.getApplicationContext()
								.openFileOutput("layout.dat",
										android.content.Context.MODE_PRIVATE);
					else
						stream1 = activity.getApplicationContext()
								.openFileOutput("layout2.dat",
										android.content.Context.MODE_PRIVATE);
				}
			}
			try {
				// Writes unlocked then cleared, the order loadLayout reads them in; write errors
				// are swallowed.
				os = new ObjectOutputStream(new BufferedOutputStream(stream1));
				os.writeObject(unlocked);
				os.writeObject(cleared);
			} catch (IOException ex) {
			}
		} catch (FileNotFoundException ex) {
			// rethrow lets the FileNotFoundException from openFileOutput escape although
			// saveLayout declares no checked exceptions.
			throw rethrow(ex);
		} finally {
			// Closing the object stream flushes the buffered bytes to the file.
			if (os != null)
				try {
					os.close();
				} catch (IOException ex) {
				}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call and the cast is erased, so the checked
		// exception is thrown unchanged; the return type lets callers write throw rethrow(ex).
		throw (T) thrown;
	}

	public static boolean isUnlocked(int layoutId, int levelId) {
		// Reads the flags of the layout last loaded by initialize; layoutId does not affect the
		// result, and an out-of-range levelId throws.
		return unlocked[levelId];
	}

	public static int completeLevel() {
		if (MainActivity.getLayoutIndex() == 1) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity
							.getApplicationContext());
			boolean b = prefs.getBoolean("l", false);
			if (!b) {
			}
		}
		// currentIndex comes from the last selectLevel or findLevel call.
		cleared[currentIndex] = true;
		// Returns 3 while any of the first unlockedCount levels is uncleared; this treats the
		// unlocked levels as a prefix of the array.
		for (int i = 0; i < getUnlockedCount(); ++i)
			if (!cleared[i]) {
				return 3;
			}

		// An unlockedCount equal to UNLIMITED counts as nothing left to unlock, giving 2.
		int unused = (unlockedCount != UNLIMITED) ? levels.size() - unlockedCount
				: 0;
		if (unused == 0) {
			return 2;
		} else {
			if (unused >= LEVELS_PER_STAGE)
				unused = LEVELS_PER_STAGE;
			// With 12 levels, unlockedCount 10 and levels 0 to 9 cleared, unused is 2 and is
			// capped to 1, so unlocked[10] is set, unlockedCount becomes 11 and 1 is returned.
			for (int i = 0; i < unused; ++i)
				unlocked[unlockedCount + i] = true;

			unlockedCount += unused;
		}
		return 1;
	}

	public static int getLevelCount() {
		return levels.size();
	}

	public static int getUnlockedCount() {
		return unlockedCount;
	}

	public static LevelMap selectLevel(int levelId) {
		// currentIndex is set before the lookup, so an out-of-range id still changes it before get
		// throws.
		currentIndex = levelId;
		return (LevelMap) levels.get(levelId);
	}

	public static LevelMap findLevel(String name) {
		// Only the query is lowercased; level names keep the case of their asset file names, so
		// "Turtle" matches a file named "turtle.dat" but not "Turtle.dat".
		name = name.toLowerCase();
		for (int i = 0; i < levels.size(); ++i) {
			if (name.equals(((LevelMap) levels.get(i)).getName())) {
				LevelMap level = (LevelMap) levels.get(i);
				currentIndex = i;
				return level;
			}
		}
		// No match returns null and leaves currentIndex unchanged.
		return null;
	}

	/**
	 * One flag per level, indexed like levels; replaced by loadLayout, resizeLayout and
	 * createDefaultLayout.
	 */
	private static boolean[] unlocked;
	private static boolean[] cleared;
	private static Activity activity;
	private static String[] levelNames;

	private static final int UNLIMITED = -1;
	private static final int LEVELS_PER_STAGE = 1;
	/**
	 * LevelMap objects in the order the second asset listing returned them.
	 */
	private static ArrayList levels = new ArrayList();
	private static RecordStore recordStore;
	private static boolean loaded = false;
	private static int currentIndex;
	/**
	 * Maps a level number as a string to its record string; hardRecords uses the same keys.
	 */
	private static Hashtable easyRecords;
	private static Hashtable hardRecords;
	/**
	 * Number of set unlocked flags; completeLevel unlocks from this index onward.
	 */
	private static int unlockedCount;
}
