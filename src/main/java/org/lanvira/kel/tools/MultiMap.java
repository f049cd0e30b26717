/*
 * Maps each key to a HashSet of values; put and get create that set on demand, and the query
 * methods read without creating one.
 */
package org.lanvira.kel.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiMap<Key, Value> {
  private HashMap<Key, Set<Value>> data = new HashMap<Key, Set<Value>>();

  public Set<Value> get(Key k) {
    // Returns the stored set itself, so caller edits change the map; a miss stores an empty set,
    // after which containsKey, keySet and isEmpty count the key.
    Set<Value> keyValues = data.get(k);
    if (keyValues == null) {
      keyValues = new HashSet<Value>();
      data.put(k, keyValues);
    }
    return keyValues;
  }

  public List<Value> getAsList(Key k) {
    Set<Value> values = data.get(k);
    if (values != null) {
      return new ArrayList<Value>(data.get(k));
    } else {
      return new ArrayList<Value>();
    }
  }

  public boolean test(Key k, Value v) {
    Set<Value> keyValues = data.get(k);
    if (keyValues == null) {
      return false;
    } else {
      return keyValues.contains(v);
    }
  }

  public boolean isEmpty() {
    return data.isEmpty();
  }

  public boolean containsKey(Object k) {
    return data.containsKey(k);
  }

  public boolean containsAny(Key k, Collection<Value> values) {
    Set<Value> keyValues = data.get(k);
    if (keyValues == null) {
      return false;
    } else {
      for (Value v : values) {
        if (keyValues.contains(v)) {
          return true;
        }
      }
      return false;
    }
  }

  public boolean containsAll(Key k, Collection<Value> values) {
    // An empty request holds even for an absent key.
    if (values.isEmpty()) {
      return true;
    }
    Set<Value> keyValues = data.get(k);
    if (keyValues == null) {
      return false;
    } else {
      return keyValues.containsAll(values);
    }
  }

  public boolean containsExactly(Key k, Collection<Value> values) {
    Set<Value> keyValues = data.get(k);
    if (keyValues == null) {
      // An absent key matches only an empty collection; a duplicate in values, e.g. [a, a] against
      // {a}, fails the size check.
      return values.isEmpty();
    } else {
      if (values.size() != keyValues.size()) {
        return false;
      }
      return keyValues.containsAll(values) && values.containsAll(keyValues);
    }
  }

  public void put(Key k, Value v) {
    Set<Value> keyValues = get(k);
    // Adding a value already present leaves the set unchanged.
    keyValues.add(v);
  }

  public void put(Key k, Set<Value> v) {
    Set<Value> keyValues = get(k);
    keyValues.addAll(v);
  }

  public Set<Key> keySet() {
    // A view backed by the map, not a copy.
    return data.keySet();
  }
}
