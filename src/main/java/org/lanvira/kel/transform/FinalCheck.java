/*
 * Walks an expression tree with the ExpSearcher traversal. It reports errors through
 * ErrorManager.errors for Alpha nodes whose qualifier is not true and for non-row Projections
 * whose base is still true, and sets the failed flag for those. Alpha and Projection are checked
 * after their children. Filter and Join conditions, and Alpha qualifiers, are also scanned for one
 * expression being compared by equality to two different constants. execute builds a fresh checker
 * for each call and reports whether failed stayed false.
 */
package org.lanvira.kel.transform;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;

/**
 * Checks the visit tree is in a 'complete' state: alpha qualifiers and
 * projection bases must have been resolved, and equality conditions
 * must not compare the same expression against conflicting constants.
 */ 
public class FinalCheck extends ExpSearcher
{
    /**
     * Set only by the Alpha and Projection checks. Contradiction reports do not set it, so execute
     * can still return true after one.
     */
    boolean failed = false;
    
    /**
     * Runs the FinalCheck visitor on the provided Exp.
     *  
     * @param e The Exp to visit
     * @return True if it passes, false otherwise
     */ 
    public static boolean execute(Exp e)
    {
        FinalCheck checker = new FinalCheck();
        checker.search(e);
        
        return !checker.failed;
    }

    @Override
    protected int visit(Alpha a)
    {
        // Children are visited first and super's return value is discarded, so a stop signalled
        // below this node does not end the search here.
        super.visit(a);
        
        // Reported only while ErrorManager.errors.checkErrors() is false. Returning RETURN makes
        // ExpSearcher record this node and halt the rest of the search.
        if (!a.getQualifier().isTrue() && !ErrorManager.errors.checkErrors())
        {
            ErrorManager.errors.report(Errors.INTERNAL_NO_PLAN_COND, a.getSource());
            this.failed = true;
            
            return RETURN;
        }
        
        checkContradiction(a.getQualifier());

        return SEARCH;
    }

    @Override
    protected int visit(Projection p)
    {
        super.visit(p);
        
        if (p.getBase().isTrue() && p.getKind() != Projection.ProjectionKind.ROW && !ErrorManager.errors.checkErrors())
        {
            if (p.isAnonymous())
            {
                ErrorManager.errors.report(Errors.INVALID_ANON_PROJECT, p.getSource());
                this.failed = true;
            }
            else
            {
                ErrorManager.errors.report(Errors.INTERNAL_NO_PLAN_MULTVAR, p.getSource());
                this.failed = true;
            }
            
            return RETURN;
        }

        return SEARCH;
    }

    @Override
    protected int visit(Filter f)
    {
        // Unlike Alpha, the condition is scanned before the children are visited.
        checkContradiction(f.getCond());
        
        return super.visit(f);
    }

    @Override
    protected int visit(Join j)
    {
        checkContradiction(j.getCond());
        
        return super.visit(j);
    }
    
    private void checkContradiction(Exp e)
    {
        // A fresh map for each condition, keyed by Exp equality, records the first constant seen
        // for each expression. Example: for x = 1, x = 2, the second factor finds 1 recorded for x
        // and reports FILTER_EXPRESSION_FALSE, while x = 1, x = 1 reports nothing.
        Map<Exp, Constant> comparisons = new HashMap<Exp, Constant>();
        
        for (Exp factor : e.getFactorList())
        {
            if (!factor.isEquiJoin())
            {
                continue;
            }
            
            // When both sides are constants, the left one is taken as the value and the right one
            // as the key.
            if (factor.getLeft().getCode() == Exp.Codes.CONSTANT)
            {
                checkEquality(factor.getRight(), (Constant) factor.getLeft(), comparisons);
            }
            else if (factor.getRight().getCode() == Exp.Codes.CONSTANT)
            {
                checkEquality(factor.getLeft(), (Constant) factor.getRight(), comparisons);
            }
        }
    }
    
    private void checkEquality(Exp e, Constant c, Map<Exp, Constant> comparisons)
    {
        if (comparisons.containsKey(e))
        {
            Constant previous = comparisons.get(e);
            
            // The map keeps the first constant, so after x = 1 and x = 2, a third factor x = 3 is
            // compared against 1 and reports again.
            if (!previous.equals(c))
            {
                ErrorManager.errors.report(Errors.FILTER_EXPRESSION_FALSE, e.getSource());
            }
        }
        else
        {
            comparisons.put(e, c);
        }
    }
}
