package org.lanvira.kelbase;

public class UseStatement extends BaseKelItem {

  /**
   * "USE" is the key under which parents group USE statements.
   */
  public static String KEL_TYPE = (new UseStatement()).getKelType();

  public String getKelType() {
    return "USE";
  }
}
