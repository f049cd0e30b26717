package org.lanvira.kelbase;

import java.util.Collection;
import java.util.HashSet;

public class Association extends BaseKelItem {

  /**
   * "ASSOCIATION" is the key under which Kel.getAssociations finds associations.
   */
  public static String KEL_TYPE = (new Association()).getKelType();

  public String getKelType() {
    return "ASSOCIATION";
  }

  /**
   * Names of the entities the association's field mappings refer to; KELReader adds to it.
   */
  private Collection<String> entities = new HashSet<String>();

  public Collection<String> getEntities() {
    return entities;
  }
}
