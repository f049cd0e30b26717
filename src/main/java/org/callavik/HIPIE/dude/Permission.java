package org.callavik.HIPIE.dude;

import java.util.HashSet;
import java.util.Iterator;

import org.callavik.HIPIE.utils.PermissionsManager;
import org.callavik.HIPIE.utils.Utility;

public class Permission
{
  public enum PermissionType
  {
    VIEW,
    EDIT,
    RUN,
  }
  public enum PermissionLevel
  {
    PRIVATE,  //no one but me
    PUBLIC,   //the general public
    CUSTOM    //a custom group of people
  }
  private PermissionType permissionType=null;
  private PermissionLevel permissionLevel=null;
  //if permission level = custom, we also need a list of users and/or groups
  private HashSet<String> userids=new HashSet<String>();
  private HashSet<String> groups=new HashSet<String>();
  /*
   * Default constructor, requires getters/setters be called
   */
  public Permission()
  {
  }
  /*
   * This constructor can be called with two enum types. 
   * The user is not specified at this point, but can be later using the getter/setter.
   */
  public Permission(PermissionType type, PermissionLevel level)
  {
    permissionType=type;
    permissionLevel=level;
  }
  /*
   * @return the permissionType
   */
  public PermissionType getPermissionType()
  {
    return permissionType;
  }
  /*
   * @param permissionType the permissionType to set
   */
  public void setPermissionType(PermissionType permissionType)
  {
    this.permissionType = permissionType;
  }
  /*
   *  Returns current permission level (see enum). Does not indicate whether that access is granted or not.
   * @return the permissionLevel
   */
  public PermissionLevel getPermissionLevel()
  {
    return permissionLevel;
  }
  /*
   * Setting this field requires all other relevant fields to be also set.
   * @param permissionLevel the permissionLevel to set
   */
  public void setPermissionLevel(PermissionLevel permissionLevel)
  {
    this.permissionLevel = permissionLevel;
  }
  /*
   * @return the userIds
   */
  public HashSet<String> getUserIds()
  {
    return userids;
  }
  /*
   * Setting this field requires changing permission level to custom.
   */
  public void setUserIds(HashSet<String> userids)
  {
    //Before saving userids, strip them of scopes
    HashSet<String> cleanids=null;
    if(userids!=null)
    {
       // Each id is cleaned on the way in. Ids added through the set returned by getUserIds bypass
       // this step.
       cleanids=new HashSet<String>();
      for(String user : userids)
      {
        cleanids.add(PermissionsManager.Clean(user));
      }
    }
    this.userids = cleanids;
  }
  /**
   * @return the group
   */
  public HashSet<String> getGroups()
  {
    return groups;
  }
  /**
   * @param group the group IDs to set
   */
  public void setGroups(HashSet<String> groups)
  {
    // Groups are stored as given, without the cleaning applied to user ids.
    this.groups = groups;
  }
  /**
   * Both permissionType and permissionLevel must be set before this is called. Example: VIEW with
   * PUBLIC gives "VIEW:PUBLIC;".
   */
  @Override
  public String toString()
  {
    StringBuffer sb=new StringBuffer(); 
    sb.append(permissionType.toString());
    sb.append(":");
    if(!permissionLevel.equals(PermissionLevel.CUSTOM)) {
      sb.append(permissionLevel.toString());
    } else {
      // CUSTOM writes USER(...) and/or GROUP(...), each id passed through Utility.AddQuotes. The
      // comma between them appears only when both are non-empty.
      if(userids != null && userids.size() > 0) {
        sb.append("USER(");
        // HashSet iteration order is unspecified, so the order of ids in the output can vary.
        Iterator<String> it = userids.iterator();
        while(it.hasNext()) {
          String user = it.next();
          sb.append(Utility.AddQuotes(user));
          if(it.hasNext()) {
            sb.append(",");
          }
        }
        sb.append(")");
        if(groups != null && groups.size() > 0) {
          sb.append(",");
        }
      }
      if(groups != null && groups.size() >0) {
        sb.append("GROUP(");
        Iterator<String> it = groups.iterator();
        while(it.hasNext()) {
          String grp = it.next();
          sb.append(Utility.AddQuotes(grp));
          if(it.hasNext()) {
            sb.append(",");
          }
        }
        sb.append(")");
      }
    }
    sb.append(";");
    return sb.toString();
  }
 
}
