/*
 * A KEL item of kind `ENTITY`; the kind keys it among a parent's children.
 */
package org.lanvira.kelbase;

public class Entity extends BaseKelItem {

  public static String KEL_TYPE = (new Entity()).getKelType();

  public String getKelType() {
    return "ENTITY";
  }
}
