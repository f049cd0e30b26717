package org.lanvira.kel.semantics;

/**
 * Elements that provide a name string for persisting.
 */
public interface Persistable {
  /**
   * Returns the name string under which the implementing element is persisted.
   */
  public String getPersistName();
}
