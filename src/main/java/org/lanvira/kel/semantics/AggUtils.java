package org.lanvira.kel.semantics;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.funcs.AggFuncDef;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.AlphaWrapper;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.PropertySelect;

/**
 * Encoding of aggregates in the tuple calculus.
 * <p>
 * An aggregate is an Apply whose child 0 is an aggregate alpha <code>{value | var &isin; range}</code>,
 * child 1 the condition (true) and child 2, when the function takes one, the value parameter. The
 * aggregate alpha's first variable is the one the aggregate ranges over; it carries a name of its
 * own family so that the encoding is still recognised after the tree has been rebuilt or cloned.
 * A child aggregate (an aggregate over a child set of the current record) is an aggregate alpha
 * whose range variable comes from the child set family and which may bind further variables that
 * correlate the child set with its parent.
 */
public final class AggUtils
{
    private static final String AGG_PREFIX = "__AGG";
    private static final String CHILD_AGG_PREFIX = "__CAGG";

    private AggUtils()
    {
    }

    private static Alpha asAlpha(Exp e)
    {
        if (e != null && e.getCode() == Exp.Codes.ALPHA)
            return (Alpha)e;
        return null;
    }

    /**
     * The aggregate alpha of an aggregate, or the expression itself when it is one.
     */
    private static Alpha aggregateAlpha(Exp e)
    {
        if (e == null)
            return null;
        if (e.getCode() == Exp.Codes.APPLY)
            e = e.getChild(0);
        return isAggregateAlpha(e) ? (Alpha)e : null;
    }

    public static boolean isAggregateAlpha(Exp e)
    {
        Alpha a = asAlpha(e);
        if (a == null || a.getVariableCount() == 0)
            return false;
        String name = a.getVariable(0).getName();
        return name.startsWith(AGG_PREFIX) || name.startsWith(CHILD_AGG_PREFIX);
    }

    public static boolean isChildAggregateAlpha(Exp e)
    {
        Alpha a = asAlpha(e);
        return a != null && a.getVariableCount() > 0 && a.getVariable(0).getName().startsWith(CHILD_AGG_PREFIX);
    }

    /**
     * An aggregate over a child set of the current record: either encoded over a child aggregate
     * alpha, or applied straight to a child set selected from a tuple variable.
     */
    public static boolean isChildAggregate(Exp e)
    {
        if (e == null || e.getCode() != Exp.Codes.APPLY || !e.isFuncWith(FuncDef.PARAM0_IS_SET))
            return false;
        Exp range = e.getChild(0);
        if (range == null)
            return false;
        if (isChildAggregateAlpha(range))
            return true;
        while (range.getCode() == Exp.Codes.FILTER)
            range = ((Filter)range).getBase();
        range = range.stripNullCasts();
        return range.getCode() == Exp.Codes.FIELDSELECT
                && range.getChild(0).getCode() == Exp.Codes.TUPLEVARIABLE
                && range.getType().isSetType();
    }

    /**
     * True when the aggregate is encoded with a value that is computed for each member of its range.
     */
    public static boolean aggregateNeedsValue(Apply agg)
    {
        return agg.isFuncWith(FuncDef.PARAM1_IN_PARAM0_CONTEXT) && isAggregateAlpha(agg.getChild(0));
    }

    /**
     * The value aggregated for each member of the range, from an aggregate or an aggregate alpha;
     * null when the expression is neither.
     */
    public static Exp extractAggregateExp(Exp e)
    {
        Alpha a = aggregateAlpha(e);
        return a != null ? a.getTargets() : null;
    }

    /**
     * The range the aggregate runs over. For an aggregate that is not encoded over an aggregate
     * alpha, its first parameter is its range.
     */
    public static Exp extractAggregateRange(Apply agg, boolean followRefs)
    {
        Alpha a = aggregateAlpha(agg);
        if (a == null)
            return agg.getChild(0);
        if (isChildAggregateAlpha(a))
        {
            // The children and the variables that correlate them, seen as a range of their own
            // without taking the nodes from the aggregate.
            Alpha range = new AlphaWrapper(new TupleVarRef(a.getVariable(0)), a.getVariables(), a.getQualifier(), a.getSource());
            range.setParent(a);
            return range;
        }
        return a.getVariable(0).getRange(followRefs);
    }

    public static TupleVariable extractAggregateRangeVar(Apply agg)
    {
        Alpha a = aggregateAlpha(agg);
        return a != null ? a.getVariable(0) : null;
    }

    public static TupleVarRef extractAggregateRangeVarRef(Exp e)
    {
        Alpha a = aggregateAlpha(e);
        return a != null ? new TupleVarRef(a.getVariable(0)) : null;
    }

    private static TupleVariable createAggregateVar(String prefix, Exp range, Exp src)
    {
        return new TupleVariable(SemanticElement.makeUniqueName(prefix + "%d"), range, src.getSource());
    }

    /**
     * Encodes {value | var &isin; range} with a new aggregate variable. The value may refer to the
     * range's members under the range's unique name; such references are moved to the new variable.
     */
    public static Alpha encodeAggregate(Exp range, Exp value, Apply src)
    {
        TupleVariable var = createAggregateVar(AGG_PREFIX, range, src);
        List<TupleVariable> toReplace = new ArrayList<TupleVariable>();
        toReplace.add(new TupleVariable(range.getUniqueName(), range, range.getSource()));
        List<TupleVariable> replaceWith = new ArrayList<TupleVariable>();
        replaceWith.add(var);
        value = ExpUtils.replaceTupleVariables(value, toReplace, replaceWith);
        return new Alpha(value, var, Constant.t, src.getSource());
    }

    /**
     * Encodes {value | var &isin; range(var)} over an existing variable, which is given a name of the
     * aggregate family when it does not have one.
     */
    public static Alpha encodeAggregate(TupleVariable var, Exp value, Apply src)
    {
        if (!var.getName().startsWith(AGG_PREFIX) && !var.getName().startsWith(CHILD_AGG_PREFIX))
        {
            TupleVariable aggVar = createAggregateVar(AGG_PREFIX, var.getRange(), src);
            value = replaceVar(value, var, aggVar);
            var = aggVar;
        }
        return new Alpha(value, var, Constant.t, src.getSource());
    }

    private static Exp replaceVar(Exp e, TupleVariable var, TupleVariable with)
    {
        List<TupleVariable> toReplace = new ArrayList<TupleVariable>();
        toReplace.add(var);
        List<TupleVariable> replaceWith = new ArrayList<TupleVariable>();
        replaceWith.add(with);
        return ExpUtils.replaceTupleVariables(e, toReplace, replaceWith);
    }

    /**
     * Encodes an aggregate over a child set: agg is the value for each child, base the reference to
     * the variable among vars that ranges over the children. That variable becomes the aggregate's
     * range variable; the other variables stay bound by the alpha to correlate the child set.
     */
    public static Exp encodeChildAggregate(Exp agg, Exp base, List<TupleVariable> vars, Apply src)
    {
        String baseName = ((TupleVarRef)base).getName();
        TupleVariable baseVar = ExpUtils.findVar(vars, baseName);
        TupleVariable aggVar = createAggregateVar(CHILD_AGG_PREFIX, baseVar.getRange(), src);

        List<TupleVariable> newVars = new ArrayList<TupleVariable>();
        newVars.add(aggVar);
        for (TupleVariable v : vars)
        {
            if (v == baseVar)
                continue;
            Exp range = replaceVar(v.getRange(), baseVar, aggVar);
            newVars.add(range == v.getRange() ? v : new TupleVariable(v.getName(), range, v.getSource()));
        }
        return new Alpha(replaceVar(agg, baseVar, aggVar), newVars, Constant.t, src.getSource());
    }

    /**
     * Builds the aggregate func(range, cond, value), leaving out a missing value.
     */
    public static Apply createAggregate(AggFuncDef func, Alpha range, Exp cond, Exp value, Apply src)
    {
        return new Apply(func, src, range, cond, value);
    }

    /**
     * Turns a property selection field$range:prop into a call of the property's aggregate function
     * on the range, the field and the value (if any). It is bound when visited.
     */
    public static Apply createAggregate(String func, Exp range, Exp field, Exp value, PropertySelect src)
    {
        return new Apply(func, src, range, field, value);
    }

    /**
     * The aggregate with the range of its aggregate variable replaced; an aggregate that is not
     * encoded over an aggregate alpha gets the range as its first parameter.
     */
    public static Apply replaceRange(Apply agg, Alpha range)
    {
        Alpha a = aggregateAlpha(agg);
        Exp child0;
        if (a != null)
        {
            TupleVariable old = a.getVariable(0);
            List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
            vars.set(0, new TupleVariable(old.getName(), range, old.getSource()));
            child0 = new Alpha(a.getTargets(), vars, a.getQualifier(), a);
        }
        else
            child0 = range;
        return replaceChild0(agg, child0);
    }

    /**
     * The aggregate with the value of its aggregate alpha replaced.
     */
    public static Apply replaceExp(Apply agg, Exp e)
    {
        Alpha a = aggregateAlpha(agg);
        if (a == null)
            return agg;
        return replaceChild0(agg, new Alpha(e, a.getVariables(), a.getQualifier(), a));
    }

    private static Apply replaceChild0(Apply agg, Exp child0)
    {
        List<Exp> params = new ArrayList<Exp>(agg.getParams());
        params.set(0, child0);
        return new Apply(agg.getName(), agg.getFunc(), params, agg);
    }

    /**
     * The sort expressions of a sorter's aggregate value: the targets of its projection.
     */
    public static List<Exp> extractSorterFields(Exp e)
    {
        List<Exp> fields = new ArrayList<Exp>();
        if (e.getCode() == Exp.Codes.PROJECTION)
            fields.addAll(((Projection)e).getTargets());
        else
            fields.add(e);
        return fields;
    }

    /**
     * A sorter in plain form: the range, the sorter's fixed parameters, then the sort expressions.
     */
    public static Exp rebuildSorter(Apply a, Exp range, List<Exp> fields)
    {
        List<Exp> params = new ArrayList<Exp>();
        params.add(range);
        for (int i = 1; i < a.getFixedParamCount(); i++)
            if (a.getChild(i) != null)
                params.add(a.getChild(i));
        params.addAll(fields);
        return Binder.bind(a.getFunc().getName(), a.getFunc().isOp(), a, params);
    }
}
