/*
 * Stand-in for the support library's ArrayMap, which no registry serves for this package: an
 * array map keeping its mSize entries in mArray as key, value, key, value.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

class ArrayMap extends AbstractMap {
	int mSize;
	Object[] mArray = new Object[0];

	/**
	 * Index of the key, or -1.
	 */
	int indexOfKey(Object key) {
		return indexOf(key, 0);
	}

	/**
	 * Index of the value, or -1.
	 */
	int indexOfValue(Object value) {
		return indexOf(value, 1);
	}

	private int indexOf(Object o, int offset) {
		for (int i = 0; i < mSize; i++) {
			Object e = mArray[(i << 1) + offset];
			if (o == null ? e == null : o.equals(e))
				return i;
		}
		return -1;
	}

	/**
	 * Sets the value at the index and returns the old one.
	 */
	Object setValueAt(int index, Object value) {
		Object old = mArray[(index << 1) + 1];
		mArray[(index << 1) + 1] = value;
		return old;
	}

	/**
	 * Removes the entry at the index and returns its value.
	 */
	Object removeAt(int index) {
		Object old = mArray[(index << 1) + 1];
		System.arraycopy(mArray, (index + 1) << 1, mArray, index << 1, (mSize - index - 1) << 1);
		mSize--;
		mArray[mSize << 1] = null;
		mArray[(mSize << 1) + 1] = null;
		return old;
	}

	@Override
	public Object put(Object key, Object value) {
		int index = indexOfKey(key);
		if (index >= 0)
			return setValueAt(index, value);
		if (mArray.length == mSize << 1) {
			Object[] grown = new Object[(mSize + 4) << 1];
			System.arraycopy(mArray, 0, grown, 0, mSize << 1);
			mArray = grown;
		}
		mArray[mSize << 1] = key;
		mArray[(mSize << 1) + 1] = value;
		mSize++;
		return null;
	}

	@Override
	public void clear() {
		mArray = new Object[0];
		mSize = 0;
	}

	@Override
	public Set entrySet() {
		Set entries = new LinkedHashSet();
		for (int i = 0; i < mSize; i++)
			entries.add(new SimpleEntry(mArray[i << 1], mArray[(i << 1) + 1]));
		return entries;
	}
}
