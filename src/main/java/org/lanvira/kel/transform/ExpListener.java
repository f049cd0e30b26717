/*
 * Base hooks that ExpVisitor calls as it walks an expression tree, each returning an expression,
 * by default the one given. Each typed visit(X, Stage) sends the after stage to visit(X) and other
 * stages to visit(Exp, Stage). Each visit(X) falls back to visit(Exp), so a subclass may override
 * either a generic hook or a node-specific one. Filter, Projection and PropertySelect also handle
 * afterBase themselves. The visitor must be attached with setVisitor before revisit is used.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.BinaryOp;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.PropertySelect;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.semantics.exp.UnaryOp;

public class ExpListener
{
    /**
     * The typed hooks pass before and after on. Filter, Projection and PropertySelect handle
     * afterBase specially, and any other stage reaching visit(Exp, Stage) returns the node
     * unchanged.
     */
    public enum Stage
    {
        before, after, afterBase, afterTargets, afterVars
    }

    /**
     * Set by setVisitor; revisit throws a NullPointerException if it was never set.
     */
    private ExpVisitor visitor;

    public void setVisitor(ExpVisitor visitor)
    {
        this.visitor = visitor;
    }

    /**
     * Runs the attached visitor's full traversal on e and returns its result.
     */
    protected Exp revisit(Exp e)
    {
        return visitor.visit(e);
    }

    /**
     * The same pattern holds for every typed pair below. The after stage goes to the one-argument
     * hook and any other stage to visit(Exp, Stage). The one-argument hook falls back to
     * visit(Exp), so overriding visit(Exp) reaches every node kind.
     */
    protected Exp visit(Apply a, Stage stage)
    {
        if (stage == Stage.after)
            return visit(a);
        else
            return visit((Exp)a, stage);
    }

    protected Exp visit(Apply a)
    {
        return visit((Exp)a);
    }

    /**
     * The per-parameter hook returns the argument unchanged by default.
     */
    protected Exp visitParam(Apply parent, int index, Exp param, Stage stage)
    {
        return param;
    }

    protected Exp visit(BinaryOp op, Stage stage)
    {
        if (stage == Stage.after)
            return visit(op);
        else
            return visit((Exp)op, stage);
    }

    protected Exp visit(BinaryOp op)
    {
        return visit((Exp)op);
    }

    protected Exp visit(UnaryOp op, Stage stage)
    {
        if (stage == Stage.after)
            return visit(op);
        else
            return visit((Exp)op, stage);
    }

    protected Exp visit(UnaryOp op)
    {
        return visit((Exp)op);
    }

    /**
     * Only the after stage reaches visit(Exp); other stages return e as it is.
     */
    protected Exp visit(Exp e, Stage stage)
    {
        if (stage == Stage.after)
            return visit(e);

        return e;
    }

    protected Exp visit(Exp e)
    {
        return e;
    }

    /**
     * At afterBase the generic hook runs, but its result is dropped and the filter's base is
     * returned instead of the filter.
     */
    protected Exp visit(Filter f, Stage stage)
    {
        if (stage == Stage.afterBase)
        {
            visit((Exp)f, stage);
            return f.getBase();
        }
        else if (stage == Stage.after)
            return visit(f);
        else
            return visit((Exp)f, stage);
    }

    protected Exp visit(Filter f)
    {
        return visit((Exp)f);
    }

    /**
     * Same afterBase rule as Filter: the base is returned, not the projection.
     */
    protected Exp visit(Projection p, Stage stage)
    {
        if (stage == Stage.afterBase)
        {
            visit((Exp)p, stage);
            return p.getBase();
        }
        else if (stage == Stage.after)
            return visit(p);
        else
            return visit((Exp)p, stage);
    }

    protected Exp visit(Projection p)
    {
        return visit((Exp)p);
    }

    /**
     * The per-target hook returns the target unchanged by default.
     */
    protected Exp visitTarget(Projection parent, int index, Exp target, Stage stage)
    {
        return target;
    }

    protected Exp visit(Reference r, Stage stage)
    {
        if (stage == Stage.after)
            return visit(r);
        else
            return visit((Exp)r, stage);
    }

    protected Exp visit(Reference r)
    {
        return visit((Exp)r);
    }

    protected Exp visit(FieldSelect fs, Stage stage)
    {
        if (stage == Stage.after)
            return visit(fs);
        else
            return visit((Exp)fs, stage);
    }

    protected Exp visit(FieldSelect fs)
    {
        return visit((Exp)fs);
    }

    /**
     * At afterBase this returns the property select's range, not the node itself.
     */
    protected Exp visit(PropertySelect ps, Stage stage)
    {
        if (stage == Stage.afterBase)
        {
            visit((Exp)ps, stage);
            return ps.getRange();
        }
        else if (stage == Stage.after)
            return visit(ps);
        else
            return visit((Exp)ps, stage);
    }

    protected Exp visit(PropertySelect ps)
    {
        return visit((Exp)ps);
    }

    protected Exp visit(Alpha a, Stage stage)
    {
        if (stage == Stage.after)
            return visit(a);
        else
            return visit((Exp)a, stage);
    }

    protected Exp visit(Alpha a)
    {
        return visit((Exp)a);
    }

    protected Exp visit(Quantifier q, Stage stage)
    {
        if (stage == Stage.after)
            return visit(q);
        else
            return visit((Exp)q, stage);
    }

    protected Exp visit(Quantifier q)
    {
        return visit((Exp)q);
    }

    protected Exp visit(TupleVarRef v, Stage stage)
    {
        if (stage == Stage.after)
            return visit(v);
        else
            return visit((Exp)v, stage);
    }

    protected Exp visit(TupleVarRef v)
    {
        return visit((Exp)v);
    }

    /**
     * Receives the old and new variable of an Alpha; does nothing by default.
     */
    protected void updated(Alpha a, TupleVariable original, TupleVariable updated)
    {
    }

    protected Exp visit(VarRangeRef v, Stage stage)
    {
        if (stage == Stage.after)
            return visit(v);
        else
            return visit((Exp)v, stage);
    }

    protected Exp visit(VarRangeRef v)
    {
        return visit((Exp)v);
    }

    protected Exp visit(Join j, Stage stage)
    {
        if (stage == Stage.after)
            return visit(j);
        else
            return visit((Exp)j, stage);
    }

    protected Exp visit(Join j)
    {
        return visit((Exp)j);
    }

    protected Exp visit(Constant c, Stage stage)
    {
        if (stage == Stage.after)
            return visit(c);
        else
            return visit((Exp)c, stage);
    }

    protected Exp visit(Constant c)
    {
        return visit((Exp)c);
    }
    
}
