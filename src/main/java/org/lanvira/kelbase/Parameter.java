package org.lanvira.kelbase;

public class Parameter extends BaseKelItem {

  /**
   * "PARAMETER" is the key under which parents group query parameters.
   */
  public static String KEL_TYPE = (new Parameter()).getKelType();

  public String getKelType() {
    return "PARAMETER";
  }
}
