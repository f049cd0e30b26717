/*
 * Adds variable lookups to the listener hooks by forwarding to an attached ExpRefVisitor: finding
 * variables and fixups, mapping names back, adding new variables, and testing whether a reference
 * reaches a target through variable ranges. Every helper needs setVisitor(ExpRefVisitor) to have
 * been called first.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;

//Extends ExpListener for use in conjunction with ExpRefVisitor
public class ExpRefListener extends ExpListener
{
    /**
     * This is separate from ExpListener's visitor field: the lookup helpers use this one and
     * revisit uses the base one.
     */
    private ExpRefVisitor visitor;

    public void setVisitor(ExpRefVisitor visitor)
    {
        this.visitor = visitor;
    }

    protected TupleVariable findVar(String name)
    {
        return visitor.findVar(name);
    }

    protected TupleVariable findVar(TupleVarRef ref)
    {
        return visitor.findVar(ref);
    }

    protected TupleVariable findFixup(String name)
    {
        return visitor.findFixup(name);
    }

    /**
     * The fixup is found by the reference's name only.
     */
    protected TupleVariable findFixup(TupleVarRef ref)
    {
        return visitor.findFixup(ref.getName());
    }

    protected String findOriginal(String v)
    {
        return visitor.findOriginal(v);
    }

    protected TupleVarRef addNewVar(Exp range)
    {
        return visitor.addNewVar(range);
    }

    protected boolean matches(Exp target, Exp test)
    {
        //Check if variable refers to target either directly or indirectly
        boolean ismatch = target.equals(test);
        // The loop follows the chain of ranges. For example, if target refers to t, t ranges over
        // a reference to u, and u ranges over test, it matches on its second step. It stops early
        // when target is no longer a tuple-variable reference or findVar finds no variable.
        while (!ismatch && target.getCode() == Exp.Codes.TUPLEVARIABLE)
        {
            TupleVarRef ref = (TupleVarRef)target;
            TupleVariable v = findVar(ref);
            if (v == null)
                break;

            target = v.getRange();
            ismatch = target.equals(test);
        }

        return ismatch;
    }

    //Hook for a followed tuple variable reference; returns the reference unchanged by default
    protected Exp visitFollowedRef(TupleVarRef r, Stage stage)
    {
        return r;
    }
}
