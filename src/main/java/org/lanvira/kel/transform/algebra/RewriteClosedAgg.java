/*
 * Rewrite rule for closed aggregate applications. test accepts two function shapes and records
 * which one matched in varparams, and rewrite reads that flag to choose the result form, so both
 * calls must run in order on the same instance. When the range is an alpha with tuple-variable
 * targets, the aggregate expression is rebased onto those targets.
 */
package org.lanvira.kel.transform.algebra;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Rewrite a closed aggregate so that its expression refers directly to the
 * targets of its range alpha instead of the aggregate variable.
 *
 */
public class RewriteClosedAgg extends RewriteRule<Apply> {
    private boolean varparams = false;
    protected boolean test(Apply a) {
        // First shape: one parameter evaluated in the set's context, a second child that is
        // literally true, and an application the classifier does not find open.
        if (a.isFuncWith(FuncDef.CONSTANT_WHEN_CLOSED, FuncDef.PARAM0_IS_SET, FuncDef.PARAM1_IN_PARAM0_CONTEXT) && a.getChild(1) != null && a.getChild(1).isTrue() && !FormulaClassifier.classifier.isOpen(a)) {
            varparams  = false;
            return true;
        }
        // Second shape: variadic parameters in the set's context, accepted only when the first
        // child is an aggregate alpha.
        if (a.isFuncWith(FuncDef.CONSTANT_WHEN_CLOSED, FuncDef.PARAM0_IS_SET, FuncDef.VARPARAMS_IN_PARAM0_CONTEXT) && AggUtils.isAggregateAlpha(a.getChild(0)) && !FormulaClassifier.classifier.isOpen(a)) {
            varparams = true;
            return true;
        }
        return false;
    }
    protected Exp rewrite(Apply a) {
        Exp range = AggUtils.extractAggregateRange(a, true);
        Exp field = AggUtils.extractAggregateExp(a);
        TupleVariable aggVar = AggUtils.extractAggregateRangeVar(a);
        if (range.getCode() == Exp.Codes.ALPHA && ((Alpha)range).getTargets().getCode() == Exp.Codes.TUPLEVARIABLE) {
            Alpha r = (Alpha)range;
            field = ExpUtils.replaceVariable(field, aggVar, r.getTargets());
        }
        else {
            range = AggUtils.extractAggregateRange(a, true);
        }
        if (!varparams) {
            return new Apply(a.getFunc(), a, range, field, a.getChild(2));
        }
        else {
            return AggUtils.rebuildSorter(a, range, AggUtils.extractSorterFields(field));
        }
    }
}
