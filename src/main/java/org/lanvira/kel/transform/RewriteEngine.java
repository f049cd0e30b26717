/*
 * Applies registered rewrite rules to an expression tree one group at a time, in ascending group
 * number, and within each group drives the tree to a fixed point. rewrite walks the tree once per
 * group through rewriteWithinGroup. Each Alpha is handled after its children, and rewriteAlpha
 * keeps searching it with tryRule until no rule of the current group changes it. Filters
 * registered with rules hear enter/exit for visited nodes and can veto a match. currGroup and
 * depth are shared mutable state that subclasses read through getGroup and getDepth, and the empty
 * protected methods are hooks for subclasses.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;

/**
 * Rewrites expressions using a set of rewrite rules and filters
 */
public class RewriteEngine
{
    /**
     * Insertion order decides priority: rewriteAlpha tries the current group's entries in this
     * order and starts again from the first after any change.
     */
    private ArrayList<RuleEntry> rules = new ArrayList<>();
    /**
     * Sorted, so rewrite runs groups in ascending numeric order; a group number added twice
     * appears once.
     */
    private SortedSet<Integer> groups = new TreeSet<>();
    /**
     * Each distinct filter (by equals) is told about every node entered and left, whether or not
     * its own rule matches.
     */
    private List<RewriteFilter> filters = new ArrayList<>();
    private int currGroup = 0;
    private int depth = 0;

    public void addRule(Exp.Codes code, RewriteRule<? extends Exp> rule)
    {
        addRule(code, rule, 0);
    }

    public void addRule(Exp.Codes code, RewriteRule<? extends Exp> rule, int group)
    {
        addRule(code, rule, group, null);
    }

    public void addRule(Exp.Codes code, RewriteRule<? extends Exp> rule, int group, RewriteFilter filter)
    {
        RuleEntry e = new RuleEntry();
        e.code = code;
        e.rule = rule;
        e.filter = filter;
        e.group = group;
        rules.add(e);
        groups.add(group);
        // A rule keeps only the engine it was last added to.
        rule.setEngine(this);
        if (filter != null && !filters.contains(filter))
        {
            filters.add(filter);
        }
    }

    public Exp rewrite(Exp e)
    {
        // The range starts at 0, so rules added with a negative group never run here; with groups
        // {-1, 0, 2}, group 0 runs and then group 2.
        return rewrite(e, 0, Integer.MAX_VALUE, true);
    }

    /**
     * Rewrite a expression using the rules of each group between groupLow and groupHi, in group order
     * @param e The expression to rewrite
     * @param groupLow The lowest group to apply
     * @param groupHi The highest group to apply
     * @param rewriteRoot Whether the root expression itself may be rewritten
     * @return The rewritten expression
     */
    protected Exp rewrite(Exp e, int groupLow, int groupHi, boolean rewriteRoot)
    {
        // Restored at the end so that a nested call from a subclass leaves rewriteAlpha still
        // selecting the outer group's rules.
        int saveGroup = currGroup;
        for (Integer g : groups)
        {
            if (g >= groupLow && g <= groupHi)
            {
                Exp n;
                // The output of one group becomes the input of the next.
                currGroup = g;
                startingGroup(currGroup, e);
                n = rewriteWithinGroup(e, rewriteRoot);
                finishedGroup(currGroup, e, n);
                e = n;
            }
        }
        currGroup = saveGroup;
        return e;
    }

    private Exp rewriteWithinGroup(Exp e, boolean rewriteRoot)
    {
        return ExpVisitor.visit(e, new ExpListener()
        {
            @Override
            protected Exp visit(Alpha a, Stage stage)
            {
                if (stage == Stage.before)
                {
                    // depth counts the Alphas enclosing the node being visited, including those in
                    // nested passes started from rewriteAlpha.
                    depth++;
                    enter(a);
                    return a;
                }
                else if (stage == Stage.after)
                {
                    // e is the root of this traversal; when rewriteRoot is false the root Alpha is
                    // returned untouched, so the loop in rewriteAlpha that started this pass stays
                    // in charge of it.
                    Exp result = a == e && !rewriteRoot ? a : rewriteAlpha(a);
                    depth--;
                    exit(a);
                    return result;
                }
                else
                {
                    return super.visit(a, stage);
                }
            }

            @Override
            protected void updated(Alpha a, TupleVariable original, TupleVariable updated)
            {
                updatedVar(a, original, updated);
            }

            @Override
            protected Exp visit(Exp e, Stage stage)
            {
                if (stage == Stage.before)
                    enter(e);
                else if (stage == Stage.after)
                    exit(e);
                return super.visit(e, stage);
            }

            @Override
            protected Exp visit(Exp e)
            {
                exit(e);
                return super.visit(e);
            }
        });
    }

    /**
     * Hooks with empty bodies; subclasses override them to trace or react to rule applications,
     * group boundaries and variable replacement.
     */
    protected void rewriting(RewriteRule<? extends Exp> rule, Exp e)
    { }

    protected void rewrote(RewriteRule<? extends Exp> rule, Exp e)
    { }

    protected void startingGroup(int group, Exp e)
    { }

    protected void finishedGroup(int group, Exp start, Exp end)
    { }

    protected void updatedVar(Alpha a, TupleVariable original, TupleVariable updated)
    {
    }

    protected int getGroup()
    {
        return currGroup;
    }

    protected int getDepth()
    {
        return depth;
    }

    /**
     * For a given Alpha, apply the current group's rules until no rule changes it any more
     */
    protected Exp rewriteAlpha(Alpha a)
    {
        boolean changed = true;
        Exp curr = a;
        while (changed)
        {
            changed = false;
            for (RuleEntry r : rules)
            {
                if (r.group == currGroup)
                {
                    Exp e = tryRule(r, curr);
                    // Change is detected by identity, so a rule that returns a new but equal
                    // object still counts as a change and triggers another pass.
                    if (e != curr)
                    {
                        changed = true;
                        // The result may hold new or altered inner Alphas, so they are brought to
                        // their fixed point first, without rewriting the result's own root.
                        curr = rewriteWithinGroup(e, false);
                        // Breaking out starts the rule list again from the first entry against the
                        // new expression.
                        break;
                    }
                }
            }
        }
        return curr;
    }

    private Exp tryRule(final RuleEntry r, final Exp top)
    {
        ExpVisitor visitor = new ExpVisitor(null)
        {
            @Override
            protected Exp visit(Exp e)
            {
                // Nested Alphas are skipped because the post-order traversal has already rewritten
                // them; only the Alpha passed to tryRule is searched into.
                if (e != top && e.getCode() == Exp.Codes.ALPHA)
                {
                    return e;
                }
                else
                {
                    enter(e);
                    try
                    {
                        // A match needs the node's code, the filter's test when a filter is set,
                        // and the rule's enabled flag and test all to agree; a matched node's
                        // subtree is not searched further.
                        if (r.code == e.getCode() && (r.filter == null || r.filter.test(e)) && r.rule.testExp(e))
                        {
                            Exp result;
                            rewriting(r.rule, e);
                            result = r.rule.rewriteExp(e);
                            // The replacement takes the original node's parent so the tree's
                            // parent links still point to where it sits.
                            result.setParent(e.getParent());
                            rewrote(r.rule, result);
                            return result;
                        }
                        else
                        {
                            return super.visit(e);
                        }
                    }
                    finally
                    {
                        exit(e);
                    }
                }
            }

            // I implement visitVars, not so much because I want intermediate values,
            //  but because I want to alert our parent that our vars have been updated
            @Override
            protected List<TupleVariable> visitVars(Alpha a, List<TupleVariable> list)
            {
                List<TupleVariable> newList = super.visitVars(a, list);
                // Compares index by index over the original list's length, reporting each replaced
                // variable through updatedVar.
                if (list != newList)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        if (list.get(i) != newList.get(i))
                        updatedVar(a, list.get(i), newList.get(i));
                    }
                }
                return newList;
            }
        };
        return visitor.visit(top);
    }

    private void enter(Exp e)
    {
        for (RewriteFilter f : filters)
        {
            f.enter(e);
        }
    }

    private void exit(Exp e)
    {
        for (RewriteFilter f : filters)
        {
            f.exit(e);
        }
    }

    /**
     * One registration: the rule applies only to nodes whose code equals code, only while group is
     * the current group, and only where filter, when not null, accepts the node.
     */
    private class RuleEntry
    {
        RewriteRule<? extends Exp> rule;
        RewriteFilter filter;
        Exp.Codes code;
        int group;
    }
}
