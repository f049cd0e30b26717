package org.lanvira.kel.tools;

import org.apache.commons.collections.map.ReferenceIdentityMap;

// cache of info against objects which doesn't take part in their garbage collection (i.e. is weak)
// backed by apache commons' ReferenceIdentityMap.
public class WeakAttrCache<K, V> {
  /**
   * Keys are held weakly and compared with ==, and values are held softly. An entry can vanish
   * once its key is unreachable or its value is cleared, so get may return null after a put.
   */
  private ReferenceIdentityMap store = new ReferenceIdentityMap(ReferenceIdentityMap.WEAK, ReferenceIdentityMap.SOFT, true);

  @SuppressWarnings("unchecked")
  public V get(K k) {
    return (V)store.get(k);
  }

  public void put(K k, V v) {
    store.put(k, v);
  }

  public boolean containsKey(K k) {
    return store.containsKey(k);
  }

}
