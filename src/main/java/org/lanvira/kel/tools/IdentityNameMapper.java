/*
 * Leaves names unchanged: a field selection maps to its own field name, and rebasing substitutes a
 * variable found through the source expression.
 */
package org.lanvira.kel.tools;

import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;

// identity name mapper for forward renaming
public class IdentityNameMapper implements ForwardNameMapper {
  private Exp source;

  public IdentityNameMapper() {
    source = null;
  }

  public IdentityNameMapper(Exp source) {
    this.source = source;
  }

  public String getName(Exp e) {
    if (e.getCode() == Exp.Codes.FIELDSELECT) {
      return ((FieldSelect)e).getFieldName();
    } else {
      return null;
    }
  }

  /**
   * Both of these look up the variable named after source, so they need the constructor that sets
   * one.
   */
  public Exp rebase(Exp e, Exp replaceWith) {
    TupleVariable v = ExpUtils.findVar(source, source.getName());
    return ExpUtils.replaceVariable(e, v, replaceWith);
  }

  public Exp rebase(Exp e, Exp replaceWith, VarLocator locator) {
    TupleVariable v = locator.findVariable(source.getName());
    return ExpUtils.replaceVariable(e, v, replaceWith);
  }

  @Override
  public Exp rebase(
    Exp e,
    TupleVariable toReplace,
    Exp replaceWith,
    Exp mapSource) {
    // Only rewrites when the chain stage's mapSource equals this mapper's source; otherwise e
    // comes back untouched.
    if (source.equals(mapSource)) {
      return ExpUtils.replaceVariable(e, toReplace, replaceWith);
    } else {
      return e;
    }
  }

  
}
