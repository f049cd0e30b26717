package org.lanvira.kel.transform.algebra;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.RewriteRule;

/**
 * This handles the situation where a a new tuple variable has been created 
 * somewhere in an expression, but should be integrated into the base of
 * a projection.  The other rules will find the TupleVarReference and
 * replace it, but only if it is already a member of the projection's
 * base.  This class addresses that shortcoming.
 */
public class AdjustProjectionBase extends RewriteRule<Alpha>
    {
    /**
     * Set by test() and returned by rewrite(), so rewrite() relies on test() having just run on
     * the same alpha.
     */
    private Alpha adjusted;
    
    protected boolean test(Alpha a)
        {
        adjusted = RewriteUtils.setProjectionVar(
                FormulaClassifier.classifier,
                a);
        // Reference comparison: an unchanged alpha comes back as the same object, so only a
        // rebuilt one triggers the rewrite.
        return adjusted != a;
        }

    protected Exp rewrite(Alpha a)
        {
        return adjusted;
        }
    }
