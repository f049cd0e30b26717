/*
 * Flattens an alpha in which one variable ranges over an unqualified nested alpha. test remembers
 * the first such variable and its range in fields. rewrite, which must follow that test, lifts the
 * nested alpha's variables into the outer list and re-ranges the variable over the nested targets.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.RewriteRule;

/*
 * Move Alpha(Alpha) to original
 */

public class UnwrapProjection extends RewriteRule<Alpha> {

    private TupleVariable toMergeVar;
    private Alpha toMergeRange;
    
    @Override
    protected boolean test(Alpha a) {
        for (TupleVariable v : a.getVariables()) {
            if (v.getRange().getCode() == Exp.Codes.ALPHA) {
                Alpha nested = (Alpha)v.getRange();
                // Only a nested alpha with a true qualifier and targets other than a plain
                // variable reference qualifies.
                if (nested.getQualifier().isTrue() && nested.getTargets().getCode() != Exp.Codes.TUPLEVARIABLE) {
                    toMergeVar = v;
                    toMergeRange = nested;
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected Exp rewrite(Alpha a) {
        
        List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
        vars.addAll(toMergeRange.getVariables());
        vars.remove(toMergeVar);
        
        // replace the merged variable with one ranging over the nested targets
        TupleVariable v = new TupleVariable(toMergeVar.getName(), 
                                            toMergeRange.getTargets(),
                                            toMergeRange.getSource()); 
        // The replacement keeps the original name and is appended after the lifted variables, so
        // the outer targets and qualifier are reused unchanged.
        vars.add(v);

        return new Alpha(a.getTargets(), vars, a.getQualifier(), a);
    }

}
