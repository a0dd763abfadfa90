/*
 * Robolectric tests of the level-selection grid that MainActivity shows after the new-game button
 * and a mode button are clicked. showLevels drives that path, and the tests inspect the grid, the
 * latest toast, the sound pool, started activities and PuzzleManager. corner renders a single grid
 * cell into a bitmap so a pixel can be compared. writeRecords writes serialized Hashtables into
 * app-private files, which MainActivity is expected to move into PuzzleManager and delete. setUp
 * calls Fresh.start before every test.
 */
package com.privitix.mahjong.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import unnamed.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class LayoutSelectTest {

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	/**
	 * The mode buttons are looked up only after the new-game click, so the two clicks must stay in
	 * this order.
	 */
	private static MainActivity showLevels(int modeButton) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets work posted during setup run before any click, so the menu is in its settled state
		// when the buttons are pressed.
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.newMain).performClick();
		activity.findViewById(modeButton).performClick();
		return activity;
	}

	// The colour in the corner of the level's thumbnail.
	private static int corner(GridView grid, int level) {
		// A null convertView makes the adapter build a fresh cell, which has no size until it is
		// measured and laid out.
		View cell = grid.getAdapter().getView(level, null, grid);
		cell.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(140, View.MeasureSpec.EXACTLY));
		// The layout bounds match the exact 100 by 140 measure and the bitmap size, so the whole
		// cell lands inside the bitmap.
		cell.layout(0, 0, 100, 140);
		Bitmap bitmap = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
		cell.draw(new Canvas(bitmap));
		// Pixel (1, 139) is the second column of the last row, that is, the bottom-left corner of
		// the 100 by 140 cell.
		return bitmap.getPixel(1, 139);
	}

	/**
	 * Each table is written as its own object, in argument order, into one private file. A reader
	 * must read them back in the same order; here record2.dat gets easy then hard.
	 */
	private static void writeRecords(String file, Hashtable... tables) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE));
		for (Hashtable table : tables)
			out.writeObject(table);
		// Closing flushes the object stream, so the file is complete before the activity reads it.
		out.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void normalModeStartsWithTheFirstLevelAlone() throws Exception {
		MainActivity activity = showLevels(R.id.normalMode);
		GridView grid = (GridView) activity.findViewById(R.id.layoutGridView);
		assertEquals(8, grid.getAdapter().getCount());
		// The two corner colours tell the first level's thumbnail apart from the second's, and the
		// second level is the locked one clicked below.
		assertEquals(0xFF6BF4F2, corner(grid, 0));
		assertEquals(0xFFFF0000, corner(grid, 1));

		// soundPool is a private static field, so it is read reflectively with a null receiver to
		// reach the pool's shadow.
		Field pool = SoundPlayer.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		// Position 1 is the second level. Clicking it must toast, play the locked sound and start
		// no activity.
		grid.performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.msg_layout_locked), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.locked_layer));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Position 0, the first level, starts GameViewActivity for a result.
		grid.performItemClick(null, 0, 0);
		assertEquals(GameViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void freeModeHasEveryLevel() {
		showLevels(R.id.freeMode);
		// Layout index 1 is the one free mode selects, as MainMenuTest checks through
		// getLayoutIndex.
		for (int level = 0; level < 8; level++)
			assertTrue(PuzzleManager.isUnlocked(1, level));
	}

	@Test
	public void oldRecordFilesMoveIntoTheStore() throws Exception {
		// Worked case: the easy table's level "0" should become getRecord(0, 0) and the hard
		// table's getRecord(1, 0), both in normal mode. The free table's level "2" should appear
		// only once free mode is chosen.
		Hashtable easy = new Hashtable(), hard = new Hashtable(), free = new Hashtable();
		easy.put("0", "01:23");
		hard.put("0", "02:34");
		free.put("2", "00:45");
		writeRecords("record2.dat", easy, hard);
		writeRecords("record1.dat", free);
		Application app = RuntimeEnvironment.getApplication();

		MainActivity activity = showLevels(R.id.normalMode);
		// The migration runs behind a ProgressDialog and deletes both old files once their tables
		// are read.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(app.getFileStreamPath("record1.dat").exists());
		assertFalse(app.getFileStreamPath("record2.dat").exists());
		assertEquals("01:23", PuzzleManager.getRecord(0, 0));
		assertEquals("02:34", PuzzleManager.getRecord(1, 0));
		// Free-mode records are not visible while normal mode is selected.
		assertNull(PuzzleManager.getRecord(0, 2));

		// Back with a null event returns to the mode screen, where the freeMode button can be
		// clicked.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		activity.findViewById(R.id.freeMode).performClick();
		assertEquals("00:45", PuzzleManager.getRecord(0, 2));
		// After switching, only the free table's level 2 has a record, and normal mode's level 0
		// is absent.
		assertNull(PuzzleManager.getRecord(0, 0));
	}
}
