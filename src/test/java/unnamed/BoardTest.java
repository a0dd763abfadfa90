/*
 * Plain JUnit tests of the tile model: when a slot is free, how TilePair and Tile compare, the
 * image id range, reading a level file, and dealing every shipped level. board builds a Board over
 * given slots, all filled with Tile.DEFAULT. read loads a LevelMap from a file under
 * src/main/assets, so these tests expect the project root as the working directory. The dealing
 * test runs TileShuffler over each map file in two modes and checks that tiles pair up and a free
 * pair exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BoardTest {

	/**
	 * The slots are copied into a new ArrayList, and every slot is filled so freedom depends only
	 * on position.
	 */
	private static Board board(Slot... slots) {
		Board board = new Board(new BoardLayout(2, 4, 8, 60, new ArrayList(Arrays.asList(slots))));
		for (Slot slot : slots)
			board.setTile(slot, Tile.DEFAULT);
		return board;
	}

	/**
	 * The stream is closed in finally, even when LevelMap.read throws.
	 */
	private static LevelMap read(File file) throws Exception {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			return LevelMap.read(in);
		} finally {
			in.close();
		}
	}

	@Test
	public void aTileIsFreeWhenUncoveredAndOpenOnOneSide() {
		// top, one step up in the first coordinate, overlaps both middle and right. Removing it
		// frees right, but middle stays blocked until left is also removed.
		Slot left = new Slot(0, 0, 0), middle = new Slot(0, 1, 2), right = new Slot(0, 0, 4), top = new Slot(1, 1, 3);
		Board board = board(left, middle, right, top);
		assertFalse(board.isFree(middle));
		assertFalse(board.isFree(right));
		assertTrue(board.isFree(left));
		board.setTile(top, null);
		assertFalse(board.isFree(middle));
		assertTrue(board.isFree(right));
		board.setTile(left, null);
		assertTrue(board.isFree(middle));
		// No slot exists at (0, 0, 8), so the lookup there returns null.
		assertNull(board.getTileAt(0, 0, 8));
	}

	@Test
	public void aPairInEitherOrderIsOneKey() {
		Slot first = new Slot(0, 0, 0), second = new Slot(1, 2, 4);
		Set pairs = new HashSet();
		pairs.add(new TilePair(first, second));
		// Found by lookup, the reversed pair must be equal to the original and hash the same.
		assertTrue(pairs.contains(new TilePair(second, first)));
	}

	@Test
	public void tilesMatchByFaceAndFlowersOrSeasonsAsAGroup() {
		assertTrue(Tile.matches(new Tile(3, 5), new Tile(3, 5)));
		assertFalse(Tile.matches(new Tile(3, 5), new Tile(3, 6)));
		assertFalse(Tile.matches(new Tile(3, 5), new Tile(4, 5)));
		// Kinds 7 and 8 match any value within their own kind, but never across the two kinds.
		assertTrue(Tile.matches(new Tile(7, 1), new Tile(7, 4)));
		assertTrue(Tile.matches(new Tile(8, 2), new Tile(8, 3)));
		assertFalse(Tile.matches(new Tile(7, 1), new Tile(8, 1)));

		// values[kind] is the number of faces per kind: 9+9+9 for kinds 2 to 4, plus 4+3+4+4 for
		// kinds 5 to 8, gives 42 distinct image ids, spanning 0 to 41.
		int[] values = {0, 0, 9, 9, 9, 4, 3, 4, 4};
		Set ids = new HashSet();
		for (int kind = 2; kind <= 8; kind++)
			for (int value = 1; value <= values[kind]; value++)
				ids.add(new Tile(kind, value).getImageId());
		assertEquals(42, ids.size());
		assertTrue(ids.contains(0) && ids.contains(41));
		// PLACEHOLDER is the one tile with a negative image id.
		assertEquals(-1, Tile.PLACEHOLDER.getImageId());
	}

	@Test
	public void aLevelFileReads() throws Exception {
		LevelMap level = read(new File("src/main/assets/maps/level01.dat"));
		assertEquals(32, level.getSlots().size());
		// level01.dat holds 32 slots, a time limit of 252 and 2 layers, including slot (1, 2, 2).
		assertEquals(252, level.getTimeLimit());
		assertEquals(2, level.getLayerCount());
		assertTrue(level.getSlots().contains(new Slot(1, 2, 2)));
	}

	@Test
	public void everyLevelDealsInPairsAndInQuads() throws Exception {
		for (String folder : new String[] {"maps", "relaxed"}) {
			for (File file : new File("src/main/assets/" + folder).listFiles()) {
				for (int mode = 0; mode <= 1; mode++) {
					// A new Board for each mode keeps one deal from carrying over into the next.
					Board board = new Board(read(file));
					// The file name and mode in the message identify which level failed to deal.
					assertTrue(file + " " + mode, TileShuffler.getInstance().arrange(board, true, mode));
					assertEquals(board.getSlots().size(), board.getTileCount());
					for (Slot slot : (ArrayList<Slot>) board.getSlots()) {
						Tile tile = board.getTileAt(slot);
						assertTrue(tile.getImageId() >= 0);
						int matching = 0;
						// The count includes the tile itself, so an even total means every tile
						// has partners in whole pairs.
						for (Slot other : (ArrayList<Slot>) board.getSlots())
							if (Tile.matches(tile, board.getTileAt(other)))
								matching++;
						assertEquals(0, matching % 2);
					}
					// Each fresh deal must leave at least one free pair to play.
					assertNotNull(board.findFreePair());
				}
			}
		}
	}
}
