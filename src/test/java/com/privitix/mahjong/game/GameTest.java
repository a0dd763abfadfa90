/*
 * Robolectric tests play the app through its own screens: Fresh.start resets the static state and
 * seeds the shuffler so each test gets the same deals, startLevel clicks through MainActivity's
 * menus, and startGame builds GameViewActivity from the intent MainActivity asked to start for a
 * result. Taps reach GameBoard at the bounds it recorded on its last draw, read by reflection, and
 * the board and controller are read through the static GameViewActivity.gameBoard. returnToMain
 * hands a finished game's result back, so a test can follow the flow from deal to menu.
 */
package com.privitix.mahjong.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import unnamed.Board;
import unnamed.Placement;
import unnamed.Slot;
import unnamed.Tile;
import unnamed.TilePair;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private MainActivity main;
	private Intent gameIntent;
	private ActivityController<GameViewActivity> gameController;

	@Before
	public void setUp() throws Exception {
		// Must come before MainActivity is built, so the activity reads the reset static fields
		// and not those a previous test left.
		Fresh.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	// Main menu: New game, a mode, a level; then the game screen that it starts.
	private GameViewActivity startLevel(int modeButton, int level) {
		main.findViewById(R.id.newMain).performClick();
		main.findViewById(modeButton).performClick();
		((GridView) main.findViewById(R.id.layoutGridView)).performItemClick(null, level, level);
		// The level click makes MainActivity ask to start the game for a result; the game is built
		// from that request.
		return startGame();
	}

	private GameViewActivity startGame() {
		// The intent is kept so returnToMain can answer the same request.
		gameIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		// setup takes the game through create, start and resume, as a launch would.
		gameController = Robolectric.buildActivity(GameViewActivity.class, gameIntent).setup();
		ShadowLooper.idleMainLooper();
		return gameController.get();
	}

	// The game's result handed back to the main menu, as Android does.
	private void returnToMain(GameViewActivity game) {
		ShadowActivity shadow = shadowOf(game);
		shadowOf(main).receiveResult(gameIntent, shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static Board board() {
		// The static field points at the board view of the game built last, so these helpers need
		// no activity.
		return GameViewActivity.gameBoard.getBoard();
	}

	private static GameController controller() {
		return GameViewActivity.gameBoard.getController();
	}

	private static void draw() {
		GameBoard view = GameViewActivity.gameBoard;
		// Drawing onto a bitmap of the view's size is what makes GameBoard record where each tile
		// went; tap draws first so the bounds match the board as it is now.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	// Taps where GameBoard last drew the board.
	private static void tapAt(float x, float y) {
		long now = SystemClock.uptimeMillis();
		GameViewActivity.gameBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same time and point make one tap.
		GameViewActivity.gameBoard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	// Taps the middle of where the slot's tile is drawn.
	private static void tap(Slot slot) throws Exception {
		draw();
		Field last = GameBoard.class.getDeclaredField("lastTileIndex");
		last.setAccessible(true);
		// tileSlots is static and read with no receiver; the loop takes entries 0 through
		// lastTileIndex inclusive.
		TileBounds[] drawn = (TileBounds[]) get(GameBoard.class, "tileSlots");
		RectF rect = null;
		for (int i = 0; i <= last.getInt(GameViewActivity.gameBoard); i++)
			if (slot.equals(drawn[i].tile))
				rect = drawn[i].bounds;
		// When the slot's tile was not drawn, rect stays null and this call throws, failing the
		// test.
		tapAt(rect.centerX(), rect.centerY());
	}

	private static void tapPair(TilePair pair) throws Exception {
		tap(pair.getFirst());
		tap(pair.getSecond());
	}

	// Takes every tile off the board but a free matching pair, which it returns.
	private static TilePair leaveOnePair() {
		// On a board with no free pair this is null and the loop's getFirst throws.
		TilePair pair = board().findFreePair();
		for (Slot slot : (ArrayList<Slot>) board().getOccupiedSlots())
			if (!slot.equals(pair.getFirst()) && !slot.equals(pair.getSecond()))
				board().setTile(slot, null);
		return pair;
	}

	// Empties the board but for the given tiles, on the free corners of level 1.
	private static void setTiles(Tile... tiles) {
		Slot[] corners = {new Slot(0, 0, 0), new Slot(0, 0, 10), new Slot(0, 6, 0), new Slot(0, 6, 10)};
		// getOccupiedSlots builds a new list, so emptying slots during the loop leaves it
		// unchanged.
		for (Slot slot : (ArrayList<Slot>) board().getOccupiedSlots())
			board().setTile(slot, null);
		// At most four tiles fit, a fifth runs past corners and throws. The corners are ten
		// columns or six rows apart, so with nothing else standing isFree finds no neighbour at
		// column ± 2 or above, and every one is free.
		for (int i = 0; i < tiles.length; i++)
			board().setTile(corners[i], tiles[i]);
	}

	// Starts the level and wins it with its last free pair.
	private GameViewActivity winLevel(int modeButton, int level) throws Exception {
		GameViewActivity game = startLevel(modeButton, level);
		TilePair pair = leaveOnePair();
		winWithOnePair(pair.getFirst(), pair.getSecond());
		return game;
	}

	private static void winWithOnePair(Slot first, Slot second) throws Exception {
		tap(first);
		tap(second);
		// State 1 is won; the positive button of its dialog leaves the game.
		assertEquals(1, controller().getState());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private static Object get(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void touch(String button) throws Exception {
		View view = (View) get(GameViewActivity.class, button);
		long now = SystemClock.uptimeMillis();
		// Only a down event at (1, 1) is sent; the tests count on the buttons acting on it alone.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void idle(int seconds) {
		// Advancing the looper's clock by whole seconds is what runs the game's countdown.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	@Test
	public void aNewDealFillsTheLevelAndTapsSelect() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		Board board = board();
		// A fresh deal puts a tile on every slot of the level.
		assertEquals(board.getSlots().size(), board.getTileCount());
		assertTrue(board.getPairableTileCount() >= 2);
		// Level 0 has 32 slots, so the label reads its prefix followed by 32.
		assertEquals(game.getString(R.string.lbl_tiles) + 32, ((TextView) get(GameViewActivity.class, "tilesLabel")).getText().toString());
		long remaining = game.getTimer().getRemaining();
		idle(2);
		// Two idle seconds take exactly 2000 ms off the countdown.
		assertEquals(remaining - 2000, game.getTimer().getRemaining());

		Placement[] free = board.getFreePlacements();
		// Ends as the last free tile that doesn't match free[0], or free[1] when all of them
		// match.
		Placement other = free[1];
		for (Placement placement : free)
			if (!Tile.matches(free[0].getTile(), placement.getTile()))
				other = placement;
		tap(free[0].getSlot());
		assertTrue(board.isSelected(free[0].getSlot()));
		// A second free tile that doesn't match removes nothing and becomes the selection alone.
		tap(other.getSlot());
		assertEquals(32, board.getTileCount());
		assertTrue(board.isSelected(other.getSlot()));
		// A tap at (1, 1), away from the drawn tiles, leaves nothing selected.
		tapAt(1, 1);
		assertEquals(0, board.getSelectedCount());

		Slot blocked = null;
		// blocked ends as the last slot of the layout that isFree rejects; tapping it selects
		// nothing.
		for (Slot slot : (ArrayList<Slot>) board.getSlots())
			if (!board.isFree(slot))
				blocked = slot;
		tap(blocked);
		assertEquals(0, board.getSelectedCount());
	}

	@Test
	public void clearingTheBoardWinsAndUnlocksTheNextLevel() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		// Five seconds pass first so the won game has a time to keep as the record.
		idle(5);
		// Each pass removes the first pair findFreePair gives; a board with none would throw here.
		while (board().getTileCount() > 0)
			tapPair(board().findFreePair());
		assertEquals(1, controller().getState());
		// Read before the dialog is answered, this is the text saveRecord compared.
		String time = game.getTimer().currentText();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// Result 1 sends MainActivity on to layout selection, as the last assertion checks.
		assertEquals(1, shadowOf(game).getResultCode());

		// The game is destroyed before its result is handed back, in the order Android uses.
		gameController.pause().stop().destroy();
		returnToMain(game);
		assertTrue(PuzzleManager.isUnlocked(0, 1));
		assertEquals(time, PuzzleManager.getRecord(0, 0));
		// "fid" true means no unfinished game is left to continue.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("fid", false));
		assertTrue(main.findViewById(R.id.layoutGridView).isShown());
	}
	@Test
	public void noFreePairLeftOffersARestartOfTheSameDeal() throws Exception {
		startLevel(R.id.normalMode, 0);
		Board dealt = controller().getSavedBoard();
		// Removing the two 2:1 tiles leaves 2:2 and 2:3, both free but not matching, so
		// getPairableTileCount is 0 and the state becomes 2.
		setTiles(new Tile(2, 1), new Tile(2, 1), new Tile(2, 2), new Tile(2, 3));
		tap(new Slot(0, 0, 0));
		tap(new Slot(0, 0, 10));
		assertEquals(2, controller().getState());
		// The positive button deals the saved board again: playing, with 32 tiles.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, controller().getState());
		assertEquals(32, board().getTileCount());
		// Tile.equals compares kind and value, so each slot must hold the face it was dealt.
		for (Slot slot : (ArrayList<Slot>) board().getSlots())
			assertEquals(dealt.getTileAt(slot), board().getTileAt(slot));
	}

	@Test
	public void runningOutOfTimeOffersToLeave() {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		// Level 0's time runs out between 249 and 252 seconds after the deal.
		idle(249);
		assertEquals(0, controller().getState());
		idle(3);
		assertEquals(3, controller().getState());
		// The negative button of the time-up dialog leaves with result 1.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		assertEquals(1, shadowOf(game).getResultCode());
	}

	@Test
	public void aRecordIsKeptUntilBeaten() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		idle(5);
		// Five seconds in, the game's "00:05" is as long as "00:03" and compares greater, so the
		// older record stays.
		PuzzleManager.saveRecord(0, 0, "00:03");
		// Any two kind 7 tiles match, whatever their values.
		setTiles(new Tile(7, 1), new Tile(7, 4));
		winWithOnePair(new Slot(0, 0, 0), new Slot(0, 0, 10));
		assertEquals("00:03", PuzzleManager.getRecord(0, 0));

		gameController.pause().stop().destroy();
		returnToMain(game);
		((GridView) main.findViewById(R.id.layoutGridView)).performItemClick(null, 0, 0);
		// Picks level 0 again from the grid MainActivity returned to.
		game = startGame();
		// "01:00:00" is longer than any "MM:SS" text, so the new time replaces it.
		PuzzleManager.saveRecord(0, 0, "01:00:00");
		// Kind 8 matches across values as kind 7 does.
		setTiles(new Tile(8, 2), new Tile(8, 3));
		// No idle runs between this and the win, so the text stays the time saveRecord reads.
		String time = game.getTimer().currentText();
		winWithOnePair(new Slot(0, 0, 0), new Slot(0, 0, 10));
		assertEquals(time, PuzzleManager.getRecord(0, 0));
	}

	// Progress saved when there were seven levels; the eighth came with an update.
	private void saveSevenLevels(String file, boolean cleared) throws Exception {
		boolean[] flags = new boolean[7];
		java.util.Arrays.fill(flags, true);
		ObjectOutputStream out = new ObjectOutputStream(main.openFileOutput(file, Context.MODE_PRIVATE));
		out.writeObject(flags);
		// The first array has all seven flags set; the second too only when cleared is true.
		out.writeObject(cleared ? flags : new boolean[7]);
		out.close();
	}

	@Test
	public void theLastLevelCongratulates() throws Exception {
		saveSevenLevels("layout.dat", true);
		// Level 7 is the eighth and last.
		GameViewActivity game = winLevel(R.id.normalMode, 7);
		assertEquals(main.getString(R.string.msg_congratulation), shadowOf(dialog()).getMessage());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// With no setResult call, as in finishGame, the code stays Activity's default
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	@Test
	public void freeModeClearsALevelAddedByAnUpdate() throws Exception {
		saveSevenLevels("layout2.dat", false);
		GameViewActivity game = winLevel(R.id.freeMode, 7);
		assertTrue(game.isFinishing());
		// In free mode the eighth level ends with result 1 instead of the congratulation.
		assertEquals(1, shadowOf(game).getResultCode());
	}

	@Test
	public void ratingYesOpensTheStoreAndLeavesOnReturn() throws Exception {
		GameViewActivity game = winLevel(R.id.freeMode, 6);
		// Winning free mode's level 6 asks for a rating: state 7.
		assertEquals(7, controller().getState());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Yes stores 2 under "rated"; the negative button stores 3.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("rated", 0));
		assertEquals("market://details?id=com.privitix.mahjong.game",
				shadowOf(game).getNextStartedActivity().getData().toString());
		assertFalse(game.isFinishing());
		// The game stays open while the store is shown and leaves with result 1 once resumed.
		gameController.pause().resume();
		assertTrue(game.isFinishing());
		assertEquals(1, shadowOf(game).getResultCode());
	}

	@Test
	public void ratingNeverIsStoredAndLeaves() throws Exception {
		GameViewActivity game = winLevel(R.id.freeMode, 6);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("rated", 0));
		assertTrue(game.isFinishing());
	}

	@Test
	public void hintUndoAndShuffle() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		Button tips = (Button) get(GameViewActivity.class, "tipsButton");
		Button undo = (Button) get(GameViewActivity.class, "undoButton");
		assertFalse(undo.isEnabled());
		// Three limited hints count hintsLeft down 2, 1, 0; each shows a matching pair, which the
		// taps then remove.
		for (int left = 2; left >= 0; left--) {
			touch("tipsButton");
			assertEquals(left, controller().getHintsLeft());
			// The tips button stays disabled while a hint's pair is shown.
			assertFalse(tips.isEnabled());
			Slot first = (Slot) board().getSelection().get(0), second = (Slot) board().getSelection().get(1);
			assertTrue(Tile.matches(board().getTileAt(first), board().getTileAt(second)));
			tapPair(new TilePair(first, second));
		}
		// Three pairs gone: 32 - 6 = 26 tiles.
		assertEquals(26, board().getTileCount());
		assertFalse(tips.isEnabled());

		assertTrue(undo.isEnabled());
		touch("undoButton");
		assertEquals(28, board().getTileCount());
		// The undo put one pair back, 26 + 2 = 28, and used one of the three undos.
		assertEquals(2, controller().getUndosLeft());

		ArrayList slots = board().getOccupiedSlots();
		long remaining = game.getTimer().getRemaining();
		touch("shuffleButton");
		// The shuffle keeps tiles on the same slots, costs at least 30 seconds and leaves nothing
		// to undo.
		assertEquals(slots, board().getOccupiedSlots());
		assertTrue(game.getTimer().getRemaining() <= remaining - 30000);
		assertFalse(undo.isEnabled());
	}

	@Test
	public void zoomCenterAndFlip() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		GameBoard view = GameViewActivity.gameBoard;
		draw();
		// The scale GameBoard chose to fit the board on its first draw.
		float fitted = view.getScale();
		touch("zoomToolButton");
		assertEquals(View.VISIBLE, ((View) get(GameViewActivity.class, "zoomGroup")).getVisibility());
		assertTrue(game.isPaused());
		int progress = GameViewActivity.zoomSeekBar.getProgress();
		((View) get(GameViewActivity.class, "zoomInButton")).performClick();
		assertEquals(progress + 1, GameViewActivity.zoomSeekBar.getProgress());
		// Scale is 0.5 plus 0.05 a step: progress 10 gives 1.0.
		assertEquals((progress + 1) * 0.05f + 0.5f, view.getScale(), 0.001f);
		touch("zoomToolButton");
		assertFalse(game.isPaused());
		assertTrue(view.isEnabled());

		touch("centerButton");
		assertEquals(fitted, view.getScale(), 0.001f);

		View toolbar = (View) get(GameViewActivity.class, "toolbar");
		touch("flipButton");
		// Flipping moves the switcher off the toolbar.
		assertNotEquals(toolbar, ((GameViewSwitcher) get(GameViewActivity.class, "toolFlipper")).getCurrentView());
	}

	@Test
	public void optionsMenu() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		Board dealt = controller().getSavedBoard();
		tapPair(board().findFreePair());
		shadowOf(game).clickMenuItem(R.id.restart);
		assertEquals(32, board().getTileCount());
		// Restart deals the saved board again, every one of the 32 slots occupied.
		assertEquals(dealt.getOccupiedSlots(), board().getOccupiedSlots());

		shadowOf(game).clickMenuItem(R.id.new_game);
		// Board has no equals of its own, so this compares objects: a new game makes a new saved
		// Board.
		assertNotEquals(dealt, controller().getSavedBoard());
		assertEquals(32, board().getTileCount());

		shadowOf(game).clickMenuItem(R.id.setting_option);
		Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// Settings opened from a game get allowReset false.
		assertFalse(settings.getBooleanExtra("allowReset", true));

		shadowOf(game).clickMenuItem(R.id.exit);
		assertTrue(game.isFinishing());
	}

	@Test
	public void backSavesTheGameAndContinueRestoresIt() throws Exception {
		GameViewActivity game = startLevel(R.id.normalMode, 0);
		tapPair(board().findFreePair());
		idle(3);
		ArrayList slots = board().getOccupiedSlots();
		long remaining = game.getTimer().getRemaining();
		// Back finishes the game and keeps it for Continue.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
		gameController.pause().stop().destroy();
		returnToMain(game);

		Button resume = (Button) main.findViewById(R.id.continueMain);
		// An unfinished game, "fid" false, leaves Continue enabled.
		assertTrue(resume.isEnabled());
		resume.performClick();
		game = startGame();
		assertEquals(slots, board().getOccupiedSlots());
		// The countdown comes back within a second of where it stopped.
		assertEquals(remaining, game.getTimer().getRemaining(), 1000);
	}
}
