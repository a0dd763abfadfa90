/*
 * Adapts an ArrayMap to the MapCollections hooks, so the views MapCollections builds read and
 * change that map's storage directly.
 */
package unnamed;

import java.util.Map;

/**
 * Forwards every call unchanged to map.
 */
class MapView extends MapCollections {

  final ArrayMap map;

  MapView(ArrayMap map) {
    this.map = map;
  }

  @Override
  protected int colGetSize() {
    return map.mSize;
  }

  @Override
  protected Object colGetEntry(int index, int offset) {
    // Keys and values sit interleaved in mArray, so offset 0 reads the key and 1 the value; index
    // 3 with offset 1 reads mArray[7].
    return map.mArray[(index << 1) + offset];
  }

  @Override
  protected int colIndexOfKey(Object key) {
    return map.indexOfKey(key);
  }

  @Override
  protected int colIndexOfValue(Object value) {
    return map.indexOfValue(value);
  }

  @Override
  protected Map colGetMap() {
    return map;
  }

  @Override
  protected void colPut(Object key, Object value) {
    map.put(key, value);
  }

  @Override
  protected Object colSetValue(int index, Object value) {
    return map.setValueAt(index, value);
  }

  @Override
  protected void colRemoveAt(int index) {
    map.removeAt(index);
  }

  @Override
  protected void colClear() {
    map.clear();
  }
}
