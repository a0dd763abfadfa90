/*
 * Serializable value pairing a Slot with a Tile, compared and hashed on both fields, either of
 * which may be null.
 */
package unnamed;

import java.io.Serializable;

public final class Placement implements Serializable {
	private static final long serialVersionUID = 7699245016453516360L;
	public Slot getSlot() {
		return slot;
	}

	public Tile getTile() {
		return tile;
	}

	private Slot slot;
	private Tile tile;

	public Placement(Slot slot, Tile tile) {
		assign(slot, tile);
	}

	/**
	 * Changing slot or tile changes hashCode, so a Placement must not be reassigned while it is
	 * held in a hash-based collection.
	 */
	public void assign(Slot slot, Tile tile) {
		this.slot = slot;
		this.tile = tile;
	}

	@Override
	public String toString() {
		return getSlot().toString() + getTile().toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, so the result is 31*(31+slotHash)+tileHash.
		result = prime * result + ((slot == null) ? 0 : slot.hashCode());
		result = prime * result + ((tile == null) ? 0 : tile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) 
			return true;
		if (obj == null)
			return false;
		// Classes must match exactly, which keeps equality symmetric.
		if (getClass() != obj.getClass())
			return false;
		
		Placement other = (Placement) obj;
		if (slot == null) {
			if (other.slot != null)
				return false;
		} else if (!slot.equals(other.slot))
			return false;
		if (tile == null) {
			if (other.tile != null)
				return false;
		} else if (!tile.equals(other.tile))
			return false;
		return true;
	}
}
