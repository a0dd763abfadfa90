package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The shape of a board: its grid size, in half tiles, the slots its tiles stand on and the time
 * allowed for it.
 */
public class BoardLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int layerCount;
	private final int rowCount;
	private final int columnCount;
	private final int timeLimit;
	private final ArrayList slots;

	public BoardLayout(int layerCount, int rowCount, int columnCount, int timeLimit, ArrayList slots) {
		this.layerCount = layerCount;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.timeLimit = timeLimit;
		this.slots = slots;
	}

	public int getLayerCount() {
		return layerCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Seconds.
	 */
	public int getTimeLimit() {
		return timeLimit;
	}

	public ArrayList getSlots() {
		return slots;
	}
}
