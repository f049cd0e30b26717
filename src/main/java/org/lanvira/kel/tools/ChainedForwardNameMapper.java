/*
 * Feeds an expression through a sequence of forward mappers, where each mapper after the first
 * works on field selections of the base registered with it; mappers and bases are parallel lists
 * that add keeps aligned by index.
 */
package org.lanvira.kel.tools;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;

// chain of forward name mappers
public class ChainedForwardNameMapper implements ForwardNameMapper {
  private List<ForwardNameMapper> mappers = new ArrayList<ForwardNameMapper>();
  private List<TupleVarRef> bases = new ArrayList<TupleVarRef>();

  public ChainedForwardNameMapper(){
  }
  public void add(ForwardNameMapper mapper, TupleVarRef base) {
    mappers.add(mapper);
    bases.add(base);
  }

  /**
   * Each stage's logical name is wrapped as a selection from the next base, e.g. the first mapper
   * gives "x" and the second sees bases[1].x; any null stops the chain, and an empty chain returns
   * null.
   */
  public String getName(Exp e) {
    String name = null;
    for (int i = 0; i < mappers.size(); i++) { 
      name = mappers.get(i).getName(e);
      if (name == null) {
        return null;
      }
      if (i < mappers.size() - 1) {
        e = new FieldSelect(bases.get(i+1), name, false, e.getSource());
      }
    }
    return name;
  }

  public Exp rebase(Exp e, TupleVariable toReplace, Exp replaceWith, Exp mapSource) {
    VarLocator locator = new VarLocator.FromExps(e, mapSource, replaceWith);
    for (int i = 0; i < mappers.size(); i++) {
      boolean last = i == mappers.size() - 1;
      // Intermediate stages substitute the next base and only the last uses replaceWith; after
      // each stage the locator finds the next base's variable to replace in the following stage.
      e = mappers.get(i).rebase(e, toReplace, last ? replaceWith : bases.get(i+1), i == 0 ? mapSource : bases.get(i));
      if (!last) {
        toReplace = locator.findVariable(bases.get(i+1).getName());
      }
    }
    return e;
  }
  public Exp rebase(Exp e, Exp replaceWith) {
    VarLocator locator = new VarLocator.FromExps(e, replaceWith);
    return rebase(e, replaceWith, locator);
  }
  public Exp rebase(Exp e, Exp replaceWith, VarLocator locator) {
    for (int i = 0; i < mappers.size(); i++) {
      boolean last = i == mappers.size() - 1;
      e = mappers.get(i).rebase(e, last ? replaceWith : bases.get(i+1), locator);
    }
    return e;
  }
}
