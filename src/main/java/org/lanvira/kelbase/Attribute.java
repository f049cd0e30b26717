/*
 * A KEL item of kind `ATTRIBUTE` that also stores, as plain strings, the entity and association it
 * belongs to. `Kel.getAttributes` filters on the entity string.
 */
package org.lanvira.kelbase;

public class Attribute extends BaseKelItem  {
  
  public static String KEL_TYPE = (new Attribute()).getKelType();
  
  public String getKelType() {
    return "ATTRIBUTE";
  }
  
  private String entity; 
  public String getEntity()
  {
    return entity;
  }
  public void setEntity(String ent)
  {
    this.entity=ent;
  }

  private String association;
  public String getAssociation()
  {
    return association;
  }
  public void setAssociation(String association)
  {
    this.association = association;
  }
}
