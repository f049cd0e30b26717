/*
 * Rewrite rule that lifts a variable-free qualifier out of an alpha. The condition becomes an IF
 * that defines a new target variable, and the qualifier becomes true.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Rewrite a filter that runs on a constant value into a conditional target.
 *
 * %V|C% -> %V,x|t% where x := IF(C, V, empty)
 *
 */
public class RewriteConstFilter extends RewriteRule<Alpha> {
  protected boolean test(Alpha a) {
    Exp q = a.getQualifier();
    FormulaInfo info = FormulaClassifier.classifier.classify(q);
    // Excluding a true qualifier keeps the rule from matching its own output, whose qualifier is
    // Constant.t.
    return !q.isTrue() && info.type == FormulaInfo.FormulaType.CONSTANT;
  }

  protected Exp rewrite(Alpha a) {
    Exp q = a.getQualifier();
    // The variable list is copied so that adding fv leaves the original alpha's list unchanged.
    List<TupleVariable> vars = new ArrayList<>(a.getVariables());
    TupleVariable v = ExpUtils.findVar(vars, RewriteUtils.varFromExp(a.getTargets()));
    Exp ifexp = Binder.bind("IF", false, q, q, new TupleVarRef(v), new Constant(v.getType(), v.getSource()));
    TupleVariable fv = new TupleVariable(null, ifexp, ifexp.getSource());
    TupleVarRef fvr = new TupleVarRef(fv);
    vars.add(fv);
    Exp t = ExpUtils.replaceVariable(a.getTargets(), v, fvr);
    return new Alpha(t, vars, Constant.t, a);
  }
}
