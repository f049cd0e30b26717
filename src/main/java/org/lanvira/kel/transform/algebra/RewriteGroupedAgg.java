package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarLocator;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.ForwardNameMapper;
import org.lanvira.kel.tools.IdentityNameMapper;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.transform.JoinGraph;
import org.lanvira.kel.transform.MergeAlphas;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Rewrites compatible grouped aggregates of an alpha into a single grouped calculation,
 * joined back to the enclosing alpha when it is not already in standard form.
 */
public class RewriteGroupedAgg extends RewriteRule<Alpha> {
    /**
     * Per-aggregate record of what the aggregate groups by: its unbound variables, the value-typed
     * field selections on those variables, and, for lookup-table functions, the linkback
     * expressions. Two records are compatible only when their open variables and field sets are
     * equal and the function agrees to group them.
     */
    private class GroupingInfo {
        /**
         * Names of the aggregate application's unbound variables, taken from
         * getUnboundVars(false); field selections count as grouping fields only when their set is
         * one of these.
         */
        Set<String> openVars;
        Set<FieldSelect> fields;
        /**
         * Subset of the grouping fields that the classifier reports as single-valued. getAggInfo
         * uses it to drop non-UID fields of variables whose UID is already grouped.
         */
        Set<FieldSelect> singleValuedFields;
        /**
         * Not filled by getAggInfo; inStandardForm adds value fields here that travel alongside
         * the grouping key when the function supports payload fields.
         */
        Set<FieldSelect> payloadFields;
        /**
         * Both linkbacks stay null unless the function has more than two parameters and generates
         * a lookup or boolean table; outerLinkback is the third child and is joined to the grouped
         * key column.
         */
        Exp innerLinkback;
        Exp outerLinkback;
        Set<String> fieldVars;
        /**
         * Names of open variables whose UID field is a grouping field, either selected directly or
         * added for a child join.
         */
        Set<String> uidVars;
        Apply func;
        boolean supportsPayload;
        boolean usesLookupTable;
        boolean usesBooleanTable;

        public GroupingInfo() {
            openVars = new HashSet<String>();
            fields = new HashSet<FieldSelect>();
            singleValuedFields = new HashSet<FieldSelect>();
            payloadFields = new HashSet<FieldSelect>();
            innerLinkback = null;
            outerLinkback = null;
            fieldVars = new HashSet<String>();
            uidVars = new HashSet<String>();
            func = null;
            supportsPayload = false;
            usesLookupTable = false;
            usesBooleanTable = false;
        }
    }

    /**
     * Grouping record of the most recently accepted aggregate; test() accepts each later aggregate
     * only if it is compatible with this one, so it stands for the whole collection.
     */
    private GroupingInfo group;
    private List<Apply> aggregates;
    /**
     * Parallel to aggregates: entry j is the RangeHelper for aggregate j, and several methods pair
     * them by index.
     */
    private List<RangeHelper> aggRanges;
    private RangeSelector rangeSelector;
    /**
     * Only assigned in createAggregateAlpha; maps each original aggregate expression to the name
     * of the projection column that carries its grouped value, and updateVars relies on it.
     */
    private HashMap<Exp, String> mappedAggregates;
    private boolean inStandardForm;
    private GroupedSetHelper helper;
    private boolean hasGroupingRange;
    private boolean groupWhenClosed;
    /**
     * Set by createJoinCond; tells rewrite whether the join back to the grouped result contains
     * any outer join.
     */
    private boolean usesOuterJoin;

    public RewriteGroupedAgg() {
        group = null;
        aggregates = new ArrayList<Apply>();
        aggRanges = new ArrayList<RangeHelper>();
        rangeSelector = new RangeSelector();
        inStandardForm = false;
        helper = null;
        hasGroupingRange = false;
        groupWhenClosed = false;
        usesOuterJoin = false;
    }

    @Override
    protected boolean test(Alpha a) {
        // The rule instance keeps its state across alphas, so every test starts by discarding the
        // previous alpha's aggregates, ranges and helper.
        aggregates.clear();
        aggRanges.clear();
        rangeSelector.clear();
        group = null;
        helper = null;
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(Apply agg) {
                // An aggregate joins the collection when it yields grouping info, is compatible
                // with the group so far (the first one always is), and RangeSelector accepts its
                // range; RangeSelector keeps the first accepted range as its base.
                GroupingInfo gi = getAggInfo(agg);
                if ((gi != null)
                        && ((group == null)
                        || isCompatible(group, gi))) {
                    RangeHelper range = new RangeHelper(agg);
                    if (rangeSelector.test(agg, range)) {
                        group = gi;
                        aggregates.add(agg);
                        aggRanges.add(range);
                        return 2;
                    }
                }
                return super.visit(agg);
            }
        };
        // Targets are searched before the qualifier, so an aggregate in the targets becomes the
        // base range whenever one exists.
        searcher.search(a.getTargets());
        searcher.search(a.getQualifier());
        boolean isAggregate = !aggregates.isEmpty();

        // Lookup-table functions are never treated as standard form. The short-circuit also keeps
        // inStandardForm(a) from running without aggregates, because it reads group.fields.
        inStandardForm = isAggregate && !group.usesLookupTable && inStandardForm(a);
        if (isAggregate && inStandardForm) {
            gatherStandardAggInfo(a);
            // In standard form the rewrite applies either when the function groups when closed and
            // no grouping range was found, or when every grouping field uses one and the same
            // range variable.
            return ((groupWhenClosed && !hasGroupingRange)
                    || ((helper != null) && (helper.getGroupsRangeName() != null)));
        } else if (isAggregate) {
            // Outside standard form the alpha is rewritten unless an outer linkback exists for a
            // function that supports no payload and generates no lookup table; group is always set
            // here because aggregates is non-empty.
            return ((group != null)
                    && ((group.outerLinkback == null)
                    || group.supportsPayload
                    || group.usesLookupTable));
        } else {
            return false;
        }
    }

    /**
     * Decides whether the alpha already is a grouped projection. That holds when its targets are a
     * projection made only of the collected aggregates, grouping fields and allowed value fields,
     * all of each appear, and the qualifier is true. As a side effect, accepted value fields are
     * added to group.payloadFields. Example: targets (x.A, count(...)) with group.fields {x.A} and
     * one aggregate give aggCount 1 and fieldCount 1; with a true qualifier the result is true.
     */
    private boolean inStandardForm(Alpha a) {
        int aggCount = 0;
        int fieldCount = 0;
        boolean hasUID = false;
        int singleValuedCount = 0;
        Exp targets = a.getTargets();
        if (targets.getCode() == Exp.Codes.PROJECTION) {
            Projection p = (Projection) targets;
            for (Exp t : p.getTargets()) {
                if (aggregates.contains(t)) {
                    aggCount++;
                } else if (group.fields.contains(t)) {
                    // Remembers whether the UID of the projection's base is among the targets;
                    // that makes extra single-valued targets acceptable below.
                    if (t.isFieldSelect(p.getBase(), "UID")) {
                        hasUID = true;
                    }
                    fieldCount++;
                } else if (t.getType().isValueType()
                        && (t.getCode() == Exp.Codes.FIELDSELECT)) {
                    FormulaInfo fi = FormulaClassifier.classifier.classify(t);
                    // A single-valued field on the projection base becomes payload. A field that
                    // uses a grouping variable becomes payload only when the function supports
                    // payload. Any other value field rules out standard form.
                    if (fi.single && fi.matchesSingleVar(p.getBase())) {
                        singleValuedCount++;
                        group.payloadFields.add((FieldSelect) t);
                    } else if (Utils.containsAny(fi.openVars, group.openVars)
                            && group.supportsPayload) {
                        group.payloadFields.add((FieldSelect) t);
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // All aggregates and all grouping fields must appear. Single-valued extras are allowed
            // only beside the UID or with payload support: with no UID in the targets, one
            // single-valued extra and no payload support, the result is false.
            boolean result = ((aggCount == aggregates.size())
                    && (fieldCount == group.fields.size())
                    && a.getQualifier().isTrue()
                    && (hasUID
                    || (singleValuedCount == 0)
                    || group.supportsPayload));
            return result;
        } else if (targets.getCode() == Exp.Codes.TUPLEVARIABLE) {
            // Targets that are a bare tuple variable are never standard form. With payload support
            // every field of that variable's set is registered as payload, so the later join back
            // carries the whole tuple.
            if (group.supportsPayload) {
                for (Field f : targets.getSetFromType().getFields()) {
                    FieldSelect fs = FieldSelect.createAndBind(targets, f.getName(), targets.getSource());
                    group.payloadFields.add(fs);
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns null unless the application takes a set parameter, is not a child aggregate, has an
     * alpha as its first child, and either groups when closed or is constant when closed over an
     * open range. The result has the grouping fields found in that range.
     */
    private GroupingInfo getAggInfo(Apply a) {
        if (a.isFuncWith(FuncDef.PARAM0_IS_SET)
                && !AggUtils.isChildAggregate(a)
                && ((a.isFuncWith(FuncDef.CONSTANT_WHEN_CLOSED)
                && (a.getChild(0).getCode() == Exp.Codes.ALPHA)
                && FormulaClassifier.classifier.isOpen(a.getChild(0)))
                || (a.isFuncWith(FuncDef.GROUP_WHEN_CLOSED)
                && (a.getChild(0).getCode() == Exp.Codes.ALPHA)))) {
            Alpha range = (Alpha) a.getChild(0);
            final GroupingInfo gi = new GroupingInfo();
            gi.func = a;
            gi.supportsPayload = a.isFuncWith(FuncDef.SUPPORTS_PAYLOAD_FIELDS);
            // usesLookupTable is tested against the combined lookup and boolean flags, while
            // usesBooleanTable tests the boolean flag alone.
            gi.usesLookupTable = a.isFuncWith(FuncDef.GENERATES_LOOKUP_TABLE | FuncDef.GENERATES_BOOLEAN_TABLE);
            gi.usesBooleanTable = a.isFuncWith(FuncDef.GENERATES_BOOLEAN_TABLE);
            gi.openVars = a.getUnboundVars(false);
            searchForGroupByFields(range, gi);
            // For a variable whose UID is already a grouping field, its other single-valued fields
            // are removed from the grouping fields and kept only in singleValuedFields.
            for (FieldSelect fs : gi.singleValuedFields) {
                if (!fs.getFieldName().equals("UID")
                        && gi.uidVars.contains(fs.getSet())) {
                    gi.fields.remove(fs);
                }
            }
            // Linkbacks are only taken from functions with more than two parameters that build a
            // table. innerLinkback is the aggregated expression and outerLinkback the third child.
            if ((a.getParams().size() > 2)
                    && (gi.usesLookupTable
                    || gi.usesBooleanTable)) {
                gi.innerLinkback = AggUtils.extractAggregateExp(a);
                gi.outerLinkback = a.getChild(2);
            }
            return gi;
        } else {
            return null;
        }
    }

    /**
     * Compatibility needs equal open-variable sets and equal grouping-field sets, plus the consent
     * of the first record's function to group the two applications.
     */
    private boolean isCompatible(GroupingInfo gi1, GroupingInfo gi2) {
        return gi1.openVars.equals(gi2.openVars)
                && gi1.fields.equals(gi2.fields)
                && gi1.func.getFunc().canGroupWith(gi1.func, gi2.func);
    }

    /**
     * Walks the aggregate range. Each value-typed field selection on an open variable becomes a
     * grouping field. Each child join whose parent is an open variable adds the parent's UID, or
     * every field of the parent when its set has no UID field.
     */
    private void searchForGroupByFields(final Exp e, final GroupingInfo gi) {
        ExpSearcher searcher = new ExpSearcher() {
            @Override
            protected int visit(FieldSelect fs) {
                if (gi.openVars.contains(fs.getSet())
                        && fs.getType().isValueType()) {
                    String varName = ((TupleVarRef) fs.getSet()).getName();
                    gi.fields.add(fs);
                    gi.fieldVars.add(varName);
                    if (fs.getFieldName().equals("UID")) {
                        gi.uidVars.add(varName);
                    }
                    // Single-valued classification is recorded for every grouping field so
                    // getAggInfo can later drop the ones made redundant by a grouped UID.
                    FormulaInfo fi = FormulaClassifier.classifier.classify(fs);
                    if (fi.single) {
                        gi.singleValuedFields.add(fs);
                    }
                }
                return super.visit(fs);
            }

            @Override
            protected int visit(Apply a) {
                if (a.isChildJoin()
                        || a.isOuterChildJoin()) {
                    TupleVarRef parent = a.getParentVarForChildJoin();
                    if (gi.openVars.contains(parent)) {
                        if (parent.getSetFromType().hasUIDField()) {
                            gi.fields.add(FieldSelect.createAndBind(parent, "UID", a.getSource()));
                            gi.uidVars.add(parent.getName());
                        } else {
                            for (Field f : parent.getSetFromType().getFields()) {
                                gi.fields.add(FieldSelect.createAndBind(parent, f.getName(), a.getSource()));
                            }
                        }
                    }
                }
                return super.visit(a);
            }
        };
        searcher.search(e);
    }

    /**
     * Fills a fresh GroupedSetHelper from the projection targets by index. Aggregate targets
     * become calc fields rewritten against the common range. Field targets become group, extra
     * group, payload or key fields. Runs once for a standard-form alpha in test() and again in
     * rewrite() for the built aggregate alpha.
     */
    private void gatherStandardAggInfo(Alpha a) {
        helper = new GroupedSetHelper(a);
        // prepare must run before getRange and rewrite below, because it settles whether the
        // ranges are merged into a new common range.
        rangeSelector.prepare(aggRanges);
        int i = 0;
        hasGroupingRange = false;
        boolean hasUID = false;
        Projection p = (Projection) a.getTargets();
        for (int j = 0; j < p.getTargets().size(); j++) {
            Exp t = p.getTarget(j);
            if (t.isFuncWith(FuncDef.PARAM0_IS_SET)) {
                // The function range is taken once, at the first aggregate target; every aggregate
                // shares the common range.
                if (helper.getFuncRange() == null) {
                    helper.setFuncRange(rangeSelector.getRange());
                }
                // i counts aggregate targets seen so far so each pairs with its RangeHelper in
                // collection order; groupWhenClosed ends up reflecting the last aggregate target.
                helper.addCalcField(j, rangeSelector.rewrite((Apply) t, aggRanges.get(i)));
                groupWhenClosed = t.isFuncWith(FuncDef.GROUP_WHEN_CLOSED);
                i++;
            }
        }
        FormulaInfo rangeInfo = FormulaClassifier.classifier.classify(helper.getFuncRange());
        for (int j = 0; j < p.getTargets().size(); j++) {
            Exp t = p.getTarget(j);
            if (t.getCode() == Exp.Codes.FIELDSELECT) {
                FieldSelect fs = (FieldSelect) t;
                // By operator precedence, a function without payload or lookup support treats
                // every field target as a grouping field. Otherwise only fields that occur in the
                // function range group, and the rest become payload when that is supported.
                if (!(group.supportsPayload)
                        && !(group.usesLookupTable)
                        || rangeInfo.fields.contains(fs)) {
                    helper.addGroupField(j);
                    // The first grouping field names the grouping range. A field from another
                    // variable clears the name, which marks the grouping as not being over a
                    // single range variable.
                    if (helper.getGroupsRangeName() == null) {
                        helper.setGroupsRangeName(RewriteUtils.varFromExp(fs.getSet()));
                        hasGroupingRange = true;
                    } else if (!fs.getSet().equals(helper.getGroupsRangeName())) {
                        helper.setGroupsRangeName(null);
                    }
                    if (fs.isFieldSelect(helper.getGroupsRangeName(), "UID")) {
                        hasUID = true;
                    }
                    FormulaInfo fi = FormulaClassifier.classifier.classify(fs);
                    // Simple, non-UID fields of the grouping variable become extra group fields.
                    // They are dropped again at the end unless the UID of that variable was also
                    // grouped.
                    if (fi.simple
                            && fi.matchesSingleVar(helper.getGroupsRangeName())
                            && !fs.getBinding().isUID()) {
                        helper.addExtraGroupField(j);
                    }
                } else if (group.supportsPayload) {
                    helper.addPayloadField(j);
                }
            }
            // Identity comparison: the projection column that holds the very innerLinkback
            // expression becomes the key field used by createJoinCond.
            if (t == group.innerLinkback) {
                helper.addKeyField(j);
            }
        }
        if (!hasUID) {
            helper.clearExtraGroupFields();
        }
    }

    @Override
    protected Exp rewrite(Alpha a) {
        if (inStandardForm) {
            // The alpha is already a grouped projection, so the function's grouped calculation
            // replaces it outright.
            return helper.finalizeResult(group.func.getFunc().rewriteGroupedCalc(helper));
        } else {
            // Otherwise a standard-form aggregate alpha is built, analysed with
            // gatherStandardAggInfo, and turned into the grouped result that is joined back.
            Alpha standardized = createAggregateAlpha(a);
            standardized.setParent(a);
            gatherStandardAggInfo(standardized);
            // Whether empty groups may occur is read before empty groups are marked unneeded; the
            // captured value decides whether the join back must be outer.
            boolean possibleEmptyGroups = helper.mayHaveEmptyGroups();
            helper.setEmptyGroupsUnneeded(true);

            Exp standardizedResult = (Alpha) helper.finalizeResult(group.func.getFunc().rewriteGroupedCalc(helper));
            TupleVariable standardizedVar = new TupleVariable(standardizedResult.getUniqueName(), standardizedResult, standardizedResult.getSource());
            // For boolean tables the third argument turns off every outer join in the condition.
            Exp cond = createJoinCond(standardizedVar, possibleEmptyGroups, group.usesBooleanTable);

            if (group.usesBooleanTable) {
                // With a boolean table, the first mapped aggregate is replaced by a quantifier
                // over grouped rows that satisfy the join condition.
                return createBooleanTableLookup(a, cond, standardizedVar, Utils.first(mappedAggregates.keySet()));
            } else {
                // The grouped result becomes an extra variable of the rewritten alpha, and each
                // aggregate in the qualifier and targets becomes a field selection on it.
                List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
                vars.add(standardizedVar);
                Exp qualifier = updateVars(a.getQualifier(), standardizedVar, vars);
                Exp targets = updateVars(a.getTargets(), standardizedVar, vars);

                // An outer join together with a non-trivial qualifier goes through the two-stage
                // form; otherwise the qualifier and join condition are conjoined in one alpha.
                if (usesOuterJoin && !(a.getQualifier().isTrue())) {
                    return createTwoStageResult(targets, vars, qualifier, cond, standardizedVar, a);
                } else {
                    return new Alpha(targets, vars, ExpUtils.createAnd(qualifier, cond), a);
                }
            }
        }
    }

    /**
     * Builds the standard-form alpha that computes the aggregates per group. Each open variable
     * gets a copy ranging over the same range. The projection lists the sorted grouping fields,
     * then payload fields when supported, then the inner linkback for lookup tables, then every
     * aggregate, all rewritten onto the copies.
     */
    private Alpha createAggregateAlpha(Alpha a) {
        // build variables lists for standard processing
        List<TupleVariable> oldVars = new ArrayList<TupleVariable>();
        List<TupleVariable> newVars = new ArrayList<TupleVariable>();
        List<Exp> newVarRefs = new ArrayList<Exp>();
        for (String name : group.openVars) {
            TupleVariable o = ExpUtils.findVar(a, name);
            TupleVariable n = new TupleVariable(getAggVarName(name), new VarRangeRef(o), o.getSource());
            oldVars.add(o);
            newVars.add(n);
            newVarRefs.add(new TupleVarRef(n));
        }

        // construct aggregate alpha
        int i = 0;  // field index
        Projection p = new Projection(Constant.t,
                Projection.ProjectionKind.SIMPLE,
                a.getSource());
        // i counts projection columns, so after the loops it is the column index of the first
        // aggregate.
        List<FieldSelect> all = new ArrayList<FieldSelect>(Utils.sort(group.fields));
        if (group.supportsPayload) {
            Utils.addAllNew(all, Utils.sort(group.payloadFields));
        }
        for (FieldSelect field : all) {
            // Each field is re-bound to the copy of its variable, found at the same index in the
            // oldVars list as in newVars.
            int index = oldVars.indexOf(field.getSet());
            FieldSelect fs = FieldSelect.createAndBind(new TupleVarRef(newVars.get(index)),
                    field.getFieldName(),
                    field.getSource());
            p.add(fs, field.getFieldName());
            i++;
        }
        if (group.usesLookupTable) {
            p.add(ExpUtils.replaceVariables(group.innerLinkback, oldVars, newVarRefs));
            i++;
        }
        for (Apply agg : aggregates) {
            p.add(ExpUtils.replaceVariables(agg, oldVars, newVarRefs));
        }

        // map old aggregates to projection fields, and do some finalization
        AbstractSet s = p.getSetFromType();
        // Example: two grouping fields plus a lookup linkback leave i at 3, so three aggregates
        // map to columns 3, 4 and 5 of the projection type.
        mappedAggregates = new HashMap<Exp, String>();
        for (int j = 0; j < aggregates.size(); j++) {
            Apply agg = aggregates.get(j);
            mappedAggregates.put(agg, s.get(i).getName());
            // Each range is told which variables were replaced, so its later updateVars calls
            // substitute the copies.
            aggRanges.get(j).varsUpdated(oldVars, newVars, newVarRefs);
            i++;
        }

        return new Alpha(p, newVars, Constant.t, a.getSource());
    }

    /**
     * Example: variable x with a first aggregate of node id 42 yields "x.agg000042"; the id is
     * zero-padded to six digits.
     */
    private String getAggVarName(String name) {
        return String.format("%s.agg%06d", name, aggregates.get(0).getNodeId());
    }

    /**
     * Builds the conjunction of equality joins between each grouping or payload field on its
     * original variable and the same-named field of the grouped variable, then adds the lookup
     * linkback join. Records in usesOuterJoin whether any join is outer.
     */
    private Exp createJoinCond(final TupleVariable groupVar, boolean useOuterJoin, boolean noOuterJoin) {
        Exp cond = Constant.t;
        usesOuterJoin = false;
        List<FieldSelect> all = new ArrayList<FieldSelect>(Utils.sort(group.fields));
        if (group.supportsPayload) {
            all.addAll(Utils.sort(group.payloadFields));
        }
        for (FieldSelect fs : all) {
            // Outer unless noOuterJoin is set. It is outer when empty groups may occur or the
            // field's variable has no grouping field: payload y.B with no grouping field on y is
            // outer, grouping field x.A is not.
            boolean needsOuter = !noOuterJoin
                    && (useOuterJoin || !containsSameSet(group.fields, fs));
            FieldSelect fs1 = FieldSelect.createAndBind(fs.getSet(),
                    fs.getFieldName(),
                    fs.getSource());
            FieldSelect fs2 = FieldSelect.createAndBind(new TupleVarRef(groupVar),
                    fs.getFieldName(),
                    fs.getSource());
            Exp eq = ExpUtils.createJoin(fs1, fs2, needsOuter, true);
            cond = ExpUtils.createAnd(eq, cond);
            usesOuterJoin |= needsOuter;
        }
        if (group.usesLookupTable
                && (group.outerLinkback != null)) {
            // The key field name comes from the helper's key fields, set in gatherStandardAggInfo
            // from the column that holds innerLinkback.
            String innerLinkbackName = helper.getFirstKeyFieldName();
            Exp innerLink = FieldSelect.createAndBind(new TupleVarRef(groupVar),
                    innerLinkbackName,
                    group.innerLinkback.getSource());
            Exp eq = ExpUtils.createJoin(group.outerLinkback, innerLink,
                    !noOuterJoin, true);
            cond = ExpUtils.createAnd(eq, cond);
            // Plain assignment: after a linkback join, usesOuterJoin equals !noOuterJoin whatever
            // the field joins gave.
            usesOuterJoin = !noOuterJoin;
        }
        return cond;
    }

    /**
     * True when some item selects from the same set expression as test, whatever the field name.
     */
    private boolean containsSameSet(Set<FieldSelect> items, FieldSelect test) {
        for (FieldSelect item : items) {
            if (test.getSet().equals(item.getSet())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each mapped aggregate in e with a field selection on the grouped variable. A stack
     * tracks, for each enclosing projection, whether a replacement happened directly inside it, so
     * that projection's variable can be recomputed against vars.
     */
    private Exp updateVars(Exp e, final TupleVariable groupVar, final List<TupleVariable> vars) {
        ExpListener updateAgg = new ExpListener() {
            Stack<Boolean> updated = new Stack<Boolean>();

            @Override
            protected Exp visit(Exp e) {
                // Lookup is by expression equality with the original aggregates recorded in
                // mappedAggregates.
                String aggName = mappedAggregates.get(e);
                if (aggName != null) {
                    // Only the innermost open projection is flagged; a replacement outside any
                    // projection flags nothing.
                    if (!updated.isEmpty()) {
                        updated.set(updated.size() - 1, true);
                    }
                    return FieldSelect.createAndBind(new TupleVarRef(groupVar),
                            aggName,
                            e.getSource());
                } else {
                    return super.visit(e);
                }
            }

            @Override
            protected Exp visit(Projection p, Stage stage) {
                if (stage == Stage.before) {
                    updated.push(false);
                } else if (stage == Stage.after) {
                    boolean didUpdate = updated.pop();
                    if (didUpdate) {
                        return RewriteUtils.setProjectionVar(FormulaClassifier.classifier,
                                p,
                                new VarLocator.FromList(vars));
                    }
                }
                return super.visit(p, stage);
            }
        };
        e = ExpVisitor.visit(e, updateAgg);
        return e;
    }

    /**
     * Splits the qualifier. Factors that do not use the grouped variable and use only variables of
     * the join condition and targets go into an inner alpha with the join condition. The remaining
     * factors filter an outer alpha over that inner result, which keeps them out of the outer-join
     * alpha.
     */
    private Exp createTwoStageResult(Exp targets, List<TupleVariable> vars, Exp qualifier,
            Exp cond, TupleVariable aggVar, Alpha a) {
        // split qualifier into an inner cond, for factors that don't involve aggVar and use only
        // vars of cond and targets, and an outer cond for the rest.
        FormulaInfo cinfo = FormulaClassifier.classifier.classify(cond);
        FormulaInfo tinfo = FormulaClassifier.classifier.classify(targets);
        Set<String> innerVars = new HashSet<String>(cinfo.vars);
        innerVars.addAll(tinfo.vars);
        Exp innerCond = cond;
        Exp outerCond = Constant.t;
        for (Exp factor : qualifier.getFactorList()) {
            FormulaInfo info = FormulaClassifier.classifier.classify(factor);
            if (!info.vars.contains(aggVar)
                    && innerVars.containsAll(info.vars)) {
                innerCond = ExpUtils.createAnd(innerCond, factor);
            } else {
                outerCond = ExpUtils.createAnd(outerCond, factor);
            }
        }

        // if there's no outerCond, no need to split up.
        if (outerCond.isTrue()) {
            // Every factor fit inside, so the single alpha from the plain path is returned.
            return new Alpha(targets, vars, ExpUtils.createAnd(qualifier, cond), a);
        }

        // split vars into inner vars used by the inner cond, and others for outer
        List<TupleVariable> ivars = new ArrayList<TupleVariable>();
        List<TupleVariable> ovars = new ArrayList<TupleVariable>();
        FormulaInfo iinfo = FormulaClassifier.classifier.classify(innerCond);
        // A variable stays inner when the targets or join condition use it, or the combined inner
        // condition does; all others move to the outer alpha.
        for (TupleVariable v : vars) {
            if (innerVars.contains(v)
                    || iinfo.vars.contains(v)) {
                ivars.add(v);
            } else {
                ovars.add(v);
            }
        }

        // construct projection for inner alpha from the targets
        // and the qualifier fields of vars used by cond
        ProjectionBuilder builder = new ProjectionBuilder(vars);
        builder.setup(Constant.t, Projection.ProjectionKind.SIMPLE, a.getSource());
        builder.setNoDups(true);
        builder.addAll(targets, true);
        FormulaInfo qinfo = FormulaClassifier.classifier.classify(qualifier);
        for (FieldSelect f : Utils.sort(qinfo.fields)) {
            if (cinfo.vars.contains(f.getSet())) {
                builder.add(f);
            }
        }

        Alpha joined = new Alpha(builder.getProjection(), ivars, innerCond, a);
        TupleVariable v = new TupleVariable(joined.getUniqueName(), joined, a.getSource());
        // The outer projection rebuilds the original alpha's type from the inner variable's
        // fields.
        Exp p = ExpUtils.createProjectionFromType(a.getType(),
                new TupleVarRef(v),
                Projection.ProjectionKind.SIMPLE,
                null,
                a.getSource());
        Exp q = builder.rebase(outerCond, new TupleVarRef(v));
        ovars.add(v);
        return new Alpha(p, ovars, q, a.getSource());
    }

    /**
     * Ranges a quantifier over the grouped variable restricted by the join condition, puts it in
     * place of the aggregate in the qualifier and targets, and passes the result through
     * MergeAlphas.
     */
    private Exp createBooleanTableLookup(Alpha a, Exp cond, TupleVariable aggVar, Exp agg) {
        // create alpha that is to become range of quantifier
        Alpha range = new Alpha(new TupleVarRef(aggVar), aggVar, cond, a.getSource());
        TupleVariable rangeVar = new TupleVariable(range.getUniqueName(), range, range.getSource());
        Exp value = new Quantifier(true, rangeVar, agg.getSource());

        // replace all instances of agg in qualifier and targets with the quantifier
        Exp qualifier = ExpUtils.replace(a.getQualifier(), agg, value);
        Exp targets = ExpUtils.replace(a.getTargets(), agg, value);

        MergeAlphas ma = new MergeAlphas();
        return ma.rewrite(new Alpha(targets, a.getVariables(), qualifier, a));
    }

    /**
     * Wraps one aggregate range alpha and analyses it lazily: the first getter that finds its
     * field null runs scan, which fills every analysed field at once. varsUpdated records a
     * variable substitution that updateVars applies later.
     */
    private static class RangeHelper {
        private Alpha original;
        private Alpha normalized;
        private Set<String> openVars;
        private Set<String> rangeVars;
        private Set<String> filterVars;
        private Set<String> targetVars;
        private Set<String> terminalVars;
        private Set<String> uidTargetVars;
        private Exp linkCond;
        private List<Exp> filterConds;
        private Set<FieldSelect> targetFields;
        private List<TupleVariable> replacedVars;
        private List<Exp> replacementVarRefs;

        public RangeHelper(Apply agg) {
            this((Alpha) AggUtils.extractAggregateRange(agg, true));
        }

        public RangeHelper(Alpha original) {
            this.original = original;
        }

        public Alpha getOriginal() {
            return original;
        }

        public Alpha getNormalized() {
            // scan sets normalized to original, so this returns the same alpha before and after
            // scanning.
            return normalized != null ? normalized : original;
        }

        public Set<String> getRangeVars() {
            if (rangeVars == null) {
                scan();
            }
            return rangeVars;
        }

        public Set<String> getFilterVars() {
            if (filterVars == null) {
                scan();
            }
            return filterVars;
        }

        public Set<String> getTargetVars() {
            if (targetVars == null) {
                scan();
            }
            return targetVars;
        }

        public Exp getLinkCond() {
            if (linkCond == null) {
                scan();
            }
            return linkCond;
        }

        public List<Exp> getFilterConds() {
            if (filterConds == null) {
                scan();
            }
            return filterConds;
        }

        public Set<FieldSelect> getTargetFields() {
            if (targetFields == null) {
                scan();
            }
            return targetFields;
        }

        public Set<String> getTerminalVars() {
            if (terminalVars == null) {
                scan();
            }
            return terminalVars;
        }

        public Set<String> getUidTargetVars() {
            if (uidTargetVars == null) {
                scan();
            }
            return uidTargetVars;
        }

        public void varsUpdated(List<TupleVariable> oldVars,
                List<TupleVariable> newVars,
                List<Exp> newVarRefs) {
            this.replacedVars = oldVars;
            this.replacementVarRefs = newVarRefs;
        }

        @SuppressWarnings("unchecked")
        public <T extends Exp> T updateVars(T e) {
            if (replacedVars != null) {
                return (T) ExpUtils.replaceVariables(e, replacedVars, replacementVarRefs);
            } else {
                return e;
            }
        }

        /**
         * Finds the range variables linking the open variables to the target variables through the
         * qualifier's join graph. Factors that equi-join or outer-join a non-terminal range
         * variable, or read a field that is not covered, form linkCond. The other factors are
         * filters, and filterVars keeps their variables minus the range variables.
         */
        private void scan() {
            // analyze expression details
            normalized = original;
            FormulaInfo rinfo = FormulaClassifier.classifier.classify(normalized);
            FormulaInfo tinfo = FormulaClassifier.classifier.classify(normalized.getTargets());
            targetFields = tinfo.fields;
            uidTargetVars = new HashSet<String>();
            for (FieldSelect fs : targetFields) {
                if (fs.getBinding().isUID()) {
                    uidTargetVars.add(RewriteUtils.varFromExp(fs.getSet()));
                }
            }
            openVars = rinfo.openVars;
            targetVars = tinfo.openVars;
            JoinGraph jg = new JoinGraph(normalized.getQualifier());
            rangeVars = jg.findLinks(openVars, targetVars);
            Set<String> nonTerminals = new HashSet<String>(rangeVars);
            // Non-terminal range variables are the linking ones that are not terminal links
            // between open and target variables; only joins on these are kept as link conditions.
            nonTerminals.removeAll(jg.findTerminalLinks(openVars, targetVars));
            // terminalVars is computed without target variables; RangeSelector.rewrite uses it to
            // choose the targets of a filter quantifier.
            terminalVars = jg.findTerminalLinks(openVars, null);

            linkCond = Constant.t;
            filterVars = new HashSet<String>();
            filterConds = new ArrayList<Exp>();
            for (Exp factor : normalized.getQualifier().getFactorList()) {
                FormulaInfo i = FormulaClassifier.classifier.classify(factor);
                if ((Utils.containsAny(i.openVars, nonTerminals)
                        && ((i.type == FormulaInfo.FormulaType.EQUIJOIN)
                        || (i.type == FormulaInfo.FormulaType.OUTERJOIN)))
                        || !covered(i.fields)) {
                    linkCond = ExpUtils.createAnd(linkCond, factor);
                } else {
                    filterVars.addAll(i.openVars);
                    filterConds.add(factor);
                }
            }
            filterVars.removeAll(rangeVars);
        }

        /**
         * True when every field is covered, and so for an empty set as well.
         */
        private boolean covered(Set<FieldSelect> fields) {
            for (FieldSelect fs : fields) {
                if (!covered(fs)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A field is covered when its variable is open, or is neither a target nor a range
         * variable, or the field itself is a target, or it is single-valued on a variable whose
         * UID is a target.
         */
        private boolean covered(FieldSelect fs) {
            String var = RewriteUtils.varFromExp(fs.getSet());
            if (openVars.contains(var)) {
                return true;
            } else if (!targetVars.contains(var)
                    && !rangeVars.contains(var)) {
                return true;
            } else if (targetFields.contains(fs)) {
                return true;
            } else if (fs.getBinding().isSingleValued()
                    && uidTargetVars.contains(RewriteUtils.varFromExp(fs.getSet()))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decides whether each further aggregate range can share the base (first) range. prepare then
     * builds the common range, and rewrite turns each aggregate into one over that range with its
     * own filter.
     */
    private static class RangeSelector {
        private Apply baseAgg = null;
        private RangeHelper base = null;
        /**
         * Variables of the base range; findEquivVars matches other ranges' variables against
         * these.
         */
        private ArrayList<TupleVariable> vars;
        /**
         * Maps a variable name of a later range to the base variable whose range is equivalent;
         * names missing here normalize to themselves.
         */
        private HashMap<String, String> equivVars;
        private List<Exp> commonFilters;
        /**
         * Maps a filter of a later range to the equivalent common filter, so isCommonFilter
         * recognises it.
         */
        private HashMap<Exp, Exp> equivFilters;
        private HashMap<String, Exp> childJoins;
        private HashSet<String> targetVars;
        private Alpha commonRange = null;
        /**
         * True after clear. test sets it false once a differing filterable range is accepted, and
         * prepare recomputes it from the filters.
         */
        private boolean useUnmodified;
        private ForwardNameMapper rangeMapper;

        /**
         * Must run before each new series of test calls; it forgets the base and all variable and
         * filter matches.
         */
        public void clear() {
            baseAgg = null;
            base = null;
            vars = new ArrayList<TupleVariable>();
            equivVars = new HashMap<String, String>();
            commonFilters = new ArrayList<Exp>();
            equivFilters = new HashMap<Exp, Exp>();
            childJoins = new HashMap<String, Exp>();
            commonRange = null;
            useUnmodified = true;
        }

        /**
         * The first range becomes the base. Without CAN_FILTER a later range must be equivalent to
         * the base. With it, counts of range and target variables must match and, after mapping
         * names to base equivalents, so must the sets; link conditions must be equivalent and
         * target fields compatible both ways.
         */
        public boolean test(Apply agg, RangeHelper range) {
            if (base == null) {
                baseAgg = agg;
                base = range;
                vars.addAll(range.getOriginal().getVariables());
                return true;
            } else if (!baseAgg.isFuncWith(FuncDef.CAN_FILTER)) {
                return ExpUtils.isEquivalent(base.getOriginal(), range.getOriginal());
            } else {
                if (range.getRangeVars().size() != base.getRangeVars().size()) {
                    return false;
                } else if (range.getTargetVars().size() != base.getTargetVars().size()) {
                    return false;
                }
                // Must precede the normalize calls below, which read the mapping it fills.
                findEquivVars(range);
                if (!base.getRangeVars().equals(normalize(range.getRangeVars()))) {
                    return false;
                } else if (!base.getTargetVars().equals(normalize(range.getTargetVars()))) {
                    return false;
                } else if (!ExpUtils.isEquivalent(base.getLinkCond(), range.getLinkCond())) {
                    return false;
                } else if (targetsAreCompatible(base, range) && targetsAreCompatible(range, base)) {
                    // An accepted filterable range may differ in its filters, so prepare must
                    // compare them.
                    useUnmodified = false;
                    return true;
                } else {
                    return false;
                }
            }
        }

        private void findEquivVars(RangeHelper range) {
            List<TupleVariable> rangeVars = range.getOriginal().getVariables();
            for (int i = 0; i < rangeVars.size(); i++) {
                for (int j = 0; j < vars.size(); j++) {
                    // The search starts at position i and wraps, so a variable at the same
                    // position is preferred. Example with three base variables and i = 1: tries 1,
                    // 2, 0. The first equivalent range wins.
                    if (ExpUtils.isEquivalent(rangeVars.get(i).getRange(true), vars.get((i + j) % vars.size()).getRange(true))) {
                        equivVars.put(rangeVars.get(i).getName(), vars.get((i + j) % vars.size()).getName());
                        break;
                    }
                }
            }
        }

        private String normalize(String var) {
            String equiv = equivVars.get(var);
            return equiv != null ? equiv : var;
        }

        private Set<String> normalize(Set<String> vars) {
            Set<String> result = new HashSet<String>();
            for (String v : vars) {
                result.add(normalize(v));
            }
            return result;
        }

        /**
         * Re-binds the field to the equivalent base variable, found by name in vars, when its
         * variable was mapped.
         */
        private FieldSelect normalize(FieldSelect fs) {
            String var = RewriteUtils.varFromExp(fs.getSet());
            String norm = normalize(var);

            if (!var.equals(norm)) {
                TupleVariable v = ExpUtils.findVar(vars, norm);
                return FieldSelect.createAndBind(new TupleVarRef(v),
                        fs.getFieldName(),
                        fs.getSource());
            } else {
                return fs;
            }
        }

        /**
         * Matches by field name and normalized variable name, since the two ranges bind different
         * but equivalent variables.
         */
        private boolean normalizedContains(Set<FieldSelect> container, FieldSelect item) {
            String ivar = normalize(RewriteUtils.varFromExp(item.getSet()));
            for (FieldSelect test : container) {
                if (test.getFieldName().equals(item.getFieldName())) {
                    String tvar = normalize(RewriteUtils.varFromExp(test.getSet()));
                    if (ivar.equals(tvar)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Every target field of r1 must appear in r2 after normalization, or be single-valued on a
         * variable whose UID r2 targets. An empty target set on either side is compatible.
         */
        private boolean targetsAreCompatible(RangeHelper r1, RangeHelper r2) {
            if (r1.getTargetFields().size() == 0
                    || r2.getTargetFields().size() == 0) {
                return true;
            } else {
                Set<String> r2UIDVars = normalize(r2.getUidTargetVars());
                for (FieldSelect fs : r1.getTargetFields()) {
                    String var = normalize(RewriteUtils.varFromExp(fs.getSet()));
                    if ((fs.getBinding().isSingleValued()
                            && r2UIDVars.contains(var))
                            || normalizedContains(r2.getTargetFields(), fs)) {
                    } else {
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * One range, or ranges that all stayed unmodified, share the first original range.
         * Otherwise common filters start as the base's filters; each other range drops those it
         * lacks an equivalent for. Child-join filters are always dropped and kept in childJoins,
         * and any drop or count mismatch builds a new range.
         */
        public void prepare(List<RangeHelper> ranges) {
            if ((ranges.size() == 1)
                    || useUnmodified) {
                commonRange = ranges.get(0).getOriginal();
            } else {
                useUnmodified = true;
                commonFilters.addAll(base.getFilterConds());
                for (RangeHelper r : ranges) {
                    if (base != r) {
                        // Iterates backwards so remove(i) does not shift entries not yet visited.
                        for (int i = commonFilters.size() - 1; i >= 0; i--) {
                            boolean found = false;
                            Exp cf = commonFilters.get(i);
                            for (Exp f : r.getFilterConds()) {
                                if (ExpUtils.isEquivalent(f, cf)) {
                                    found = true;
                                    equivFilters.put(f, cf);
                                }
                            }
                            if (cf.isChildJoinLike()) {
                                childJoins.put(cf.getChildVarForChildJoin().getName(), cf);
                                found = false;
                            }
                            if (!found) {
                                commonFilters.remove(i);
                                useUnmodified = false;
                            }
                        }
                        if (commonFilters.size() != r.getFilterConds().size()) {
                            useUnmodified = false;
                        }
                    }
                }
                if (useUnmodified) {
                    commonRange = ranges.get(0).getOriginal();
                    // The merged range is the first range itself, so field names map onto it
                    // unchanged.
                    rangeMapper = new IdentityNameMapper(ranges.get(0).getOriginal());
                } else {
                    commonRange = buildNewRange(ranges);
                }
            }
        }

        /**
         * Builds the common range from the base link condition plus common filters. It keeps only
         * the base variables that this condition and the range and target variables need, and
         * re-adds child joins for those. Then it regroups and extends the projection with other
         * ranges' target fields and the fields their own filters read, so those filters can be
         * evaluated on common-range rows.
         */
        private Alpha buildNewRange(List<RangeHelper> ranges) {
            // build new condition
            Exp cond = ExpUtils.prependFactors(Constant.t, commonFilters);
            cond = ExpUtils.prependFactors(cond, base.getLinkCond());

            // find needed vars
            FormulaInfo condInfo = FormulaClassifier.classifier.classify(cond);
            Set<String> varNames = new HashSet<String>(base.getRangeVars());
            varNames.addAll(base.getTargetVars());
            varNames.addAll(condInfo.openVars);
            List<TupleVariable> vars = new ArrayList<TupleVariable>(base.getNormalized().getVariables());
            for (int i = vars.size() - 1; i >= 0; i--) {
                if (!varNames.contains(vars.get(i))) {
                    vars.remove(i);
                }
            }
            for (String name : varNames) {
                if (childJoins.containsKey(name)) {
                    cond = ExpUtils.createAnd(childJoins.get(name), cond);
                }
            }

            // create base range
            Alpha range = new Alpha(base.getNormalized().getTargets(), vars, cond, base.getOriginal());
            // The assembled alpha is passed through TranslateToAlgebra.regroup before its
            // projection is extended.
            range = (Alpha) TranslateToAlgebra.regroup(range, false);

            // build projection
            boolean updated = false;
            ProjectionBuilder builder = new ProjectionBuilder();
            builder.setup(range);
            for (RangeHelper r : ranges) {
                if (r != base) {
                    for (FieldSelect fs : Utils.sort(r.getTargetFields())) {
                        if (!hasField(builder, fs)) {
                            builder.add(normalize(fs));
                            updated = true;
                        }
                    }
                }
                // Filters of every range are scanned, the base's included; only those not in the
                // common set need their fields exposed.
                for (Exp filter : r.getFilterConds()) {
                    if (!isCommonFilter(filter)) {
                        FormulaInfo filterInfo = FormulaClassifier.classifier.classify(filter);
                        for (FieldSelect fs : Utils.sort(filterInfo.fields)) {
                            String var = RewriteUtils.varFromExp(fs.getSet());
                            // Fields of a range's filter-only variables are not exposed; rewrite
                            // reaches those through a quantifier.
                            if (!r.getFilterVars().contains(var)
                                    && !hasField(builder, fs)) {
                                builder.add(normalize(fs));
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The builder serves as the name mapper that rewrite uses to rebase each aggregate
            // expression onto the new columns.
            rangeMapper = builder;
            Projection targets = builder.getProjection();
            FormulaInfo tinfo = FormulaClassifier.classifier.classify(targets);
            targetVars = tinfo.openVars;

            // if projection updated, return new range
            if (updated) {
                range = new Alpha(targets, range.getVariables(), range.getQualifier(), range);
            }

            return range;
        }

        /**
         * A match also records an extra mapping from fs to the existing column, so the later
         * rebase resolves fields that were not added again.
         */
        private boolean hasField(ProjectionBuilder builder, FieldSelect fs) {
            String var = normalize(RewriteUtils.varFromExp(fs.getSet()));
            for (int i = 0; i < builder.getCount(); i++) {
                Exp testExp = builder.get(i);
                if (testExp.getCode() == Exp.Codes.FIELDSELECT) {
                    FieldSelect testfs = (FieldSelect) testExp;
                    if (var.equals(RewriteUtils.varFromExp(testfs.getSet()))
                            && fs.getFieldName().equals(testfs.getFieldName())) {
                        builder.addExtraMapping(fs, i);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The common range with the base range's variable substitution applied, which does nothing
         * until varsUpdated was called.
         */
        public Alpha getRange() {
            return base.updateVars(commonRange);
        }

        /**
         * Builds the aggregate's own filter in three steps: non-common, non-child-join filters;
         * child joins whose child variable occurs there and is not a target of the common range;
         * then common filters that touch those child variables. A true filter leaves the aggregate
         * untouched; otherwise filter-only variables move into a quantifier.
         */
        public Apply rewrite(Apply agg, RangeHelper range) {
            if (useUnmodified) {
                return agg;
            } else {
                Exp cond = Constant.t;
                for (Exp filter : range.getFilterConds()) {
                    if (!filter.isChildJoinLike()
                            && !isCommonFilter(filter)) {
                        cond = ExpUtils.createAnd(cond, filter);
                    }
                }
                FormulaInfo info = FormulaClassifier.classifier.classify(cond);
                Set<String> childVarsUsed = new HashSet<String>();
                for (Exp filter : range.getFilterConds()) {
                    if (filter.isChildJoinLike()) {
                        String childVar = filter.getChildVarForChildJoin().getName();
                        String normChildVar = normalize(childVar);
                        if (info.openVars.contains(childVar)
                                && !targetVars.contains(normChildVar)) {
                            cond = ExpUtils.createAnd(cond, filter);
                            childVarsUsed.add(childVar);
                        }
                    }
                }
                for (Exp filter : range.getFilterConds()) {
                    if (isCommonFilter(filter)) {
                        FormulaInfo finfo = FormulaClassifier.classifier.classify(filter);
                        if (Utils.containsAny(finfo.openVars, childVarsUsed)) {
                            cond = ExpUtils.createAnd(cond, filter);
                        }
                    }
                }
                if (!cond.isTrue()) {
                    Alpha origRange = (Alpha) AggUtils.extractAggregateRange(agg, true);
                    FormulaInfo cinfo = FormulaClassifier.classifier.classify(cond);
                    Set<String> usedFilterVars = new HashSet<String>(range.getFilterVars());
                    usedFilterVars.retainAll(cinfo.openVars);
                    // Example: filter variables {z} and a filter over x and z give usedFilterVars
                    // {z}; the filter then becomes a quantifier over an alpha ranging over z.
                    if (usedFilterVars.size() > 0) {
                        List<String> filterVarNames = Utils.sort(usedFilterVars);
                        List<TupleVariable> filterVars = new ArrayList<TupleVariable>();
                        for (int i = 0; i < filterVarNames.size(); i++) {
                            filterVars.add(ExpUtils.findVar(origRange, filterVarNames.get(i)));
                        }
                        Set<String> terminalFilterVars = new HashSet<String>(range.getTerminalVars());
                        terminalFilterVars.retainAll(usedFilterVars);
                        Alpha filterRange = new Alpha(buildTargetsFor(terminalFilterVars, filterVars, cond.getSource()),
                                filterVars, cond, cond);
                        TupleVariable filterVar = new TupleVariable(filterRange.getUniqueName(), filterRange, filterRange.getSource());
                        cond = new Quantifier(true, filterVar, filterRange.getSource());
                    }

                    // The range is replaced by the common range before the function applies the
                    // filter, and the rebase then maps field references onto the common range's
                    // columns.
                    agg = AggUtils.replaceRange(agg, getRange());
                    agg = agg.getFunc().rewriteWithFilter(agg, cond);
                    if (rangeMapper != null) {
                        Exp aggExp = AggUtils.extractAggregateExp(agg);
                        aggExp = rangeMapper.rebase(aggExp,
                                AggUtils.extractAggregateRangeVarRef(agg),
                                new VarLocator.FromExps(origRange, range.getOriginal()));
                        agg = AggUtils.replaceExp(agg, aggExp);
                    }
                    return agg;
                } else {
                    return agg;
                }
            }
        }

        /**
         * A filter is common when it is itself in the list or was recorded as equivalent to one
         * that is.
         */
        private boolean isCommonFilter(Exp filter) {
            Exp norm = equivFilters.get(filter);
            return commonFilters.contains(filter)
                    || commonFilters.contains(norm);
        }

        /**
         * A single target variable becomes a plain reference. Otherwise a projection collects
         * every field of each named variable found in vars, skipping names that are absent; an
         * empty set gives a projection with nothing added.
         */
        private Exp buildTargetsFor(Set<String> targetVars, List<TupleVariable> vars, SourceLocation source) {
            if (targetVars.size() == 1) {
                return new TupleVarRef(ExpUtils.findVar(vars, Utils.first(targetVars)));
            } else {
                ProjectionBuilder builder = new ProjectionBuilder(vars);
                builder.setup(Constant.t, Projection.ProjectionKind.SIMPLE, source);
                for (String name : targetVars) {
                    TupleVariable v = ExpUtils.findVar(vars, name);
                    if (v != null) {
                        builder.addAll(v.getRange(), false);
                    }
                }
                return builder.getProjection();
            }
        }
    }
}
