package org.lanvira.kelbase;

public class Query extends BaseKelItem {

  /**
   * "QUERY" is the key under which parents group queries.
   */
  public static String KEL_TYPE = (new Query()).getKelType();

  public String getKelType() {
    return "QUERY";
  }
}
