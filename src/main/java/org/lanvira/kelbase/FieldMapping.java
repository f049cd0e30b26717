/*
 * A KEL item of kind `FIELDMAPPING`, grouped under that kind key by its parent.
 */
package org.lanvira.kelbase;

public class FieldMapping extends BaseKelItem {

  public static String KEL_TYPE = (new FieldMapping()).getKelType();


  public String getKelType() {
    return "FIELDMAPPING";
  }
}
