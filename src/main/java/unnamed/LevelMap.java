package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A level of the assets maps/ or relaxed/.
 */
public class LevelMap extends BoardLayout {
	private static final long serialVersionUID = 1L;

	private String name;

	private LevelMap(int layerCount, int rowCount, int columnCount, int timeLimit, ArrayList slots) {
		super(layerCount, rowCount, columnCount, timeLimit, slots);
	}

	/**
	 * A level file holds five ints: layer, row and column count of the grid, time limit in seconds
	 * and tile count; then three bytes a tile: its layer, row and column.
	 */
	public static LevelMap read(DataInputStream in) throws IOException {
		int layers = in.readInt();
		int rows = in.readInt();
		int columns = in.readInt();
		int timeLimit = in.readInt();
		int count = in.readInt();
		ArrayList slots = new ArrayList();
		for (int i = 0; i < count; i++) {
			slots.add(new Slot(in.readByte(), in.readByte(), in.readByte()));
		}
		return new LevelMap(layers, rows, columns, timeLimit, slots);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
