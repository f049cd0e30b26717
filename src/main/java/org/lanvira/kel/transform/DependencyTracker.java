/*
 * Works out which tuple variables one or more expressions use, either directly as unbound
 * variables or indirectly through the ranges of variables they mention. Per-variable results are
 * found through the locator and memoised in a cache, and getUsedVars filters the given variable
 * list by the expanded set of names.
 */
package org.lanvira.kel.transform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.tools.MultiMap;

//Keeps track of the variables that various variables depend on
public class DependencyTracker
{
    private List<TupleVariable> vars;
    private VarLocator locator;
    /**
     * Cache from a variable name to the names it depends on, filled by getDependencies(String).
     */
    private MultiMap<String, String> dependencies = new MultiMap<String, String>();

    private DependencyTracker(List<TupleVariable> vars, VarLocator locator)
    {
        this.vars = vars;
        this.locator = locator;
    }

    public TupleVariable findVariable(String name)
    {
        return ExpUtils.findVar(vars, name);
    }

    /**
     * Builds a one-off tracker, so the cache does not survive between calls.
     */
    public static List<TupleVariable> getUsedVars(List<TupleVariable> vars, VarLocator locator, Exp... roots)
    {
        DependencyTracker tracker = new DependencyTracker(vars, locator);
        return tracker.getUsedVars(roots);
    }

    //Returns vars used either directly or indirectly by one or more base expressions
    public List<TupleVariable> getUsedVars(Exp... roots)
    {
        // The result keeps the order of vars and holds only variables from that list, even when
        // dependencies name others found through the locator.
        Set<String> dependencies = getDependencies(roots);
        List<TupleVariable> usedVars = new ArrayList<TupleVariable>();
        for (TupleVariable v : vars)
        {
            if (dependencies.contains(v.getName()))
                usedVars.add(v);
        }

        return usedVars;
    }

    public Set<String> getDirectDependencies(Exp... exps)
    {
        // With one expression its set is returned directly; otherwise, including when none are
        // given, the sets are merged into a new one.
        if (exps.length == 1)
            return exps[0].getUnboundVars(true);

        Set<String> results = new HashSet<String>();
        for (Exp e : exps)
            results.addAll(e.getUnboundVars(true));

        return results;
    }

    public Set<String> getDependencies(Exp... exps)
    {
        return expandDependencies(getDirectDependencies(exps));
    }

    //Get dependencies for a single variable
    public Set<String> getDependencies(String s)
    {
        // For a name the locator knows, the result is the expanded dependencies of its range; for
        // an unknown name it is empty. Example: if x ranges over an expression using y, and y's
        // range uses nothing, getDependencies("x") yields {y}.
        Set<String> result;
        if (dependencies.containsKey(s))
            return dependencies.get(s);
        else
        {
            TupleVariable v = locator.findVariable(s);
            if (v != null)
                result = getDependencies(v.getRange());
            else
                result = new HashSet<String>();

            dependencies.put(s, result);
            return result;
        }
    }

    public Set<String> expandDependencies(Set<String> dependencies)
    {
        // Each name is kept and joined by its transitive dependencies, so expanding {x} in the
        // example above gives {x, y}.
        Set<String> expanded = new HashSet<String>();
        for (String v : dependencies)
        {
            expanded.add(v);
            expanded.addAll(getDependencies(v));
        }

        return expanded;
    }
}
