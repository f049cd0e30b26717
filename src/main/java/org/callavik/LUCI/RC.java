/*
 * Holds one L4RM reason-code record, taking group type, code and description from columns one to
 * three of the comma-split line.
 */
package org.callavik.LUCI;

/**
 * RC.java
 * Represents the parsed data from an L4RM record
 */
public class RC {
  String GroupType;
  String Code;
  String Description;

  public RC(String[] parts) {
    this.GroupType = parts[1];
    this.Code = parts[2];
    // Lines are split on commas, so commas inside a description arrive as the text &comma and are
    // restored here.
    this.Description = parts[3].replaceAll("&comma", ",");
  }
  
  public String getCode() {
    return Code;
  }
  
  public String getDescription() {
    return Description;
  }
  
  public String getGroupType() {
    return GroupType;
  }
}
