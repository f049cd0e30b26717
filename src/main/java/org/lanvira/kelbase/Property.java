package org.lanvira.kelbase;

public class Property extends BaseKelItem {

  /**
   * "PROPERTY" is the key under which parents group properties (entity fields and single-valued submodel fields).
   */
  public static String KEL_TYPE = (new Property()).getKelType();

  public String getKelType() {
    return "PROPERTY";
  }
}
