/*
 * Stand-in for an obfuscated support-library piece that no registry serves under this name: an
 * array map keeping its h entries in g_2 as key, value, key, value.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

class a extends AbstractMap {
	int h;
	Object[] g_2 = new Object[0];

	/**
	 * Index of the key, or -1.
	 */
	int a(Object key) {
		return indexOf(key, 0);
	}

	/**
	 * Index of the value, or -1.
	 */
	int b(Object value) {
		return indexOf(value, 1);
	}

	private int indexOf(Object o, int offset) {
		for (int i = 0; i < h; i++) {
			Object e = g_2[(i << 1) + offset];
			if (o == null ? e == null : o.equals(e))
				return i;
		}
		return -1;
	}

	/**
	 * Sets the value at the index and returns the old one.
	 */
	Object a(int index, Object value) {
		Object old = g_2[(index << 1) + 1];
		g_2[(index << 1) + 1] = value;
		return old;
	}

	/**
	 * Removes the entry at the index and returns its value.
	 */
	Object d(int index) {
		Object old = g_2[(index << 1) + 1];
		System.arraycopy(g_2, (index + 1) << 1, g_2, index << 1, (h - index - 1) << 1);
		h--;
		g_2[h << 1] = null;
		g_2[(h << 1) + 1] = null;
		return old;
	}

	@Override
	public Object put(Object key, Object value) {
		int index = a(key);
		if (index >= 0)
			return a(index, value);
		if (g_2.length == h << 1) {
			Object[] grown = new Object[(h + 4) << 1];
			System.arraycopy(g_2, 0, grown, 0, h << 1);
			g_2 = grown;
		}
		g_2[h << 1] = key;
		g_2[(h << 1) + 1] = value;
		h++;
		return null;
	}

	@Override
	public void clear() {
		g_2 = new Object[0];
		h = 0;
	}

	@Override
	public Set entrySet() {
		Set entries = new LinkedHashSet();
		for (int i = 0; i < h; i++)
			entries.add(new SimpleEntry(g_2[i << 1], g_2[(i << 1) + 1]));
		return entries;
	}
}
