package unnamed;

import java.util.Map;

/**
 * Forwards every call unchanged to m.
 */
class MapView extends g {

  final a m;

  MapView(a map) {
    m = map;
  }

  @Override
  protected int a() {
    return m.h;
  }

  @Override
  protected Object a(int index, int offset) {
    // Elements are read in twos. For example, index 3 with offset 1 reads element 7.
    return m.g_2[(index << 1) + offset];
  }

  @Override
  protected int a(Object key) {
    return m.a(key);
  }

  @Override
  protected int b(Object value) {
    return m.b(value);
  }

  @Override
  protected Map b() {
    return m;
  }

  @Override
  protected void a(Object key, Object value) {
    m.put(key, value);
  }

  @Override
  protected Object a(int index, Object value) {
    return m.a(index, value);
  }

  @Override
  protected void a(int index) {
    m.d(index);
  }

  @Override
  protected void c() {
    m.clear();
  }
}
