package org.lanvira.kel.semantics;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stores unordered pairs. add(a,b) stores both orders, so in(a,b) and in(b,a) always agree.
 */
public class PairSet<T> {
  private HashSet<Map.Entry<T,T>> pairs = new HashSet<>();
  
  public void add(T a, T b) {
    pairs.add(new AbstractMap.SimpleImmutableEntry<>(a,b));
    // Need to manually add both versions, because HashSet doesn't detect equivalence.
    pairs.add(new AbstractMap.SimpleImmutableEntry<>(b,a));
  }
  
  public boolean in(T a, T b) {
    return pairs.contains(new AbstractMap.SimpleImmutableEntry<>(a,b));
  }
}
