/*
 * Root of a parsed KEL file. Typed accessors pick the children stored under one kind key,
 * optionally filter them, and cast them. Each call returns a new set, so changing the result never
 * touches the tree.
 */
package org.lanvira.kelbase;

import java.util.HashSet;

public class Kel extends BaseKelItem {

  public static final String FILEEXTENSION = "kel";

  /**
   * The cast relies on `addChild` grouping by `getKelType()`, so only `ENTITY` items sit under
   * this key.
   */
  public HashSet<Entity> getEntities() {
    HashSet<Entity> result = new HashSet<Entity>();
    for (BaseKelItem k : this.getChildren(Entity.KEL_TYPE)) {
      result.add((Entity) k);
    }
    return result;
  }


  public HashSet<Association> getAssociations() {
    return getAssociations(null);
  }

  /**
   * A null entity returns every association. Otherwise only associations whose entity collection
   * contains that name are kept.
   */
  public HashSet<Association> getAssociations(String entity) {
    HashSet<Association> result = new HashSet<Association>();
    for (BaseKelItem k : this.getChildren(Association.KEL_TYPE)) {
      if (entity != null && !((Association) k).getEntities().contains(entity))
        continue;
      result.add((Association) k);
    }
    return result;
  }

  public HashSet<UseStatement> getUseStatements() {
    HashSet<UseStatement> result = new HashSet<UseStatement>();
    for (BaseKelItem k : this.getChildren(UseStatement.KEL_TYPE)) {
      result.add((UseStatement) k);
    }
    return result;
  }

  public HashSet<Query> getQueries() {
    HashSet<Query> result = new HashSet<Query>();
    for (BaseKelItem k : this.getChildren(Query.KEL_TYPE)) {
      result.add((Query) k);
    }
    return result;
  }

  public HashSet<Attribute> getAttributes() {
    return getAttributes(null);
  }
  
  /**
   * This is a linear scan returning the first match in hash order, or null when none matches. A
   * null `name` never matches.
   */
  public Attribute getAttribute(String name) {
    for (Attribute attr : this.getAttributes()) {
      if (attr != null && attr.getName() != null && attr.getName().equals(name)) {
        return attr;
      }
    }
    return null;
  }

  public Entity getEntity(String name) {
    for (Entity attr : this.getEntities()) {
      if (attr != null && attr.getName() != null && attr.getName().equals(name)) {
        return attr;
      }
    }
    return null;
  }

  /**
   * The filter uses `entity.equals(...)`, so attributes with no entity set are excluded whenever a
   * filter is given.
   */
  public HashSet<Attribute> getAttributes(String entity) {
    HashSet<Attribute> result = new HashSet<Attribute>();
    for (BaseKelItem k : this.getChildren(Attribute.KEL_TYPE)) {
      if (entity != null && !entity.equals(((Attribute) k).getEntity()))
        continue;
      result.add((Attribute) k);
    }
    return result;
  }

  public HashSet<Import> getImports() {
    HashSet<Import> result = new HashSet<Import>();
    for (BaseKelItem k : this.getChildren(Import.KEL_TYPE)) {
      result.add((Import) k);
    }
    return result;
  }
}
