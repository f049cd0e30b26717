/*
 * Static collection helpers: sorted copies of sets and collections, small set and list builders,
 * and equality-based membership tests, change detection and filtering that work across element
 * types.
 */
package org.lanvira.kel.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils {
  /**
   * Every sort variant copies into a new ArrayList, leaving the input as it was.
   */
  public static <T extends Comparable<? super T>> List<T> sort(Set<T> s) {
    List<T> asList = new ArrayList<T>(s);
    Collections.sort(asList);
    return asList;
  }

  public static <T> List<T> sort(Set<T> s, Comparator<T> compareItems) {
    List<T> asList = new ArrayList<T>(s);
    Collections.sort(asList, compareItems);
    return asList;
  }

  public static <T> List<T> sort(Collection<T> s, Comparator<T> compareItems) {
    List<T> asList = new ArrayList<T>(s);
    Collections.sort(asList, compareItems);
    return asList;
  }

  public static <T> boolean isSubset(Set<T> part, Set<T> whole) {
    return whole.containsAll(part);
  }

  public static Map<String, String> IdentityMap(Set<String> fields) {
    Map<String, String> result = new HashMap<String, String>();
    for (String f : fields) {
      result.put(f, f);
    }
    return result;
  }

  public static <T> T first(Set<T> items) {
    // Throws NoSuchElementException on an empty set; for a HashSet which element comes first is
    // not fixed.
    return items.iterator().next();
  }

  public static <T> Set<T> setOf(T item) {
    Set<T> s = new HashSet<T>(1);
    s.add(item);
    return s;
  }

  public static <T> Set<T> setOf(T item1, T item2) {
    Set<T> s = new HashSet<T>(2);
    s.add(item1);
    s.add(item2);
    return s;
  }

  @SafeVarargs
  public static <T> List<T> listOf(T... items) {
    List<T> l =  new ArrayList<T>();
    for (T item : items) {
      l.add(item);
    }
    return l;
  }

  public static <T> Set<T> findChanged(Collection<T> original, Collection<T> modified) {
    Set<T> changed = new HashSet<T>();
    // Passing the same instance twice returns an empty set without scanning; otherwise the result
    // holds the items of modified not contained in original.
    if (original != modified) {
      // probably always want to do identity comparison for expressions
      for (T item : modified) {
        if (!original.contains(item)) {
          changed.add(item);
        }
      }
    }
    return changed;
  }

  public static <T> boolean containsAny(Collection<T> c1, Collection<T> c2) {
    for (T t: c2) {
      if (c1.contains(t)) {
        return true;
      }
    }
    return false;
  }

  public static <T> void addAllNew(Collection<T> c1, Collection<T> c2) {
    // Checks c1 before each add, so a value repeated in c2 is added to a list at most once.
    for (T t : c2) {
      if (!c1.contains(t))
        c1.add(t);
    }
  }

  // replacement for retainAll - as Collection.contains looks for the
  // same object type.
  public static <T1, T2> void retainAll(Collection<T1> c1, Collection<T2> c2) {
    // Removes through the iterator, so c1's iterator must support remove.
    Iterator<T1> iter = c1.iterator();
    while (iter.hasNext()) {
      if (!contains(c2, iter.next())) {
        iter.remove();
      }
    }
  }

  public static <T1, T2> boolean contains(Collection<T1> c, T2 item) {
    Iterator<T1> iter = c.iterator();
    while (iter.hasNext()) {
      // Calls equals on the collection's element with item as argument, so the element type's
      // equals decides matches across T1 and T2.
      if (iter.next().equals(item)) {
        return true;
      }
    }
    return false;
  }
}
