/*
 * Base for elements loaded from repository files, carrying descriptive properties, the repository
 * they came from and permissions for each permission type. The constructor records the absolute
 * file path and a random id, and a property reader can later overwrite the name, the id and the
 * other fields. getCanonicalName joins repositoryLocation and the name with a dot, and name
 * lookups match against that result.
 */
package org.callavik.HIPIE.base;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.callavik.HIPIE.dude.Permission;
import org.callavik.HIPIE.dude.Permission.PermissionLevel;
import org.callavik.HIPIE.dude.Permission.PermissionType;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.lanvira.parsing.Parsable;

public abstract class HIPIEElement extends Parsable {
  protected String repositoryName; ///< at file system level
  protected String repositoryLocation; ///< used for organizing repositories, like a namespace
                                       ///< mirrors the subdirectory of the repository's hierarchical structure, using "." instead of "/".
  protected long lastModified; ///< last modified date of the file
  protected String version = null;
  protected String author;
  protected String label;
  protected String description;
  protected String category;
  protected String templateName = null;
  protected RepositoryManager repoManager;
  /**
   * Every element starts with EDIT, RUN and VIEW set to PRIVATE, and a parsed permission replaces
   * the entry for its type. The anonymous subclass fills the map in its instance initializer, and
   * it declares serialVersionUID because HashMap is Serializable.
   */
  public HashMap<PermissionType, Permission> permissions = new HashMap<PermissionType, Permission> () {
    private static final long serialVersionUID = 1L;
    {
      put(PermissionType.EDIT, new Permission(PermissionType.EDIT, PermissionLevel.PRIVATE));
      put(PermissionType.RUN, new Permission(PermissionType.RUN, PermissionLevel.PRIVATE));
      put(PermissionType.VIEW, new Permission(PermissionType.VIEW, PermissionLevel.PRIVATE));
    }
  };

  protected HIPIEElement(String n, java.io.File f, String repo, RepositoryManager rm) {
    setName(n);
    setFileName(f.getAbsolutePath());
    this.repositoryName = repo;
    this.repoManager = rm;
    // Each instance gets a fresh random UUID, so two loads of the same file get different ids
    // unless an ID property overrides it.
    this.setId(UUID.randomUUID().toString());
  }

  protected void load()  throws Exception {

  }

  
  ///////////////////////////// METHODS///////////////////////////////////////////
  public String getDescription() {
    return description;
  }


  public String getAuthor() {
    return author;
  }


  public String getLabel() {
    return label;
  }

  public String getVersion() {
    return version;
  }

  public long getLastModified() {
    return lastModified;
  }


  public void setLastModified(long date) {
    lastModified = date;
  }

  /**
   * uses get rather than variable because child classes can override
   */
  public String getRepositoryLocation() {
    // A null location becomes an empty string, so canonical names never contain "null".
    if(repositoryLocation == null)
      return "";
    return repositoryLocation;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getCanonicalName() {
    // With location "a.b" and name "c" this gives "a.b.c". With no location it gives ".c", which
    // still matches the name "c" in isNamed.
    return getRepositoryLocation()+"." + this.getName();
  }



  public void setAuthor(String author) {
    this.author = author;
  }
  public void setLabel(String label) {
    this.label = label;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public void setVersion( String v ) {
    version = v;
  }
  public String getCategory() throws Exception {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }
  public void setRepositoryLocation(String category) {
    repositoryLocation = category;
  }
  public boolean isTemplate() {
    // An element counts as a template whenever a template name has been set, even an empty one.
    return templateName != null;
  }
  public String getTemplateName() {
    return templateName;
  }
  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }
  @Override
public String toString() {
    // Nulls print as "null" through String.valueOf. The repositoryLocation line shows the raw
    // field rather than the getter's empty-string default, and the fileName line is left out when
    // the name is null.
    StringBuffer sb = new StringBuffer();
    sb.append("canonicalName:").append(this.getCanonicalName()).append("\n");
    sb.append("name:").append(String.valueOf(getName())).append("\n");
    sb.append("category:").append(String.valueOf(category)).append("\n");
    sb.append("repositoryName:").append(String.valueOf(repositoryName)).append("\n");
    sb.append("repositoryLocation:").append(String.valueOf(repositoryLocation)).append("\n");
    sb.append("lastModified:").append(String.valueOf(lastModified)).append("\n");
    sb.append("version:").append(String.valueOf(version)).append("\n");
    sb.append("author:").append(String.valueOf(author)).append("\n");
    sb.append("label:").append(String.valueOf(label)).append("\n");
    sb.append("description:").append(String.valueOf(description)).append("\n");
    if(this.getFileName() != null)
      sb.append("fileName:").append(this.getFileName()).append("\n");
    return sb.toString();
  }

  
public HashMap<PermissionType, Permission> getPermissions() {
    // Returns the element's own map, so changes callers make affect this element.
    return permissions;
  }

}
