package unnamed;

import java.io.Serializable;

/**
 * A place on the board's half-tile grid: a tile at (layer, row, column) covers rows row and
 * row + 1 and columns column and column + 1 of its layer.
 */
public final class Slot implements Serializable {
	private static final long serialVersionUID = 1L;

	private int layer;
	private int row;
	private int column;

	public Slot(int layer, int row, int column) {
		set(layer, row, column);
	}

	public void set(int layer, int row, int column) {
		this.layer = layer;
		this.row = row;
		this.column = column;
	}

	public int getLayer() {
		return layer;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return "(" + layer + "," + row + "," + column + ")";
	}

	@Override
	public int hashCode() {
		return (layer * 31 + row) * 31 + column;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Slot))
			return false;
		Slot other = (Slot) obj;
		return layer == other.layer && row == other.row && column == other.column;
	}
}
