package org.lanvira.kelbase;

/**
 * One production of a logic statement, named Ent[.sub].prop, with the predicate and value text.
 */
public class LogicProduction extends BaseKelItem {

  /**
   * "LOGICPRODUCTION" is the key under which an Attribute groups its productions.
   */
  public static String KEL_TYPE = (new LogicProduction()).getKelType();

  public String getKelType() {
    return "LOGICPRODUCTION";
  }

  private String entity;
  private String submodel;
  private String propertyName;
  private String predicate;
  private String propertyValue;

  public String getEntity() {
    return entity;
  }

  public void setEntity(String entity) {
    this.entity = entity;
  }

  public void setSubmodel(String submodel) {
    this.submodel = submodel;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public void setPredicate(String predicate) {
    this.predicate = predicate;
  }

  public void setPropertyValue(String propertyValue) {
    this.propertyValue = propertyValue;
  }
}
