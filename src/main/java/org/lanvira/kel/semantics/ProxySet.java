/*
 * Mirrors a proxied set under a new parent by copying each of its fields as a DerivedField,
 * recursing into set-valued fields with child ProxySets. Layout names, record creation, import,
 * rollups, compatibility and equivalence are all answered by the proxied set, so this set only
 * changes field ownership and parentage.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.SetType;

/**
 * A set that redefines the fields of a proxied set under a new parent.
 * Layout names, record creation and rollups are delegated to the proxied set,
 * while nested sets are wrapped in child proxies.
 */
public class ProxySet extends AbstractSet {
  private SetRef proxied;
    
  public ProxySet(AbstractSet proxied, AbstractSet parent) {
    super(null, proxied.getSource(), true);
    // The proxied set is held through a SetRef and fetched again by getProxied on each call.
    this.proxied = SetRef.getRef(proxied);
    this.parent = parent;
    // Fields are built right away, after the parent is set, so the set is usable as soon as it is
    // constructed.
    this.rebuild();
  }
  
  private AbstractSet getProxied() {return proxied.get();}
  
  @Override
  public EntityDeclaration getEntity() {
    return getProxied().getEntity();
  }
  
  @Override
  public String getLayoutName(boolean flat) {
    return getProxied().getLayoutName(flat);
  }
  
  @Override
  public String getQualifiedLayoutName(EclCont m, boolean flat) {
    return getProxied().getQualifiedLayoutName(m, flat);
  }
  
  @Override
  public BaseType calcType() {
    return calcType(false, false);
  }
  
  @Override
  public boolean isFullProjection() {
    // Every field is derived from the proxied set and none is calculated, so both projection
    // checks are fixed to true.
    return true;  
  }
  
  @Override
  public boolean isSimpleProjection() {
    return true;
  }
  
  @Override
  public boolean isNestedRollupField(Field f) {
    return false;
  }
  
  public void rebuild() {
    this.fields.clear();
    for (Field f: getProxied().getFields()) {
      // Set-valued fields get a child ProxySet parented here, keeping the original null flavor;
      // the nesting depth of the proxied set sets the depth of this recursion.
      if (f.getType().isDirectSet()) {
        AbstractSet childProxy = new ProxySet(f.getSetFromType(), this);
        this.add(new DerivedField(f, new SetType(childProxy, f.getType().getNullFlavor()), this, f.getSource()));
      } else {
        this.add(new DerivedField(f, f.getType(), this, f.getSource()));
      }
    }
  }
  
  @Override
  public void importSelf(ArtifactManager artifacts) {
    getProxied().importSelf(artifacts);
  }
  
  @Override
  protected void createRecords(EclCont within, EclVis visibility, boolean flat) {
    getProxied().createRecords(within, visibility, flat);
  }
  
  @Override
  public boolean isCompatible(AbstractSet other) {
    return getProxied().isCompatible(other);
  }
  
  @Override
  public EclExp createRollup(EclCont m, RollupSource source) {
    return getProxied().createRollup(m, source);
  }
  
  @Override
  public EclExp getAnyNotNullExp() {
    return getProxied().getAnyNotNullExp();
  }
  
  @Override
  public boolean isEquivalent(AbstractSet other) {
    return getProxied().isEquivalent(other);
  }
  
  @Override
  public void log(int indent) {
    log(String.format("ProxySet[name=%s,proxied=%s]", getName(), getProxied().getName()), indent);
    // Fields are listed only above debug level 5.
    if (debugLevel > 5) {
      for (Field f: fields) {
        if (f != null) {
          f.log(indent + 1);
        }
      }
    }
  }
}
