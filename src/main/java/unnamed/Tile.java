package unnamed;

import java.io.Serializable;

/**
 * A tile face, as TileShuffler deals them: kinds 2 to 4 with values 1 to 9, kind 5 with 1 to 4,
 * kind 6 with 1 to 3, kinds 7 and 8 with 1 to 4.
 */
public final class Tile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fills a slot where only the presence of a tile counts, as on the layout thumbnails.
	 */
	public static final Tile DEFAULT = new Tile(0, 0);

	/**
	 * Holds a slot while TileShuffler works out a deal.
	 */
	public static final Tile PLACEHOLDER = new Tile(1, 0);

	// First cell of each kind in the 6 x 7 tileset, indexed by kind.
	private static final int[] FIRST_IMAGE = {-1, -1, 0, 9, 18, 27, 31, 34, 38};

	private final int kind;
	private final int value;

	public Tile(int kind, int value) {
		this.kind = kind;
		this.value = value;
	}

	/**
	 * Tiles of the same kind and value match, and so do any two of kind 7 or any two of kind 8.
	 */
	public static boolean matches(Tile a, Tile b) {
		return a.kind == b.kind && (a.value == b.value || a.kind == 7 || a.kind == 8);
	}

	/**
	 * Cell of the face in TileImages, 0 to 41, or -1 for DEFAULT and PLACEHOLDER.
	 */
	public int getImageId() {
		return kind < 2 ? -1 : FIRST_IMAGE[kind] + value - 1;
	}

	@Override
	public String toString() {
		return "[" + kind + ":" + value + "]";
	}

	@Override
	public int hashCode() {
		return 31 * kind + value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tile))
			return false;
		Tile other = (Tile) obj;
		return kind == other.kind && value == other.value;
	}
}
