/*
 * Drops an outer join or outer child join factor from an Alpha's qualifier when the variable on
 * its right appears nowhere else in the targets or qualifier. test records the factor to drop;
 * rewrite, which must follow it, removes only that factor and keeps the targets and variables.
 */
package org.lanvira.kel.transform.algebra;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Removes outer joins that are redundant because the tuple variable is not otherwise used.
 *
 */
public class EliminationOfOuterJoin extends RewriteRule<Alpha> {
    
    private Exp toRemove;
    
    @Override
    protected boolean test(Alpha a) {
        for (Exp factor : a.getQualifier().getFactorList()) {
            if (factor.isOuterJoin() || factor.isOuterChildJoin()) {
                Exp right = factor.getRight();
                FormulaInfo rinfo = FormulaClassifier.classifier.classify(right);
                // Only a right side naming exactly one variable is considered.
                if (rinfo.vars.size() == 1) {
                    String rvar = rinfo.vars.iterator().next();
                    boolean used = isUsed(a.getTargets(), rvar);
                    for (Exp test : a.getQualifier().getFactorList()) {
                        // Compared by identity so that the candidate factor's own use of the
                        // variable is not counted.
                        if (test != factor) used |= isUsed(test, rvar);
                    }
                    // Refused when the target kind keeps duplicates, where extra matches from the
                    // join could show in the result.
                    if (!used && !a.getTargets().getTargetKind().noDedup()) {
                        this.toRemove = factor;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean isUsed(Exp e, String v) {
        FormulaInfo info = FormulaClassifier.classifier.classify(e);
        return info.vars.contains(v);
    }

    @Override
    protected Exp rewrite(Alpha a) {
        Exp cond = ExpUtils.removeFactor(a.getQualifier(), toRemove);
        return new Alpha(a.getTargets(), a.getVariables(), cond, a);
    }
}
