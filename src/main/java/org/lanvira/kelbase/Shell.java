package org.lanvira.kelbase;

public class Shell extends BaseKelItem {

  /**
   * "SHELL" is the key under which parents group shells.
   */
  public static String KEL_TYPE = (new Shell()).getKelType();

  public String getKelType() {
    return "SHELL";
  }
}
