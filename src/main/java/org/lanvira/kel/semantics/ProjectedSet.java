/*
 * Models the record type produced by a projection: rebuild turns each projection target into a
 * field, reusing the source field as a DerivedField when the name and base line up and making a
 * CalculatedField otherwise. Nested set-valued targets are wrapped in ProxySet children owned by
 * this set. When the projection carries a type override, layout names, record creation, import and
 * compatibility defer to the override's set.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.SetType;

/**
 * Implements a set with fields that can be directly redefined. 
 * The projected set is the type corresponding to a projection.
 */
public class ProjectedSet extends AbstractSet {
  private Projection projection;

  public ProjectedSet(Projection projection) {
    this((String)null, projection);
  }
  
  public ProjectedSet(String name, Projection projection) {
    super(name, projection.getSource(), true);
    this.projection = projection;
  }
  
  public ProjectedSet(String name, AbstractSet parent, Projection projection) {
    this(name, projection);
    setParent(parent);
  }
  
  public Projection getProjection() {return projection;}
  
  @Override
  public EntityDeclaration getEntity() { 
    // When the base reports isTrue there is no source set to take an entity from, so null is
    // returned.
    if (projection.getBase().isTrue())
        return null;
    return projection.getBase().getSetFromType().getEntity();
  }
  
  @Override
  public Scope getScope(Scope parent) {
    return new Scope(this.symbols, parent);
  }
  
  /**
   * Return an overriding field type. 
   * May be null if this isn't an override.
   */
  @Override
  public AbstractSet getOverrideSet() {
    // Follows the override one step further: if the override type's set has its own override, that
    // one wins. Because the call is virtual, a ProjectedSet override resolves its own chain the
    // same way, so the result is the end of the chain.
    AbstractSet s = projection.getTypeOverride() != null ?
        projection.getTypeOverride().getSet()
        : null;
    if (s != null && s.getOverrideSet() != null) {
        return s.getOverrideSet();
    } else {
        return s;
    }
  }
  
  @Override
  public String getLayoutName(boolean flat) {
    AbstractSet override = getOverrideSet();
    return override != null ? override.getLayoutName(flat) : super.getLayoutName(flat);
  }
  
  @Override
  public String getQualifiedLayoutName(EclCont m, boolean flat) {
    AbstractSet override = getOverrideSet();
    return override != null ? override.getQualifiedLayoutName(m, flat) : super.getQualifiedLayoutName(m, flat);
  }
  
  @Override
  public EclTyp getEclLayout(EclCont m) {
    return super.getEclLayout(m);
  }

  /**
   * Set type is the type's elements plus any calculated fields.
   */
  @Override
  public BaseType calcType() {
    return calcType(false, false);
  }
  
  /**
   * This projection represents if the projection includes all fields
   * of the base set.
   */
  @Override
  public boolean isFullProjection() {
    return projection.isFullProjection();  
  }
  
  /**
   * This projection is a "simple" projection if it has no 
   * CalculatedFields.
   */
  @Override
  public boolean isSimpleProjection() {
    // Reads the fields built by rebuild, so the answer depends on rebuild having run; an empty
    // field list counts as simple.
    for (Field f: fields)
      if (f.isCalculated())
        return false;
    return true;
  }
  
  @Override
  public boolean isNestedRollupField(Field f) {
    // A set-typed calculated field counts as a nested rollup only when its value is an Alpha over
    // a projection with the same base as this one; any other shape returns false.
    if (    f.getType().isSetType()
         && f.isCalculated() ) {
      CalculatedField cf = (CalculatedField)f;
      Exp target = cf.getValue();
      if (target.getCode() == Exp.Codes.ALPHA) {
        Alpha ta = (Alpha)target; 
        if (ta.getTargets().getCode() == Exp.Codes.PROJECTION) {
          Projection tp = (Projection)ta.getTargets();
          return tp.getBase().equals(this.projection.getBase());
        }
      }
    }
    return false;
  }
  
  public void rebuild() {
    // Fields are cleared first so repeated rebuilds don't append duplicates; the counter keeps
    // each target aligned with its projection name index.
    this.fields.clear();
    int which = 0;
    for (Exp n: projection.getTargets()) 
      this.add(resolve(which++, n));
  }
  
  private Field resolve(int which, Exp target) {
    String name  = getNameForField(which, target);
    BaseType type = getTypeForField(target);
  
    if (target.getCode() == Exp.Codes.REFERENCE) {
      // Field definition
      SemanticElement field = ((Reference)target).getDef();
      // A reference to a field is reused as a DerivedField only if the output name matches, e.g. f
      // kept as f; renaming it to g gives a CalculatedField holding the reference.
      if (field instanceof Field) {
        Field f = (Field)field;
        if (name.equals(f.getName()))
          return new DerivedField(f, type, this, f.getSource());
        else
          return new CalculatedField(name, target, type, this, target.getSource(), false);
      } else if (field == null) {
        // An unresolved reference yields the shared error field rather than null.
        return ErrorSet.errorField;
      } else {
        // Dataset parameter or local
        return new CalculatedField(name, target, type, this, target.getSource(), false);
      }
    } else if (target.getCode() == Exp.Codes.FIELDSELECT) {
      FieldSelect fs = (FieldSelect)target;
      Field f = ((FieldSelect)target).getBinding();
      // Only "inherit" the field if the name is the same (i.e., i.f = i.f) and the base is the same
      if ((name.equals(f.getName()) && (projection.getBase().isTrue() || fs.getSet().equals(projection.getBase())))) 
        return new DerivedField(f, type, this, f.getSource());
      else
        return new CalculatedField(name, target, type, this, target.getSource(), false);
    } else {
      return new CalculatedField(name, target, type, this, target.getSource(), false);
    }
  }
  
  private String getNameForField(int which, Exp value) {
    // An explicit name in the projection wins; otherwise the expression's label is passed through
    // resolveNameConflict.
    if (projection.getName(which) != null)
      return projection.getName(which);
    else
      return resolveNameConflict(value.getExpLabel());
  }
  
  private BaseType getTypeForField(Exp value) {
    if (value.getType().isError()) {
        return value.getType();
    }
    else if (value.getType().isDirectSet()) {
      // Inherit set substitution
      AbstractSet childSet = new ProxySet(value.getSetFromType(), this);
      return new SetType(childSet, BaseType.NullFlavor.NULLABLE);
    } else {
      return value.getType();
    }
  }
  
  @Override
  public void importSelf(ArtifactManager artifacts) {
    // With an override, only the override type imports itself; this set's own artifacts are
    // skipped.
    if (projection.getTypeOverride() != null) {
      // Anything inside of an override type will be taken care of
      // by the override type (if it's relevant).
      projection.getTypeOverride().importSelf(artifacts);
    } else {
      super.importSelf(artifacts);
    }
  }
  
  @Override
  protected void createRecords(EclCont within, EclVis visibility, boolean flat) {
    AbstractSet override = getOverrideSet();
    if (override != null) {
      override.createRecords(within, visibility, flat);
    } else {
      super.createRecords(within, visibility, flat);
    }
  }
  
  @Override
  public boolean isCompatible(AbstractSet other) {
    // Compatibility is checked on this set first, then falls back to the override set if there is
    // one.
    if (super.isCompatible(other)) {
      return true;
    } else {
      AbstractSet override = getOverrideSet();
      if (override == null) {
        return false;
      } else {
        return override.isCompatible(other);
      }
    }
  }
  
  @Override
  public void log(int indent) {
    log(String.format("ProjectedSet[name=%s]", getName()), indent);
    // Logs the header at the given indent and each non-null field one level deeper.
    for (Field f: fields) {
      if (f != null) {
        f.log(indent + 1);
      }
    }
  }
}
