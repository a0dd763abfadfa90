package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The tiles standing on a layout's slots, and the tiles selected among them. A slot without a tile
 * holds null.
 */
public class Board implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BoardLayout layout;
	private final Tile[][][] tiles;
	private final ArrayList selection = new ArrayList();

	public Board(BoardLayout layout) {
		this.layout = layout;
		tiles = new Tile[layout.getLayerCount()][layout.getRowCount()][layout.getColumnCount()];
	}

	public BoardLayout getLayout() {
		return layout;
	}

	public int getLayerCount() {
		return layout.getLayerCount();
	}

	public int getRowCount() {
		return layout.getRowCount();
	}

	public int getColumnCount() {
		return layout.getColumnCount();
	}

	/**
	 * The tile standing at the slot, or null, also outside the grid.
	 */
	public Tile getTileAt(int layer, int row, int column) {
		if (layer < 0 || layer >= getLayerCount() || row < 0 || row >= getRowCount()
				|| column < 0 || column >= getColumnCount())
			return null;
		return tiles[layer][row][column];
	}

	public Tile getTileAt(Slot slot) {
		return getTileAt(slot.getLayer(), slot.getRow(), slot.getColumn());
	}

	public void setTile(Slot slot, Tile tile) {
		tiles[slot.getLayer()][slot.getRow()][slot.getColumn()] = tile;
	}

	/**
	 * All slots of the layout.
	 */
	public ArrayList getSlots() {
		return layout.getSlots();
	}

	/**
	 * The slots that hold a tile.
	 */
	public ArrayList getOccupiedSlots() {
		ArrayList result = new ArrayList();
		for (Slot slot : (ArrayList<Slot>) getSlots()) {
			if (getTileAt(slot) != null)
				result.add(slot);
		}
		return result;
	}

	public int getTileCount() {
		return getOccupiedSlots().size();
	}

	// Whether a tile stands anywhere in the given rows and columns of the layer.
	private boolean isOccupied(int layer, int fromRow, int toRow, int fromColumn, int toColumn) {
		for (int row = fromRow; row <= toRow; row++) {
			for (int column = fromColumn; column <= toColumn; column++) {
				if (getTileAt(layer, row, column) != null)
					return true;
			}
		}
		return false;
	}

	/**
	 * A tile is free when no tile of the layer above overlaps it, and no tile of its own layer
	 * touches its left side or none touches its right side.
	 */
	public boolean isFree(Slot slot) {
		int layer = slot.getLayer(), row = slot.getRow(), column = slot.getColumn();
		return !isOccupied(layer + 1, row - 1, row + 1, column - 1, column + 1)
				&& (!isOccupied(layer, row - 1, row + 1, column - 2, column - 2)
						|| !isOccupied(layer, row - 1, row + 1, column + 2, column + 2));
	}

	public Placement[] getFreePlacements() {
		ArrayList result = new ArrayList();
		for (Slot slot : (ArrayList<Slot>) getOccupiedSlots()) {
			if (isFree(slot))
				result.add(new Placement(slot, getTileAt(slot)));
		}
		return (Placement[]) result.toArray(new Placement[result.size()]);
	}

	// Another free tile that matches free[index], or null.
	private Placement findMatch(Placement[] free, int index) {
		for (int i = 0; i < free.length; i++) {
			if (i != index && Tile.matches(free[index].getTile(), free[i].getTile()))
				return free[i];
		}
		return null;
	}

	/**
	 * Free tiles that have a free match.
	 */
	public int getPairableTileCount() {
		Placement[] free = getFreePlacements();
		int count = 0;
		for (int i = 0; i < free.length; i++) {
			if (findMatch(free, i) != null)
				count++;
		}
		return count;
	}

	/**
	 * Two free tiles that match, or null when there are none.
	 */
	public TilePair findFreePair() {
		Placement[] free = getFreePlacements();
		for (int i = 0; i < free.length; i++) {
			Placement match = findMatch(free, i);
			if (match != null)
				return new TilePair(free[i].getSlot(), match.getSlot());
		}
		return null;
	}

	public void select(Slot slot) {
		selection.add(slot);
	}

	public ArrayList getSelection() {
		return selection;
	}

	public boolean isSelected(Slot slot) {
		return selection.contains(slot);
	}

	public int getSelectedCount() {
		return selection.size();
	}

	public void clearSelection() {
		selection.clear();
	}

	/**
	 * The same tiles on the same layout, nothing selected.
	 */
	public Board copy() {
		Board board = new Board(layout);
		for (Slot slot : (ArrayList<Slot>) getOccupiedSlots()) {
			board.setTile(slot, getTileAt(slot));
		}
		return board;
	}
}
