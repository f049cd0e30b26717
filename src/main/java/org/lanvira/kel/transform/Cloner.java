/*
 * Copies an expression by cloning the leaf kinds the visitor reaches: references, tuple-variable
 * references, variable range references and constants. Other node kinds go through the default
 * listener hooks, and clone is the entry point.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Reference;

public class Cloner extends ExpListener
{
    @Override
    protected Exp visit(Reference r)
    {
        return r.clone();
    }

    @Override
    protected Exp visit(TupleVarRef v)
    {
        return v.clone();
    }

    @Override
    protected Exp visit(VarRangeRef v)
    {
        return v.clone();
    }

    @Override
    protected Exp visit(Constant c)
    {
        return c.clone();
    }

    public static Exp clone(Exp e)
    {
        Cloner listener = new Cloner();
        return ExpVisitor.visit(e, listener);
    }
}
