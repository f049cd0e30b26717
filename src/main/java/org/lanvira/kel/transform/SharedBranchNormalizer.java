/*
 * Gives each place a shared subexpression appears its own copies of leaf references, tuple
 * variable refs, range refs and constants. A node counts as shared when its own parent link does
 * not point to the node the traversal came from. The context stack records whether the current
 * path has passed such a node, and the parents stack holds the traversal parent it is compared
 * with.
 */
package org.lanvira.kel.transform;

import java.util.Stack;

import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Reference;

/***
 * Subexpressions can be shared between branches.
 * Leaf references and constants reached through a shared branch are cloned.
 */
public class SharedBranchNormalizer extends ExpListener
{
    private Stack<Boolean> context = new Stack<>();
    private Stack<Exp> parents = new Stack<>();
    
    public SharedBranchNormalizer()
    {
        // Base entries: the path starts unshared and the root's expected parent is null, so a root
        // whose getParent() is not null is treated as shared.
        context.push(false);
        parents.push(null);
    }
    
    @Override
    protected Exp visit(Reference r)
    {
        // Returning a clone puts a copy in place of the leaf instead of visiting it further.
        if (context.peek())
        {
            return r.clone();
        }
        return super.visit(r);
    }

    @Override
    protected Exp visit(TupleVarRef v)
    {
        if (context.peek())
        {
            return v.clone();
        }
        return super.visit(v);
    }

    @Override
    protected Exp visit(VarRangeRef v)
    {
        if (context.peek())
        {
            return v.clone();
        }
        return super.visit(v);
    }

    @Override
    protected Exp visit(Constant c)
    {
        if (context.peek())
        {
            return c.clone();
        }
        return super.visit(c);
    }

    @Override
    protected Exp visit(Exp e, Stage stage)
    {
        if (stage == Stage.before)
        {
            // Once a path is marked shared, every node beneath it is treated as shared too.
            context.push(context.peek() || e.getParent() != parents.peek());
            parents.push(e);
        }
        return super.visit(e, stage);
    }

    @Override
    protected Exp visit(Exp e)
    {
        context.pop();
        parents.pop();
        return super.visit(e);
    }

    public static Exp normalize(Exp e)
    {
        SharedBranchNormalizer listener = new SharedBranchNormalizer();
        return ExpVisitor.visit(e, listener);
    }

}
