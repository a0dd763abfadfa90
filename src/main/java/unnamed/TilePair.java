/*
 * Unordered pair of slots: equals accepts either order, and hashCode adds both slot hashes so that
 * both orders hash alike.
 */
package unnamed;

public class TilePair implements java.io.Serializable {
	private final Slot first;
	public Slot getFirst() {
		return first;
	}
	public Slot getSecond() {
		return second;
	}
	private final Slot second;
	public TilePair(Slot first, Slot second) {
		this.first = first;
		this.second = second;
	}
	@Override
	public String toString() {
		return getFirst().toString() + getSecond().toString();
	}
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			TilePair that = (TilePair) obj;
			// (a,b) equals both (a,b) and (b,a), as judged by Slot.equals.
			if ((this.getFirst().equals(that.getFirst()) && this.getSecond().equals(that.getSecond())) ||
				(this.getFirst().equals(that.getSecond()) && this.getSecond().equals(that.getFirst()))) {
				result = true;
			}
		}
		return result;
	}
	@Override
	public int hashCode() {
		// Symmetric, as equals is.
		return first.hashCode() + second.hashCode();
	}
}
