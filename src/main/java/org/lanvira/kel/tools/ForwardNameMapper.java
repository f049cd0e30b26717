package org.lanvira.kel.tools;

import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;

// object to perform a forward name mapping (from physical name to logical)
public interface ForwardNameMapper {
  // get the logical name for the physical name in fieldselection e
  public String getName(Exp e);

  // rebase e (replacing toReplace with replaceWith), where mapSource is
  // the source of the mapping.
  public Exp rebase(Exp e, TupleVariable toReplace, Exp replaceWith, Exp mapSource);

  // rebase e by replacing the mapping source with newSource.
  public Exp rebase(Exp e, Exp newSource);

  // rebase e, using locator to find the variable to replace.
  public Exp rebase(Exp e, Exp replaceWith, VarLocator locator);
}
