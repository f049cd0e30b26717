/*
 * Stands in for another semantic element by forwarding type, naming, node, ECL export and logging
 * calls to its target, which can be replaced with setTarget. Preparing, labeling and importing are
 * forwarded only when the target implements the matching interface.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.symbols.Scope;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.types.BaseType;

/**
 * Semantic element that forwards to a target element.
 */
public class Proxy extends SemanticElement implements Result, Importer {
  SemanticElement target;

  public Proxy(SemanticElement target, SourceLocation source) {
    super(source);
    this.target = target;
  }
  
  public SemanticElement getTarget() {return target;}
  /**
   * Each forwarded call reads the current target, so swapping it redirects all later calls; a null
   * target makes them throw.
   */
  public void setTarget(SemanticElement target) {this.target = target;}

  @Override
  public BaseType getType() {return target.getType();}

  @Override
  public void resolve(Scope symbols) {
    target.resolve(symbols);
  } 

  @Override
  public void importSelf(ArtifactManager artifacts) {
    if (target instanceof Importer)
      ((Importer)target).importSelf(artifacts);
  }
  
  @Override
  public String getUniqueName() {return target.getUniqueName();}

  @Override
  public int getNodeId() {return target.getNodeId();}

  @Override
  public String getNodeLabel() {return target.getNodeLabel();}

  @Override
  public String getName() {return target.getName();}

  @Override
  public boolean isEclExport() {return target.isEclExport();}

  @Override
  public void setEclExport(boolean exported) {target.setEclExport(exported);}

  @Override
  public AbstractSet getLayoutForEcl() {return target.getLayoutForEcl();}

  @Override
  public String getEclNameOverride() {return target.getEclNameOverride();}

  @Override
  public void setEclNameOverride(String eclNameOverride) {target.setEclNameOverride(eclNameOverride);}

  @Override
  public void prepare(EclCont within) {
    if (target instanceof Result) {
      ((Result)target).prepare(within);
    }
  }

  @Override
  public String getLabelName(EclCont within) {
    // A target that is not a Result has no label, so null is returned instead.
    if (target instanceof Result) {
      return ((Result)target).getLabelName(within);
    } else {
      return null;
    }
  }

  @Override
  public void log(int indent) {
    // Logging writes the target's entry directly, so the proxy itself adds no line of its own.
    target.log(indent);
  }
}
