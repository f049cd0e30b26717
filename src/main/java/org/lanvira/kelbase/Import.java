/*
 * A KEL item of kind `IMPORT`, grouped under that kind key by its parent.
 */
package org.lanvira.kelbase;

public class Import extends BaseKelItem {

  public static String KEL_TYPE = (new Import()).getKelType();

  public String getKelType() {
    return "IMPORT";
  }
}
