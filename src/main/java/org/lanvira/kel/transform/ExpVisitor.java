/*
 * Rebuilds a semantic expression tree depth-first, letting an ExpListener replace nodes at fixed
 * stages. Each typed visit first asks the listener at Stage.before. A result that is not the same
 * object as the node is returned as it is, and the subtree is not entered. Otherwise the children
 * are visited, and a new node is built from the old one only when some child comes back as a
 * different object. The listener's Stage.after result then becomes the node's replacement. Nodes
 * are compared by identity throughout, so a subtree nobody touched comes back as the very same
 * instances.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.List;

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

/**
 * The general traversal visitor for the semantic expression tree
 */
public class ExpVisitor
{
    protected ExpListener listener;

    private static final boolean checkLinks = false;

    /**
     * A null listener is replaced by a plain ExpListener. The chosen listener is linked back to
     * this visitor before any visit runs, so listener code can reach the visitor during the
     * traversal.
     */
    protected ExpVisitor(ExpListener listener)
    {
        if (listener == null) {
            this.listener = new ExpListener();
        } else {
            this.listener = listener;
        }
        this.listener.setVisitor(this);
    }

    /**
     * Dispatches on the node's code to the typed overload. A code with no case here is handled as
     * a leaf: only the before and after stages run, and its children are not visited.
     */
    protected Exp visit(Exp e)
    {
        switch (e.getCode())
        {
        case APPLY:
            return visit((Apply) e);
        case BINARYOP:
            return visit((BinaryOp) e);
        case UNARYOP:
            return visit((UnaryOp) e);
        case FILTER:
            return visit((Filter) e);
        case PROJECTION:
            return visit((Projection) e);
        case REFERENCE:
            return visit((Reference) e);
        case FIELDSELECT:
            return visit((FieldSelect) e);
        case PROPERTYSELECT:
            return visit((PropertySelect) e);
        case ALPHA:
            return visit((Alpha) e);
        case QUANTIFIER:
            return visit((Quantifier) e);
        case TUPLEVARIABLE:
            return visit((TupleVarRef) e);
        case VARRANGEREF:
            return visit((VarRangeRef) e);
        case JOIN:
            return visit((Join) e);
        case CONSTANT:
            return visit((Constant) e);
        default:
            Exp override = listener.visit(e, ExpListener.Stage.before);
            if (override != e) { return override; }
            return listener.visit(e, ExpListener.Stage.after);
        }
    }

    protected Exp visit(Apply a)
    {
        Exp override = listener.visit(a, ExpListener.Stage.before);
        if (override != a) { return override; }

        // Parameters are visited only when the before stage returned the node itself; the after
        // stage then sees the possibly rebuilt Apply.
        a = visitParams(a);
        return listener.visit(a, ExpListener.Stage.after);
    }

    /**
     * Copy-on-write over the parameters: nothing is allocated until the first parameter changes.
     * At that point the child list is copied and a new Apply is made from it, and later changes
     * are written into that new Apply. For children [x, y, z] where only y changes, i = 1 builds a
     * new Apply over [x, y', z], and z is then visited against it. If nothing changes, the
     * original Apply is returned.
     */
    protected Apply visitParams(Apply a)
    {
        List<Exp> children = a.getChildren();
        boolean changed = false;
        Apply updated = a;

        for (int i = 0; i < children.size(); i++)
        {
            Exp e = children.get(i);
            // The listener is handed updated rather than a, so it sees the parameters already
            // replaced at lower indexes.
            Exp ne = visitParam(updated, i, e);
            if (e != ne)
            {
                if (!changed)
                {
                    children = new ArrayList<Exp>(children);
                    children.set(i, ne);

                    updated = new Apply(a.getName(), a.getFunc(), children, a);
                    changed = true;
                }
                updated.setChild(i, ne);
            }
        }
        return updated;
    }

    protected Exp visitParam(Apply a, int which, Exp param)
    {
        // A before result other than the parameter itself replaces it without visiting the
        // parameter's subtree or running the after stage.
        Exp override = listener.visitParam(a, which, param, ExpListener.Stage.before);
        if (override != param) { return override; }

        Exp ne = visit(param);
        return listener.visitParam(a, which, ne, ExpListener.Stage.after);
    }

    protected Exp visit(BinaryOp op)
    {
        Exp override = listener.visit(op, ExpListener.Stage.before);
        if (override != op) { return override; }

        // Left is visited before right, and a single rebuild covers a change on either side.
        Exp l = visit(op.getL());
        Exp r = visit(op.getR());
        if (l != op.getL() || r != op.getR())
        {
            op = new BinaryOp(l, r, op);
        }

        return listener.visit(op, ExpListener.Stage.after);
    }

    protected Exp visit(UnaryOp op)
    {
        Exp override = listener.visit(op, ExpListener.Stage.before);
        if (override != op) { return override; }

        Exp e = visit(op.getE());
        if (e != op.getE())
        {
            op = new UnaryOp(e, op);
        }

        return listener.visit(op, ExpListener.Stage.after);
    }

    protected Exp visit(Filter f)
    {
        Exp override = listener.visit(f, ExpListener.Stage.before);
        if (override != f) { return override; }

        // Base first, then condition, so the condition is visited on the Filter that already
        // carries the new base.
        f = visitBase(f);
        f = visitCond(f);

        return listener.visit(f, ExpListener.Stage.after);
    }

    protected Filter visitBase(Filter f)
    {
        Exp b = visit(f.getBase());
        if (b != f.getBase())
        {
            f = new Filter(b, f.getCond(), f);
        }

        // Unlike the other stages, afterBase is read as the new base expression, not as a node
        // replacement. A listener leaves the base alone by returning f.getBase().
        b = listener.visit(f, ExpListener.Stage.afterBase);
        if (b != f.getBase())
        {
            f = new Filter(b, f.getCond(), f);
        }

        return f;
    }

    protected Filter visitCond(Filter f)
    {
        Exp e = visit(f.getCond());
        if (e != f.getCond())
        {
            f = new Filter(f.getBase(), e, f);
        }
        return f;
    }

    protected Exp visit(Projection p)
    {
        Exp override = listener.visit(p, ExpListener.Stage.before);
        if (override != p) { return override; }

        // Same order as Filter: the base and its afterBase stage run before any target is visited,
        // so targets see the rebuilt Projection.
        p = visitBase(p);
        p = visitTargets(p);

        return listener.visit(p, ExpListener.Stage.after);
    }

    protected Projection visitBase(Projection p)
    {
        Exp b = visit(p.getBase());
        if (b != p.getBase())
        {
            p = new Projection(b, p.getTargets(), p.getKind(), p);
        }

        b = listener.visit(p, ExpListener.Stage.afterBase);
        if (b != p.getBase())
        {
            p = new Projection(b, p.getTargets(), p.getKind(), p);
        }

        return p;
    }

    protected Projection visitTargets(Projection p)
    {
        List<Exp> targets = p.getTargets();
        boolean changed = false;
        Projection updated = p;

        for (int i = 0; i < targets.size(); i++)
        {
            Exp t = targets.get(i);
            // The before result is discarded, so the listener cannot skip a target; only the after
            // result can replace it.
            listener.visitTarget(updated, i, t, ExpListener.Stage.before);

            Exp nt = visit(t);

            nt = listener.visitTarget(updated, i, nt, ExpListener.Stage.after);

            if (t != nt)
            {
                if (!changed)
                {
                    targets = new ArrayList<Exp>(targets);
                    targets.set(i, nt);

                    updated = new Projection(p.getBase(), targets, p.getKind(), p);
                    changed = true;
                }
                updated.setTarget(i, nt);
            }
        }

        // rebuild(true) runs once, after all targets are in place rather than per target, and only
        // when some target changed.
        if (changed)
        {
            updated.rebuild(true);
        }

        return updated;
    }

    /**
     * Reference, tuple-variable, range-reference and constant nodes are leaves here: only the two
     * listener stages run.
     */
    protected Exp visit(Reference r)
    {
        Exp override = listener.visit(r, ExpListener.Stage.before);
        if (override != r) { return override; }

        return listener.visit(r, ExpListener.Stage.after);
    }

    protected Exp visit(FieldSelect fs)
    {
        Exp override = listener.visit(fs, ExpListener.Stage.before);
        if (override != fs) { return override; }

        Exp r = visit(fs.getSet());
        if (r != fs.getSet())
        {
            fs = new FieldSelect(r, fs.getFieldName(), fs.isAllowDualRole(), fs);
            // Only a rebuilt FieldSelect is bound; an unchanged one is returned without calling
            // bind().
            fs.bind();
        }
        return listener.visit(fs, ExpListener.Stage.after);
    }

    protected Exp visit(PropertySelect ps)
    {
        Exp override = listener.visit(ps, ExpListener.Stage.before);
        if (override != ps) { return override; }

        // A null range or value stays null and compares equal to the original, so absent parts
        // never force a rebuild.
        Exp scope = (ps.getRange() == null ? null : visit(ps.getRange()));
        Exp value = (ps.getValue() == null ? null : visit(ps.getValue()));
        if (scope != ps.getRange() || value != ps.getValue())
        {
            ps = new PropertySelect
                       (ps.getPropName(), ps.getRangeType(), scope, ps.getField(), value, ps);
        }

        // An afterBase result that differs from the current range is installed and marks the range
        // type EXPLICIT, whatever type it had before.
        Exp range = listener.visit(ps, ExpListener.Stage.afterBase);
        if (range != ps.getRange())
        {
            ps = new PropertySelect
                       (ps.getPropName(), PropertySelect.RangeType.EXPLICIT, range, ps.getField(), ps.getValue(), ps);
        }

        // The field is visited after afterBase, on the node that carries any range the listener
        // supplied.
        Exp field = (ps.getField() == null ? null : visit(ps.getField()));
        if (field != ps.getField())
        {
            ps = new PropertySelect(ps.getPropName(), ps.getRangeType(), ps.getRange(), field, ps.getValue(), ps);
        }
        return listener.visit(ps, ExpListener.Stage.after);
    }

    protected Exp visit(Alpha a)
    {
        Exp override = listener.visit(a, ExpListener.Stage.before);
        if (override != a) { return override; }

        Exp t = visit(a.getTargets());
        if (t != a.getTargets())
        {
            a = new Alpha(t, a.getVariables(), a.getQualifier(), a);
        }
        // The afterTargets and afterVars stages are notifications only: their results are ignored
        // and cannot replace the Alpha.
        listener.visit(a, ExpListener.Stage.afterTargets);
        List<TupleVariable> before = a.getVariables();
        List<TupleVariable> after = visitVars(a, before);
        // visitVars returns the same list instance when no range changed, so this identity test
        // decides whether to rebuild.
        if (before != after)
        {
            a = new Alpha(a.getTargets(), after, a.getQualifier(), a);
        }
        listener.visit(a, ExpListener.Stage.afterVars);
        Exp q = visit(a.getQualifier());
        if (q != a.getQualifier())
        {
            a = new Alpha(a.getTargets(), a.getVariables(), q, a);
        }

        return listener.visit(a, ExpListener.Stage.after);
    }

    protected Exp visit(Quantifier q)
    {
        Exp override = listener.visit(q, ExpListener.Stage.before);
        if (override != q) { return override; }

        // Only the bound variable's range is traversed. A changed range yields a new TupleVariable
        // with the same name and the quantifier's source, wrapped in a new Quantifier.
        Exp r = visit(q.getVariable().getRange());
        if (r != q.getVariable().getRange())
        {
            TupleVariable v = new TupleVariable(q.getVariable().getName(), r, q.getSource());
            q = new Quantifier(q.isExists(), v, q);
        }

        return listener.visit(q, ExpListener.Stage.after);
    }

    protected Exp visit(TupleVarRef v)
    {
        Exp override = listener.visit(v, ExpListener.Stage.before);
        if (override != v) { return override; }

        return listener.visit(v, ExpListener.Stage.after);
    }

    protected Exp visit(VarRangeRef v)
    {
        Exp override = listener.visit(v, ExpListener.Stage.before);
        if (override != v) { return override; }

        return listener.visit(v, ExpListener.Stage.after);
    }

    protected Exp visit(Join j)
    {
        Exp override = listener.visit(j, ExpListener.Stage.before);
        if (override != j) { return override; }

        // Left and right sides are visited before the condition, as with Filter, but Join has no
        // afterBase stage.
        j = visitBase(j);
        j = visitCond(j);

        return listener.visit(j, ExpListener.Stage.after);
    }

    protected Join visitBase(Join j)
    {
        Exp l = visit(j.getLeft());
        Exp r = visit(j.getRight());
        if (l != j.getLeft() || r != j.getRight())
        {
            // Both sides must come back as TupleVarRef nodes. With assertions disabled, any other
            // type fails at the cast below with a ClassCastException instead.
            assert l instanceof TupleVarRef: "Unexpected type when visiting left side of join";
            assert r instanceof TupleVarRef: "Unexpected type when visiting right side of join";
            j = new Join((TupleVarRef) l, (TupleVarRef) r, j.getCond(),
                    j.getJoinType(), j.getJoinOrder(), j);
        }
        return j;
    }

    protected Join visitCond(Join j)
    {
        Exp cond = visit(j.getCond());
        if (cond != j.getCond())
        {
            j = new Join(j.getLeft(), j.getRight(), cond,
                    j.getJoinType(), j.getJoinOrder(), j);
        }
        return j;
    }

    protected Exp visit(Constant v)
    {
        Exp override = listener.visit(v, ExpListener.Stage.before);
        if (override != v) { return override; }

        return listener.visit(v, ExpListener.Stage.after);
    }

    /**
     * Visits each element in order. Returns the original list when every result is the same
     * object, and otherwise a new list of the results, so callers can test for change by identity.
     */
    protected List<Exp> visitExps(List<Exp> list)
    {
        boolean changed = false;
        List<Exp> visited = new ArrayList<Exp>(list.size());
        for (Exp e: list)
        {
            Exp ne = visit(e);
            visited.add(ne);
            changed |= (e != ne);
        }

        if (changed) {
            return visited;
        } else {
            return list;
        }
    }

    /**
     * A variable whose range changes is replaced by a new TupleVariable with the same name and
     * source. The listener is told through updated(a, old, new) before the rebuilt Alpha exists.
     * Unchanged variables are reused as they are.
     */
    protected List<TupleVariable> visitVars(Alpha a, List<TupleVariable> list)
    {
        boolean changed = false;
        List<TupleVariable> visited = new ArrayList<TupleVariable>(list.size());
        for (TupleVariable v: list)
        {
            Exp ne = visit(v.getRange());
            if (ne != v.getRange())
            {
                TupleVariable nv = new TupleVariable(v.getName(), ne, v.getSource());
                listener.updated(a, v, nv);
                visited.add(nv);
                changed = true;
            } else {
                visited.add(v);
            }
        }

        if (changed) {
            return visited;
        } else {
            return list;
        }
    }

    /**
     * Entry point for a visitor already built with its listener. Returns the replacement for e,
     * which is e itself when nothing changed.
     */
    public Exp start(Exp e)
    {
        return visit(e);
    }

    /**
     * Builds a visitor around the listener, where null means a default ExpListener, and runs it on
     * e.
     */
    public static Exp visit(Exp e, ExpListener listener)
    {
        ExpVisitor visitor = new ExpVisitor(listener);
        return visitor.start(e);
    }
}
