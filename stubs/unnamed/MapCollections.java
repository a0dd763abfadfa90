/*
 * Stand-in for an obfuscated support-library piece that no registry serves under this name: the
 * abstract base of a map's collection views, with the methods MapView overrides.
 */
package unnamed;

import java.util.Map;

abstract class g {
	protected abstract int a();

	protected abstract Object a(int index, int offset);

	protected abstract int a(Object key);

	protected abstract int b(Object value);

	protected abstract Map b();

	protected abstract void a(Object key, Object value);

	protected abstract Object a(int index, Object value);

	protected abstract void a(int index);

	protected abstract void c();
}
