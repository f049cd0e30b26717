package org.lanvira.kelbase;

public class Model extends BaseKelItem {

  /**
   * "MODEL" is the key under which parents group models (single-row, complex, explicit submodels and their ids).
   */
  public static String KEL_TYPE = (new Model()).getKelType();

  public String getKelType() {
    return "MODEL";
  }
}
