/*
 * Fills a Board by simulating a clearing of it and then filling the slots in reverse, so tiles
 * that belong together sit on slots lifted close together. arrangePairs and arrangeQuads first
 * mark slots with Tile.PLACEHOLDER, then lift free placements two at a time, recording each slot
 * and backing off whenever one free placement is left alone. The recorded slots are then filled
 * from a rebuilt 144-tile set, taken from the last lifted back to the first. The tiles list,
 * Random and groups are shared singleton state: initTiles refills what takePair, takeQuad and
 * dealQuads consume.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TileShuffler {
    private static final TileShuffler instance = new TileShuffler();
    /**
     * Undealt tiles; takeQuad relies on them staying in aligned runs of four.
     */
    private ArrayList tiles;
    private Random random = new Random();
    /**
     * Quads from the latest dealQuads call, which arrangeQuads reads.
     */
    List groups = new LinkedList();

    private TileShuffler() {
        initTiles();
    }

    public static TileShuffler getInstance() {
        return instance;
    }

    // four copies of each tile of kinds 2 to 6, one of each tile of kinds 7 and 8
    private void initTiles() {
        if (tiles == null) {
            tiles = new ArrayList();
        } else {
            tiles.clear();
        }

        for (int value = 1; value <= 9; value++) {
            for (int copy = 0; copy < 4; copy++) {
                tiles.add(new Tile(2, value));
            }
        }

        for (int value = 1; value <= 9; value++) {
            for (int copy = 0; copy < 4; copy++) {
                tiles.add(new Tile(4, value));
            }
        }

        for (int value = 1; value <= 9; value++) {
            for (int copy = 0; copy < 4; copy++) {
                tiles.add(new Tile(3, value));
            }
        }

        for (int value = 1; value <= 4; value++) {
            for (int copy = 0; copy < 4; copy++) {
                tiles.add(new Tile(5, value));
            }
        }

        for (int value = 1; value <= 3; value++) {
            for (int copy = 0; copy < 4; copy++) {
                tiles.add(new Tile(6, value));
            }
        }

        for (int value = 1; value <= 4; value++) {
            tiles.add(new Tile(7, value));
        }

        for (int value = 1; value <= 4; value++) {
            tiles.add(new Tile(8, value));
        }
        // 9*4 three times, then 4*4, 3*4, 4 and 4 make 144; because 136 is a multiple of four,
        // kinds 7 and 8 each fill one aligned run of four.
        assert tiles.size() == 144;
    }

    private Tile[] takePair() {
        Tile[] pair = new Tile[2];
        // Walks back from a random pick to the first tile of its run of matching tiles, as judged
        // by Tile.matches, then takes that tile and the one after it; in [A,A,B,B] a pick of 1
        // steps to 0 and returns both A tiles.
        int index = random.nextInt(tiles.size());
        pair[0] = (Tile) tiles.get(index);
        if (index > 0) {
            do {
                if (!Tile.matches(pair[0], (Tile) tiles.get(index - 1))) {
                    break;
                }
                index--;
                pair[0] = (Tile) tiles.get(index);
            } while (index != 0);
        }
        tiles.remove(index);
        pair[1] = (Tile) tiles.get(index);
        tiles.remove(index);
        return pair;
    }

    private Tile[] takeQuad() {
        Tile[] quad = new Tile[4];
        // Picks one aligned run of four: 144 tiles give (143/4)+1 = 36 runs, so start is one of 0,
        // 4, ..., 140, and the four removals at start take the whole run.
        int groupCount = (tiles.size() - 1) / 4 + 1;
        int start;
        if (groupCount == 0) {
            start = 0;
        } else {
            start = random.nextInt(groupCount) * 4;
        }
        for (int k = 0; k < quad.length; k++) {
            quad[k] = (Tile) tiles.get(start);
            tiles.remove(start);
        }
        return quad;
    }

    private List dealQuads(int tileCount) {

        // groups is cleared, so each call replaces the previous deal.
        groups.clear();
        // Rounds to the nearest whole quad: 138 tiles give 34.5, which rounds to 35.
        int quads = (int) Math.round(tileCount / 4.0);
        for (int q = 0; q < quads; q++) {
            Tile[] quad = new Tile[4];
            int groupCount = (tiles.size() - 1) / 4 + 1;
            int start;
            if (groupCount == 0) {
                start = 0;
            } else {
                start = random.nextInt(groupCount) * 4;
            }
            for (int k = 0; k < quad.length; k++) {
                quad[k] = (Tile) tiles.get(start);
                tiles.remove(start);
            }
            groups.add(quad);
        }
        return groups;
    }

    public boolean arrange(Board board, boolean allSlots, int mode) {
        return mode == 0 ? arrangePairs(board, allSlots) : arrangeQuads(board, allSlots);
    }

    private boolean arrangePairs(Board board, boolean allSlots) {
        boolean result = false;
        // allSlots marks every slot; otherwise only slots holding a tile are marked, so empty
        // slots stay empty.
        if (allSlots) {
            for (Slot slot : (ArrayList<Slot>) board.getSlots()) {
                board.setTile(slot, Tile.PLACEHOLDER);
            }
        } else {
            for (Slot slot : (ArrayList<Slot>) board.getOccupiedSlots()) {
                board.setTile(slot, Tile.PLACEHOLDER);
            }
        }
        Placement placements[] = board.getFreePlacements();
        ArrayList slots = new ArrayList();
        // With fewer than two free placements nothing is lifted and false is returned, leaving the
        // placeholders on the board.
        if (placements.length >= 2) {
            int restarts = 0;
            int placed = 0;
            // remove free placements at random in pairs, undoing the last moves when stuck
            while (placements.length > 0) {
                int index = random.nextInt(placements.length);
                Placement placement;
                // Scans forward from the random index past entries already lifted from this
                // snapshot, wrapping back to 0.
                while ((placement = placements[index]) == null) {
                    index++;
                    if (index < placements.length) {
                        continue;
                    }
                    if (placements.length == 1) {
                        index = 0;
                        break;
                    }
                    index = 0;
                }
                placements[index] = null;
                slots.add(placement.getSlot());
                board.setTile(placement.getSlot(), null);
                if (++placed == 2) {
                    // The free list is refreshed only after every second lift, so both tiles of a
                    // pair come from the same snapshot.
                    placements = board.getFreePlacements();
                    placed = 0;
                }
                // A single free placement cannot make a pair: the last 20 recorded slots get
                // placeholders back and lifting resumes; after 80 such restarts the method gives
                // up and returns false.
                if (placements.length == 1) {
                    if (restarts >= 80) {
                        return result;
                    }
                    for (int k = 0; k < 20 && slots.size() != 0; k++) {
                        board.setTile((Slot) slots.remove(slots.size() - 1), Tile.PLACEHOLDER);
                    }
                    placements = board.getFreePlacements();
                    restarts++;
                }
            }
            // initTiles rebuilds the full set, then each pass fills the last four recorded slots
            // from one quad; 138 slots take 34 quads and leave 2.
            for (initTiles(); slots.size() > 2;) {
                Slot slot = (Slot) slots.remove(slots.size() - 1);
                Tile quad[] = takeQuad();
                board.setTile(slot, quad[0]);
                board.setTile((Slot) slots.remove(slots.size() - 1), quad[1]);
                board.setTile((Slot) slots.remove(slots.size() - 1), quad[2]);
                board.setTile((Slot) slots.remove(slots.size() - 1), quad[3]);
            }

            if (slots.size() == 2) {
                // The last two slots take a pair from the tiles still left in the set.
                Tile pair[] = takePair();
                board.setTile((Slot) slots.remove(slots.size() - 1), pair[0]);
                board.setTile((Slot) slots.remove(slots.size() - 1), pair[1]);
            }
            result = true;
        }
        return result;
    }

    private boolean arrangeQuads(Board board, boolean allSlots) {
        boolean result = false;
        if (allSlots) {
            for (Slot slot : (ArrayList<Slot>) board.getSlots()) {
                board.setTile(slot, Tile.PLACEHOLDER);
            }
        } else {
            for (Slot slot : (ArrayList<Slot>) board.getOccupiedSlots()) {
                board.setTile(slot, Tile.PLACEHOLDER);
            }
        }
        Placement placements[] = board.getFreePlacements();
        ArrayList slots = new ArrayList();
        if (placements.length >= 2) {
            int restarts = 0;
            int placed = 0;
            // remove free placements at random in pairs, undoing the last moves when stuck
            while (placements.length > 0) {
                int index = random.nextInt(placements.length);
                Placement placement;
                while ((placement = placements[index]) == null) {
                    index++;
                    if (index < placements.length) {
                        continue;
                    }
                    if (placements.length == 1) {
                        index = 0;
                        break;
                    }
                    index = 0;
                }
                placements[index] = null;
                slots.add(placement.getSlot());
                board.setTile(placement.getSlot(), null);
                if (++placed == 2) {
                    placements = board.getFreePlacements();
                    placed = 0;
                }
                if (placements.length == 1) {
                    // Quad mode allows only 40 restarts before returning false.
                    if (restarts >= 40) {
                        return result;
                    }
                    for (int k = 0; k < 20 && slots.size() != 0; k++) {
                        board.setTile((Slot) slots.remove(slots.size() - 1), Tile.PLACEHOLDER);
                    }
                    placements = board.getFreePlacements();
                    restarts++;
                }
            }
            initTiles();
            dealQuads(slots.size());
            // Same rounding as dealQuads, so quadCount matches the number of groups dealt.
            int quadCount = (int) Math.round(slots.size() / 4.0);
            int groupIndex = 0;
            // first two tiles of each quad
            for (int k = 0; k < quadCount; k++) {
                // With 8 slots s1..s8 in lift order, s8 and s7 get quad 0's first two tiles and s6
                // and s5 get quad 1's; the second loop then gives s4, s3 and s2, s1 the quads'
                // last tiles.
                Slot slot = (Slot) slots.remove(slots.size() - 1);
                Tile quad[] = (Tile[]) groups.get(groupIndex++);
                board.setTile(slot, quad[0]);
                board.setTile((Slot) slots.remove(slots.size() - 1), quad[1]);
            }

            // last two tiles of each quad, starting again from the first quad
            if (slots.size() > 0) {
                groupIndex = 0;
                for (int k = 0; k < quadCount;) {
                    Slot slot = (Slot) slots.remove(slots.size() - 1);
                    Tile quad[] = (Tile[]) groups.get(groupIndex++);
                    board.setTile(slot, quad[2]);
                    board.setTile((Slot) slots.remove(slots.size() - 1), quad[3]);
                    // Stops once slots run out: with 138 slots, 35 quads fill 70 slots in the
                    // first loop and 34 quads fill the rest in the second, so the last quad's
                    // final two tiles go unplaced.
                    if (slots.size() == 0) {
                        break;
                    }
                    k++;
                }

            }
            result = true;
        }
        return result;
    }
}
