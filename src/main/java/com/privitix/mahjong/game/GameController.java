package com.privitix.mahjong.game;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import unnamed.Board;
import unnamed.Slot;
import unnamed.SoundPlayer;
import unnamed.Tile;
import unnamed.TilePair;
import unnamed.TileShuffler;
import unnamed.TimerCallback;

/**
 * The rules of a game on a GameBoard. States: 0 playing, 1 won, 2 no moves left, 3 time up, 6
 * finished, 7 rating asked.
 */
public class GameController implements TimerCallback {

	// Hints and undos allowed in a normal-mode game.
	private static final int ALLOWANCE = 3;

	private final GameBoard gameBoard;
	private GameViewActivity activity;
	private AlertDialog dialog;

	private int state;
	private int level;
	private int hintsLeft = ALLOWANCE;
	private int undosLeft = ALLOWANCE;
	// The board as dealt, for Restart.
	private Board savedBoard;
	// Removed pairs, the last at the end, and their tiles, two a pair.
	private ArrayList history = new ArrayList();
	private ArrayList removedTiles = new ArrayList();

	public GameController(GameBoard gameBoard) {
		this.gameBoard = gameBoard;
	}

	public GameViewActivity getActivity() {
		return activity;
	}

	/**
	 * Deals the level chosen on layout selection: pairs or quads by the easy/hard choice.
	 */
	public void startNewGame(GameViewActivity activity) {
		this.activity = activity;
		dismissDialog();
		level = AppSettings.getInstance().getLayoutIndex(MainActivity.getLayoutIndex());
		Board board = new Board(PuzzleManager.selectLevel(level));
		TileShuffler.getInstance().arrange(board, true,
				AppSettings.getInstance().getDifficulty(activity.getApplicationContext()));
		savedBoard = board.copy();
		clearHistory();
		hintsLeft = ALLOWANCE;
		undosLeft = ALLOWANCE;
		state = 0;
		gameBoard.setBoard(board);
		setFinished(false);
	}

	/**
	 * A tap on the tile at the slot: a free tile is selected, and a second free tile that matches
	 * the selected one removes both. Returns whether a tile was selected or a pair removed.
	 */
	public boolean selectTile(Slot slot) {
		Board board = gameBoard.getBoard();
		Tile tile = board.getTileAt(slot);
		if (state != 0 || tile == null || !board.isFree(slot)) {
			SoundPlayer.playTileFail();
			return false;
		}
		// A hint's pair or nothing is selected: the tapped tile alone becomes the selection.
		if (board.getSelectedCount() != 1) {
			board.clearSelection();
			board.select(slot);
			SoundPlayer.playTileOk();
			return true;
		}
		Slot first = (Slot) board.getSelection().get(0);
		Tile firstTile = board.getTileAt(first);
		board.clearSelection();
		if (first.equals(slot)) {
			SoundPlayer.playClearSelection();
			return false;
		}
		if (!Tile.matches(firstTile, tile)) {
			board.select(slot);
			SoundPlayer.playTileFail();
			return false;
		}
		board.setTile(first, null);
		board.setTile(slot, null);
		history.add(new TilePair(first, slot));
		removedTiles.add(firstTile);
		removedTiles.add(tile);
		SoundPlayer.playClearTile();
		if (board.getTileCount() == 0) {
			setState(1);
			saveRecord();
		} else if (board.getPairableTileCount() == 0) {
			setState(2);
		}
		activity.refreshButtons();
		return true;
	}

	/**
	 * Keeps the game's time as the level's record for the easy/hard choice when there is none yet
	 * or it is shorter.
	 */
	private void saveRecord() {
		int type = AppSettings.getInstance().getDifficulty(activity.getApplicationContext());
		String time = activity.getTimer().currentText();
		PuzzleManager.loadRecords(MainActivity.getLayoutIndex());
		String best = PuzzleManager.getRecord(type, level);
		// "MM:SS" or "HH:MM:SS": a longer text is a longer time.
		if (best == null || best.length() == 0 || best.length() > time.length()
				|| (best.length() == time.length() && time.compareTo(best) < 0)) {
			PuzzleManager.saveRecord(type, level, time);
		}
	}

	@Override
	public void onTimeUp() {
		if (state == 0) {
			setState(3);
			SoundPlayer.playLost();
			showEndDialog();
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Shows the dialog of the state, unless it is already showing.
	 */
	public void showEndDialog() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		Resources res = gameBoard.getResources();
		switch (state) {
		case 1:
			dialog = gameBoard.showDialog(activity, null, res.getString(R.string.msg_won), 2);
			break;
		case 2:
			dialog = gameBoard.showDialog(activity, null, res.getString(R.string.msg_no_moves), 1);
			break;
		case 3:
			dialog = gameBoard.showDialog(activity, null, res.getString(R.string.msg_time_up), 3);
			break;
		case 7:
			dialog = gameBoard.showDialog(activity, null, res.getString(R.string.msg_ask_rate), 7);
			break;
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Starts the same deal again.
	 */
	public void restartGame() {
		activity.restartGame();
	}

	/**
	 * Leaves the game with result 1: MainActivity goes on to layout selection.
	 */
	public void finishSuccess() {
		setFinished(true);
		activity.setResult(1);
		activity.finish();
	}

	/**
	 * Leaves the game after the last level: MainActivity shows its menu.
	 */
	public void finishGame() {
		setFinished(true);
		activity.finish();
	}

	// "fid" false offers Continue on the main menu.
	private void setFinished(boolean finished) {
		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
				.putBoolean("fid", finished).commit();
	}

	public int getLevel() {
		return level;
	}

	public boolean hasMoved() {
		return !history.isEmpty();
	}

	public void clearHistory() {
		history.clear();
		removedTiles.clear();
	}

	/**
	 * Takes back the pair a hint shows.
	 */
	public void clearHint() {
		if (isHintShown()) {
			gameBoard.getBoard().clearSelection();
		}
	}

	public Board getSavedBoard() {
		return savedBoard;
	}

	/**
	 * Pairs removed since the deal, the restart or the last shuffle.
	 */
	public int getScore() {
		return history.size();
	}

	/**
	 * Undos still allowed in normal mode.
	 */
	public int getUndosLeft() {
		return undosLeft;
	}

	/**
	 * Hints still allowed in normal mode.
	 */
	public int getHintsLeft() {
		return hintsLeft;
	}

	/**
	 * True while a hint shows a pair: a tap selects one tile only.
	 */
	public boolean isHintShown() {
		return gameBoard.getBoard().getSelectedCount() > 1;
	}

	public boolean isActive() {
		return state == 0;
	}

	/**
	 * The hint: selects a free matching pair. When limited, it takes one of the hints allowed.
	 */
	public boolean showHint(boolean limited) {
		Board board = gameBoard.getBoard();
		TilePair pair = board.findFreePair();
		if (pair == null || (limited && hintsLeft == 0)) {
			return false;
		}
		if (limited) {
			hintsLeft--;
		}
		board.clearSelection();
		board.select(pair.getFirst());
		board.select(pair.getSecond());
		gameBoard.refresh();
		return true;
	}

	/**
	 * Puts the last removed pair back. When limited, it takes one of the undos allowed.
	 */
	public boolean undoMove(boolean limited) {
		if (history.isEmpty() || (limited && undosLeft == 0)) {
			return false;
		}
		if (limited) {
			undosLeft--;
		}
		Board board = gameBoard.getBoard();
		board.clearSelection();
		TilePair pair = (TilePair) history.remove(history.size() - 1);
		board.setTile(pair.getSecond(), (Tile) removedTiles.remove(removedTiles.size() - 1));
		board.setTile(pair.getFirst(), (Tile) removedTiles.remove(removedTiles.size() - 1));
		gameBoard.refresh();
		return true;
	}

	/**
	 * Writes what restoreState reads back, in the same order.
	 */
	public void saveState(ObjectOutputStream out) throws IOException {
		out.writeInt(level);
		out.writeInt(state);
		out.writeInt(hintsLeft);
		out.writeInt(undosLeft);
		out.writeObject(gameBoard.getBoard());
		out.writeObject(savedBoard);
		out.writeObject(history);
		out.writeObject(removedTiles);
	}

	/**
	 * The level is selected again through PuzzleManager, so completeLevel marks it.
	 */
	public void restoreState(GameViewActivity activity, ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		this.activity = activity;
		level = in.readInt();
		PuzzleManager.selectLevel(level);
		state = in.readInt();
		hintsLeft = in.readInt();
		undosLeft = in.readInt();
		Board board = (Board) in.readObject();
		savedBoard = (Board) in.readObject();
		history = (ArrayList) in.readObject();
		removedTiles = (ArrayList) in.readObject();
		gameBoard.setBoard(board);
	}
}
