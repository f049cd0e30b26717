/*
 * Gathers metadata about an Alpha whose targets form a Projection, for rewriting calls to
 * functions that take a grouped set, and builds the expressions that rewrite needs. Callers first
 * sort the container's target positions into group, extra group, key, payload and calc fields, and
 * set the function range and groups range name. The effective function range, the intermediate
 * target list and the grouped definition are then built lazily and cached. rangeMapper and
 * aggExpMapper carry field names from one build step to the next, and vars collects every tuple
 * variable the final Alpha needs. finalizeResult wraps the result and can restore the container's
 * original field order.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.PairSet;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.ForwardNameMapper;
import org.lanvira.kel.tools.IdentityNameMapper;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.types.BaseType;

/**
 * Helper class containing metadata and code for dealing with functions which take a grouped set as an argument. 
 */
public class GroupedSetHelper {

    /**
     * The Alpha being rewritten; every index passed to the add methods is a position in its target
     * projection.
     */
    private Alpha container;
    private Projection containerTargets;
    
    /**
     * Sorted so that loops over group fields follow target position; groupFields and
     * groupFieldNames use the same index as key and are filled together by addGroupField.
     */
    private SortedSet<Integer> groupFieldIndexes = new TreeSet<Integer>();
    private Map<Integer, FieldSelect> groupFields = new HashMap<Integer, FieldSelect>();
    private Map<Integer, String> groupFieldNames = new HashMap<Integer, String>();

    /**
     * Extra group fields are also registered as plain group fields, so clearing them here leaves
     * them in groupFieldIndexes.
     */
    private SortedSet<Integer> extraGroupFieldIndexes = new TreeSet<Integer>();
    private Set<FieldSelect> extraGroupFields = new HashSet<FieldSelect>();
    
    private SortedSet<Integer> keyFieldIndexes = new TreeSet<Integer>();
    
    private SortedSet<Integer> payloadFieldIndexes = new TreeSet<Integer>();

    /**
     * calcExps holds either the container's Apply or the override passed to addCalcField;
     * calcOverrides, set later, take precedence in getCalcExp; calcSourceNames is filled only
     * while building the definition.
     */
    private SortedSet<Integer> calcFieldIndexes = new TreeSet<Integer>();
    private Map<Integer, Apply> calcExps = new HashMap<Integer, Apply>();
    private Map<Integer, String> calcSourceNames = new HashMap<Integer, String>();
    private Map<Integer, String> calcFieldNames = new HashMap<Integer, String>();
    private Map<Integer, Apply> calcOverrides = new HashMap<Integer, Apply>();
    
    /**
     * Rebased aggregate value expressions by calc index; addCalcFieldToDefinition reads them to
     * find each value's column name through aggExpMapper.
     */
    private Map<Integer, Exp> funcExps = new HashMap<Integer, Exp>();
    
    /**
     * Variables for the Alpha built by finalizeResult; addVar skips duplicates but addVars and
     * promoteVars append without checking.
     */
    private List<TupleVariable> vars = new ArrayList<TupleVariable>(); 
    
    private String groupsRangeName;
    private TupleVariable groupsRangeVar = null;
    
    private Projection def;
    private Projection booleanTable;
    
    /**
     * funcRangeRebuilt is true when the effective range is a combined Alpha rather than
     * funcRange's first variable range; funcRangePromoted ensures promoteFuncRange runs at most
     * once.
     */
    private Alpha funcRange;
    private TupleVariable effFuncRangeVar;
    private Exp effFuncRange;
    private boolean funcRangeRebuilt = false;
    private boolean funcRangePromoted = false;
    
    /**
     * Null until mayHaveEmptyGroups first computes it, then cached.
     */
    private Boolean emptyGroupsPossible = null;
    private boolean emptyGroupsUnneeded = false;
    
    private boolean includeExtraGroupFields = true;
    
    private boolean resetFieldToOriginalOrder = true;
    private boolean calcsFieldsBeforeGroupByFields = false;
    private boolean forceCastToExpectedType = true;
    
    /**
     * Keyed by expected (original) field name, with the result name as value, so
     * resetOriginalFieldOrder can look up by the container's names.
     */
    private Map<String, String> funcResultMap = new HashMap<String, String>();

    /**
     * rangeMapper is set while the effective range is built and aggExpMapper while the target list
     * is built; both map expressions to field names and must exist before the definition is
     * assembled.
     */
    private ForwardNameMapper rangeMapper = null;
    private ForwardNameMapper aggExpMapper = null;
    
    /**
     * The container's targets are cast to Projection, so a container with any other target kind
     * fails here with ClassCastException.
     */
    public GroupedSetHelper(Alpha container) {
        this.container = container;
        this.containerTargets = (Projection) container.getTargets();
    }

    public Alpha getContainer() {
        return container;
    }

    public String getGroupsRangeName() {
        return groupsRangeName;
    }

    public void setGroupsRangeName(String groupsRangeName) {
        this.groupsRangeName = groupsRangeName;
    }

    /**
     * Looks in vars first, then in the container; only a non-null result is cached, so a failed
     * lookup is retried on the next call.
     */
    public TupleVariable getGroupsRangeVar() {
        if (groupsRangeVar == null) {
            groupsRangeVar = ExpUtils.findVar(vars, groupsRangeName);
        }
        if (groupsRangeVar == null) {
            groupsRangeVar = ExpUtils.findVar(container, groupsRangeName);
        }
        return groupsRangeVar;
    }
    
    /**
     * When the effective range was rebuilt as a combined Alpha, the function range is promoted
     * once before the reference is returned; if called before the effective range is built,
     * funcRangeRebuilt is still false and no promotion happens.
     */
    public TupleVarRef getGroupsRange() {
        if (funcRangeRebuilt && !funcRangePromoted) {
            promoteFuncRange();
            funcRangePromoted = true;
        }
        return new TupleVarRef(getGroupsRangeVar());
    }

    public Alpha getFuncRange() {
        return funcRange;
    }
    
    public void setFuncRange(Alpha range) {
        this.funcRange = range;
    }

    /**
     * Both this and getEffFuncRangeVar trigger the same build, which also sets rangeMapper and
     * adds variables to vars.
     */
    public Exp getEffFuncRange() {
        if (effFuncRange == null) {
            buildEffFuncRange();
        }
        return effFuncRange;
    }

    public TupleVariable getEffFuncRangeVar() {
        if (effFuncRangeVar == null) {
            buildEffFuncRange();
        }
        return effFuncRangeVar;
    }

    /**
     * The definition is built once and cached, so fields registered afterwards do not change it.
     */
    public Projection getDef() {
        buildDef();
        return def;
    }
    
    public Projection getBooleanTable() {
        buildBooleanTable();
        return booleanTable;
    }
    
    public Exp getSource() {
        buildDef();
        return def.getBase();
    }
    
    public boolean isGroupField(int i) {
        return groupFieldIndexes.contains(i);
    }

    /**
     * Matches by equals against the stored FieldSelect values, scanning the map's values.
     */
    public boolean isGroupField(Exp f) {
        return groupFields.containsValue(f);
    }

    public boolean isExtraGroupField(int i) {
        return extraGroupFieldIndexes.contains(i);
    }

    public boolean isExtraGroupField(Exp f) {
        return extraGroupFields.contains(f);
    }

    public boolean isPayloadField(int i) {
        return payloadFieldIndexes.contains(i);
    }

    public boolean isKeyField(int i) {
        return keyFieldIndexes.contains(i);
    }

    public boolean isCalcField(int i) {
        return calcFieldIndexes.contains(i);
    }

    public Collection<Integer> getGroupFieldIndexes() {
        return groupFieldIndexes;
    }
    
    public Collection<FieldSelect> getGroupFields() {
        return groupFields.values();
    }
    
    public Collection<String> getGroupFieldNames() {
        return groupFieldNames.values();
    }
    
    public FieldSelect getGroupField(int i) {
        return groupFields.get(i);
    }
    
    public String getGroupFieldName(int i) {
        return groupFieldNames.get(i);
    }

    public Collection<Integer> getExtraGroupFieldIndexes() {
        return extraGroupFieldIndexes;
    }

    public Collection<FieldSelect> getExtraGroupFields() {
        return extraGroupFields;
    }

    public Collection<Integer> getPayloadFieldIndexes() {
        return payloadFieldIndexes;
    }

    /**
     * Casts the container target, so a payload position whose target is not a FieldSelect throws
     * ClassCastException.
     */
    public FieldSelect getPayloadField(int i) {
        return (FieldSelect)containerTargets.getTarget(i);
    }
    
    public String getPayloadFieldName(int i) {
        return containerTargets.getName(i);
    }

    public Collection<Integer> getKeyFieldIndexes() {
        return keyFieldIndexes;
    }

    public Exp getKeyField(int i) {
        return containerTargets.getTarget(i);
    }
    
    public String getKeyFieldName(int i) {
        return containerTargets.getName(i);
    }
    
    /**
     * Throws NoSuchElementException when no key field has been registered.
     */
    public String getFirstKeyFieldName() {
        return getKeyFieldName(keyFieldIndexes.first());
    }
    
    public Collection<Integer> getCalcFieldIndexes() {
        return calcFieldIndexes;
    }

    /**
     * An override set through setCalcOverride wins over the expression recorded by addCalcField.
     */
    public Apply getCalcExp(int i) {
        Apply calc = calcOverrides.get(i);
        return calc != null ? calc : calcExps.get(i);
    }

    public String getCalcFieldName(int i) {
        return calcFieldNames.get(i);
    }
    
    /**
     * Builds the definition first because names are recorded only then; returns null for a calc
     * field whose aggregate needs no value column.
     */
    public String getCalcSourceName(int i) {
        buildDef();
        return calcSourceNames.get(i);
    }

    public Apply getCalcOverride(int i) {
        return calcOverrides.get(i);
    }
    
    public void setCalcOverride(int i, Apply calc) {
        calcOverrides.put(i, calc);
    }
    
    /**
     * Throws NoSuchElementException when no calc field has been registered.
     */
    public int getFirstCalcFieldIndex() {
        return calcFieldIndexes.first();
    }

    public Apply getFirstCalcExp() {
        return calcExps.get(getFirstCalcFieldIndex());
    }

    public String getFirstCalcName() {
        return calcFieldNames.get(getFirstCalcFieldIndex());
    }

    public String getFirstCalcSourceName() {
        buildDef();
        return calcSourceNames.get(getFirstCalcFieldIndex());
    }
    
    public List<TupleVariable> getVars() {
        return vars;
    }
    
    public boolean isIncludeExtraGroupFields() {
        return includeExtraGroupFields;
    }
    
    public void setIncludeExtraGroupFields(boolean includeExtraGroupFields) {
        this.includeExtraGroupFields = includeExtraGroupFields;
    }
    
    public boolean isCalcsFieldsBeforeGroupByFields() {
        return calcsFieldsBeforeGroupByFields;
    }
    
    public void setCalcsFieldsBeforeGroupByFields(boolean calcsFieldsBeforeGroupByFields) {
        this.calcsFieldsBeforeGroupByFields = calcsFieldsBeforeGroupByFields;
    }
    
    public boolean isForceCastToExpectedType() {
        return forceCastToExpectedType;
    }
    
    public void setForceCastToExpectedType(boolean forceCastToExpectedType) {
        this.forceCastToExpectedType = forceCastToExpectedType;
    }
    
    public boolean isResetFieldToOriginalOrder() {
        return resetFieldToOriginalOrder;
    }

    public void setResetFieldToOriginalOrder(boolean resetFieldToOriginalOrder) {
        this.resetFieldToOriginalOrder = resetFieldToOriginalOrder;
    }

    /**
     * Stored as expected name to result name, the reverse of the argument order.
     */
    public void addResultFieldMapping(String resultName, String expectedName) {
        funcResultMap.put(expectedName, resultName);
    }
    
    public void setEmptyGroupsUnneeded(boolean emptyGroupsUnneeded) {
        this.emptyGroupsUnneeded = emptyGroupsUnneeded;
    }

    /**
     * Casts the target at position i to FieldSelect; registering the same index twice just
     * overwrites its entries.
     */
    public void addGroupField(int i) {
        groupFieldIndexes.add(i);
        groupFields.put(i, (FieldSelect)containerTargets.getTarget(i));
        groupFieldNames.put(i, containerTargets.getName(i));
    }

    /**
     * Registers the field as a group field too, so every extra group field is also reported by
     * isGroupField.
     */
    public void addExtraGroupField(int i) {
        addGroupField(i);
        extraGroupFieldIndexes.add(i);
        extraGroupFields.add((FieldSelect)containerTargets.getTarget(i));
    }

    public void clearExtraGroupFields() {
        extraGroupFieldIndexes.clear();
        extraGroupFields.clear();
    }

    public void addPayloadField(int i) {
        payloadFieldIndexes.add(i);
    }

    public void addKeyField(int i) {
        keyFieldIndexes.add(i);
    }
    
    /**
     * With a non-null override the container's target is not read, so it need not be an Apply;
     * otherwise it is cast to Apply.
     */
    public void addCalcField(int i, Apply override) {
        calcFieldIndexes.add(i);
        if (override == null) {
            calcExps.put(i, (Apply)containerTargets.getTarget(i));
        }
        else {
            calcExps.put(i, override);
        }
        calcFieldNames.put(i, containerTargets.getName(i));
    }

    public void addVar(TupleVariable v) {
        if (!vars.contains(v)) {
            vars.add(v);
        }
    }
    
    public void addVars(Collection<TupleVariable> list) {
        vars.addAll(list);
    }

    public BaseType getExpectedType() {
        return container.getType();
    }
    
    /**
     * With no group fields this is false; otherwise empty groups are judged possible unless the
     * function range's qualifier proves every group is matched by equalities. funcRange must be
     * set before the first call.
     */
    public boolean mayHaveEmptyGroups() {
        if (emptyGroupsUnneeded)
            return false;
        if (emptyGroupsPossible == null) {
            emptyGroupsPossible = (groupFieldIndexes.size() > 0 && !hasEqualities(
                    getUsedAndOpenVariables(container), 
                    funcRange.getUsedVariables(), 
                    funcRange.getQualifier()));
        }
        return emptyGroupsPossible;
    }
    
    /**
     * Adds the variables the classifier reports as open, by name, to the Alpha's used variables,
     * skipping any already present.
     */
    private List<TupleVariable> getUsedAndOpenVariables(Alpha a) {
        List<TupleVariable> result = a.getUsedVariables();
        FormulaInfo info = FormulaClassifier.classifier.classify(a);
        for (String name : info.openVars) {
            TupleVariable v = ExpUtils.findVar(a, name);
            if (!result.contains(v))
                result.add(v);
        }
        return result;
    }
    
    /**
     * Returns true only if every factor of cond is an exact equality between a field of an open
     * variable and a field of a distinct closed variable, the open field is a group field, the
     * open variable's range is a subset of the closed one's, and every group field is covered.
     * Example: with group field x, cond a.x = b.x, a open, b closed and range(a) within range(b)
     * gives true; any other kind of factor gives false at once.
     */
    private boolean hasEqualities(List<TupleVariable> openVars, List<TupleVariable> closedVars, Exp cond) {
        Set<FieldSelect> seenFields = new HashSet<FieldSelect>();
        PairSet<TupleVariable> testedVarPairs = new PairSet<TupleVariable>();
        for (Exp factor : cond.getFactorList()) {
            if (factor.isExactEquals()) {
                FieldSelect openfs = getField(factor.getLeft(), factor.getRight(), openVars);
                FieldSelect closedfs = getField(factor.getLeft(), factor.getRight(), closedVars);
                if (openfs != null && closedfs != null) {
                    String openVarName = getFieldVar(openfs);
                    String closedVarName = getFieldVar(closedfs);
                    TupleVariable openVar = ExpUtils.findVar(openVars, openVarName);
                    TupleVariable closedVar = ExpUtils.findVar(closedVars, closedVarName);
                    if (openVar != null && closedVar != null && openVar != closedVar) {
                        if (isGroupBy(openfs, seenFields)) {
                            // Each open/closed variable pair runs the subset test only once,
                            // however many equalities link them.
                            if (!testedVarPairs.in(openVar, closedVar)) {
                                if (!ExpUtils.isSubsetOf(openVar.getRange(true), closedVar.getRange(true)))
                                    return false;
                                testedVarPairs.add(openVar, closedVar);
                            }
                        }
                        else
                            return false;
                    }
                }
                else
                    return false;
            }
            else
                return false;
        }
        // Extra group fields count as covered without an equality; with an empty factor list the
        // result is true only when all group fields are extra.
        seenFields.addAll(extraGroupFields);
        return seenFields.containsAll(groupFields.values());
    }
    
    /**
     * Tries the left operand first, so when both sides match the list the left field is used.
     */
    private FieldSelect getField(Exp e1, Exp e2, List<TupleVariable> varList) {
        FieldSelect fs = getField(e1, varList);
        if (fs == null)
            fs = getField(e2, varList);
        return fs;
    }

    /**
     * Only a direct field selection on a variable from the list qualifies; nested or computed
     * operands give null.
     */
    private FieldSelect getField(Exp e, List<TupleVariable> varList) {
        if (e.getCode() == Exp.Codes.FIELDSELECT) { 
            FieldSelect fs = (FieldSelect)e;
            String varName = getFieldVar(fs);
            if (ExpUtils.findVar(varList, varName) != null)
                return fs;
        }
        return null;
    }
    
    /**
     * Returns null when the field is not selected directly from a tuple variable.
     */
    private String getFieldVar(FieldSelect fs) {
        if (fs.getSet().getCode() == Exp.Codes.TUPLEVARIABLE) {
            return ((TupleVarRef)fs.getSet()).getName();
        }
        return null;
    }
    
    private boolean isGroupBy(FieldSelect fs, Set<FieldSelect> seen) {
        if (isGroupField(fs)) {
            seen.add(fs);
            return true;
        }
        return false;
    }
    
    /**
     * Either builds a combined Alpha over the container's and the function range's variables,
     * mapped through a ProjectionBuilder, or reuses the function range's first variable with an
     * identity mapper. In both cases the resulting variable is added to vars.
     */
    private void buildEffFuncRange() {
        if (usesMultipleVars(getContainer())) {
            effFuncRange = createEffFuncRange(getContainer(), includeExtraGroupFields);
            effFuncRangeVar = new TupleVariable(effFuncRange.getUniqueName(), effFuncRange, effFuncRange.getSource());
            addVar(effFuncRangeVar);
            funcRangeRebuilt = true;
        }
        else {
            rangeMapper = new IdentityNameMapper(getFuncRange().getTargets());
            effFuncRangeVar = getFuncRange().getVariable(0);
            effFuncRange = effFuncRangeVar.getRange();
            funcRangeRebuilt = false;
            addVars(getContainer().getVariables());
            addVar(effFuncRangeVar);
        }
    }
    
    /**
     * A combined range is needed when the function range has several variables, or when its single
     * variable and the groups variable reduce, relative to the group field names, to sources that
     * are not equivalent. Without a groups range name a single variable is enough.
     */
    private boolean usesMultipleVars(Alpha a) {
        if (getFuncRange().getVariables().size() > 1)
            return true;
        
        if (getGroupsRangeName() == null)
            return false;

        Set<String> fields = new HashSet<String>(getGroupFieldNames());
        Exp aggVarRange = ExpUtils.findSimplestSource(getFuncRange().getVariable(0).getRange(true), fields);
        Exp groupVarRange = ExpUtils.findSimplestSource(getGroupsRangeVar().getRange(true), fields);
        if (ExpUtils.isEquivalent(aggVarRange, groupVarRange))
            return false;
        return true;
        
    }
    
    /**
     * The deduplicating projection lists the group fields, optionally without extra ones, followed
     * by all of the function range's targets, and keeps the function range's qualifier; the
     * builder becomes rangeMapper so later steps can find each field's new name.
     */
    private Alpha createEffFuncRange(Alpha a, boolean includeSingles) {
        
        List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());   //! what if name clash?
        vars.addAll(getFuncRange().getVariables());

        ProjectionBuilder rangeBuilder = new ProjectionBuilder(vars);
        rangeBuilder.setup(Constant.t, Projection.ProjectionKind.DEDUP_INTERNAL, a.getTargets().getSource());

        this.rangeMapper = rangeBuilder;
        
        for (int i : getGroupFieldIndexes()) {
            if (!includeSingles && isExtraGroupField(i))
                continue;
            rangeBuilder.add(getGroupField(i), getGroupFieldName(i));
        }

        rangeBuilder.addAll(getFuncRange().getTargets(), false);
        
        return new Alpha(rangeBuilder.getProjection(), vars, getFuncRange().getQualifier(), a); //? what if condition on vars from groupsRange?
    }
    
    /**
     * The target list is built over the effective range variable; when it differs from that
     * variable it gets its own tuple variable, added to vars, and the grouped definition selects
     * from that.
     */
    private void buildDef() {
        if (def == null) {
            Exp targets = createTargetList(new TupleVarRef(getEffFuncRangeVar()), getContainer(), includeExtraGroupFields);
            TupleVariable targetsVar;
            if (!targets.equals(getEffFuncRangeVar())) {
                targetsVar = new TupleVariable(targets.getUniqueName(), targets, targets.getSource());
                addVar(targetsVar);
            }
            else
                targetsVar = getEffFuncRangeVar();
            def = createGroupedProjection(new TupleVarRef(targetsVar), includeExtraGroupFields);
        }
    }

    /**
     * A simple projection over the definition's base listing its group, then payload, then key
     * targets, without calc fields; names the definition lacks, such as extra group fields left
     * out by includeExtraGroupFields, are skipped.
     */
    private void buildBooleanTable() {
        if (booleanTable == null) {
            ProjectionBuilder builder = new ProjectionBuilder();

            builder.setup(getDef().getBase(), Projection.ProjectionKind.SIMPLE, getDef().getSource());
            for (int i : getGroupFieldIndexes()) {
                Exp t = getDef().getTarget(getGroupFieldName(i));
                if (t != null)
                    builder.add(t);
            }
            for (int i : getPayloadFieldIndexes()) {
                Exp t = getDef().getTarget(getPayloadFieldName(i));
                if (t != null)
                    builder.add(t);
            }
            for (int i : getKeyFieldIndexes()) {
                Exp t = getDef().getTarget(getKeyFieldName(i));
                if (t != null)
                    builder.add(t);
            }
            
            booleanTable = builder.getProjection();
        }
    }
    
    /**
     * Builds a duplicate-free projection over range that selects each group and payload field
     * under its container name, plus one column per aggregate value. Extra mappings let later
     * lookups use the original expressions. A projection is returned only if some field was
     * renamed or some aggregate needs a value; otherwise range itself is returned with an identity
     * mapper.
     */
    private Exp createTargetList(Exp range, Alpha a, boolean includeSingles) {
        
        ProjectionBuilder aggExpBuilder = new ProjectionBuilder(a.getVariables());
        aggExpBuilder.setup(range, Projection.ProjectionKind.SIMPLE, a.getSource());
        aggExpBuilder.setNoDups(true);  
        aggExpMapper = aggExpBuilder;

        boolean projNeeded = false;
        for (int i : getGroupFieldIndexes()) {
            if (!includeSingles && isExtraGroupField(i))
                continue;
            String name = rangeMapper.getName(getGroupField(i));
            int where = aggExpBuilder.add(range, name, getGroupFieldName(i), getGroupField(i).getSource()); //! dest string needs binding? need test for selecting field by name or number
            aggExpBuilder.addExtraMapping(getGroupField(i), where);
            if (!name.equals(getGroupFieldName(i)))
                projNeeded = true;   
        }
        for (int i : getPayloadFieldIndexes()) {
            String name = rangeMapper.getName(getPayloadField(i));
            int where = aggExpBuilder.add(range, name, getPayloadFieldName(i), getPayloadField(i).getSource());
            aggExpBuilder.addExtraMapping(getPayloadField(i), where);
            if (!name.equals(getPayloadFieldName(i)))
                projNeeded = true;   
        }
        
        // Reset on each call so entries from an earlier build cannot leak into the definition.
        funcExps = new HashMap<Integer, Exp>();
        Map<Integer, Integer> calcExpIndexes = new HashMap<Integer, Integer>();
        for (int i : getCalcFieldIndexes()) {
            Apply agg = getCalcExp(i);
            if (AggUtils.aggregateNeedsValue(agg)) {
                Exp aggValue = AggUtils.extractAggregateExp(agg);
                TupleVariable aggVar = AggUtils.extractAggregateRangeVar(agg);
                Exp origAggValue = aggValue;
                // The aggregate's value expression is rewritten from its own range variable onto
                // range, using the names rangeMapper assigned to the function range's targets.
                aggValue = rangeMapper.rebase(aggValue, aggVar, range, getFuncRange().getTargets());
                // When the function's second parameter type is nullable and the value is not, the
                // value is cast to nullable.
                if (agg.getFunc().getParamTypes()[1].isNullable() && !aggValue.isNullable())
                    aggValue = ExpUtils.CastToNullable(aggValue);
                funcExps.put(i, aggValue);
                int where = aggExpBuilder.add(aggValue);
                aggExpBuilder.addExtraMapping(origAggValue, where);
                calcExpIndexes.put(i, where);
                projNeeded = true;
            }
        }
        // Column names are read only after every column has been added, by the position each add
        // returned.
        for (int i : getCalcFieldIndexes()) {
            Integer where = calcExpIndexes.get(i);
            if (where != null) {
                calcSourceNames.put(i, aggExpBuilder.getName(where));
            } 
        }
        
        if (projNeeded) {
            return aggExpBuilder.getProjection();
        }
        // No renaming happened, so expressions keep their own names in the returned range.
        aggExpMapper = new IdentityNameMapper();
        return range;
    }
    
    /**
     * Builds the definition either in blocks (calc, group, key, payload) or in the container's
     * target order. In the second mode a position registered in several sets is added once, with
     * calc taking precedence over group, key and payload.
     */
    private Projection createGroupedProjection(Exp base, boolean includeSingles) {
        ProjectionBuilder builder = new ProjectionBuilder();

        builder.setup(base, Projection.ProjectionKind.SIMPLE, base.getSource());

        if (calcsFieldsBeforeGroupByFields) {
            for (int i : getCalcFieldIndexes()) {
                addCalcFieldToDefinition(i, base, builder);
            }
            for (int i : getGroupFieldIndexes()) {
                addGroupFieldToDefinition(i, base, builder, includeSingles);
            }
            for (int i : getKeyFieldIndexes()) {
                addKeyFieldToDefinition(i, base, builder);
            }
            for (int i : getPayloadFieldIndexes()) {
                addPayloadFieldToDefinition(i, base, builder);
            }
        }
        else { 
            for (int i = 0 ; i < containerTargets.getTargets().size(); i++) {
                if (isCalcField(i))
                    addCalcFieldToDefinition(i, base, builder);
                else if (isGroupField(i))
                    addGroupFieldToDefinition(i, base, builder, includeSingles);
                else if (isKeyField(i))
                    addKeyFieldToDefinition(i, base, builder);
                else if (isPayloadField(i))
                    addPayloadFieldToDefinition(i, base, builder);
            }
        }
        return builder.getProjection();
    }
    
    /**
     * Rebuilds the aggregate with the same function and child 2, passing Constant.t and a field
     * reference to its precomputed value column; the reference stays null when the aggregate needs
     * no value or no column name was found.
     */
    private void addCalcFieldToDefinition(int i, Exp base, ProjectionBuilder builder) {
        Apply agg = getCalcExp(i);
        Exp aggRef = null;
        if (funcExps.containsKey(i)) {
            String aggName = aggExpMapper.getName(funcExps.get(i));
            if (aggName != null) {
                aggRef = FieldSelect.createAndBind(base.clone(), aggName, agg.getSource());
            }
        }
        Apply newAgg = new Apply(agg.getFunc(), agg, Constant.t, aggRef, agg.getChild(2));
        builder.add(newAgg, getCalcFieldName(i));
    }

    /**
     * Extra group fields are left out unless includeSingles is true, matching the choice made when
     * the target list was built.
     */
    private void addGroupFieldToDefinition(int i, Exp base, ProjectionBuilder builder, boolean includeSingles) {
        if (includeSingles || !isExtraGroupField(i))
            builder.add(base, aggExpMapper.getName(getGroupField(i)), getGroupFieldName(i), getGroupField(i).getSource());
    }

    private void addPayloadFieldToDefinition(int i, Exp base, ProjectionBuilder builder) {
        builder.add(base, aggExpMapper.getName(getPayloadField(i)), getPayloadFieldName(i), getPayloadField(i).getSource());
    }

    private void addKeyFieldToDefinition(int i, Exp base, ProjectionBuilder builder) {
        builder.add(base, aggExpMapper.getName(getKeyField(i)), getKeyFieldName(i), getKeyField(i).getSource());
    }
        
    
    /**
     * Only an Alpha function range is promoted, using effFuncRange cast to Alpha; when the
     * promoted range differs, a variable with the same name replaces the effective range variable
     * in vars.
     */
    private void promoteFuncRange() {   //?rewrite as rebase from effFuncRange
        if (funcRange.getCode() == Exp.Codes.ALPHA) {
            funcRange = promoteVars(getGroupsRangeVar(), vars, container.getVariables(), (Alpha)effFuncRange);
            if (funcRange != effFuncRangeVar.getRange()) {
                TupleVariable v = new TupleVariable(effFuncRangeVar.getName(), funcRange, effFuncRangeVar.getSource());
                ExpUtils.replaceVar(vars, effFuncRangeVar.getName(), v);
                effFuncRangeVar = v;
            }
        }
    }

    /**
     * Starting from the groups variable, collects every container variable reachable through range
     * references in the collected ranges; the list grows while it is scanned. If only the groups
     * variable is found it is simply added to vars. Otherwise each dependent variable is replaced
     * in range by a new variable over a reference to its range, and dependents not used in range
     * are dropped from its variable list. Example: groups var g whose range references container
     * var c gives addOns [g, c].
     */
    private Alpha promoteVars(TupleVariable groupsVar, List<TupleVariable> vars, final List<TupleVariable> containerVars, Alpha range) {
        List<TupleVariable> addOns = new ArrayList<TupleVariable>();
        addOns.add(groupsVar);
        for (int i = 0; i < addOns.size(); i++) {
            ExpSearcher searcher = new ExpSearcher() {
                @Override
                protected int visit(VarRangeRef ref) {
                    TupleVariable v = ExpUtils.findVar(containerVars, ref.getName());
                    if (v != null && !addOns.contains(v))
                        addOns.add(v);
                    return super.visit(ref);
                }
            };
            searcher.search(addOns.get(i).getRange());
        }
        if (addOns.size() > 1) {
            vars.addAll(addOns);
            Map<String, TupleVariable> updates = new HashMap<String, TupleVariable>();
            for (int i = 1; i < addOns.size(); i++) {
                TupleVariable orig = addOns.get(i);
                VarRangeRef rangeRef = new VarRangeRef(orig);
                TupleVariable v = new TupleVariable(rangeRef.getUniqueName(), rangeRef, orig.getSource());
                TupleVarRef ref = new TupleVarRef(v);
                // Identity comparison tells whether the replacement changed anything, which
                // decides between replacing and removing the variable below.
                Alpha updated = (Alpha)ExpUtils.replaceVariable(range, orig, ref);
                if (updated != range) {
                    updates.put(orig.getName(), v);
                    range = updated;
                }
                else
                    updates.put(orig.getName(), null);
            }
            List<TupleVariable> newVars = new ArrayList<TupleVariable>(range.getVariables());
            for (String name : updates.keySet()) {
                TupleVariable newVar = updates.get(name);
                if (newVar == null)
                    ExpUtils.removeVar(newVars, name); 
                else
                    ExpUtils.replaceVar(newVars, name, newVar);
            }
            range = new Alpha(range.getTargets(), newVars, range.getQualifier(), range.getSource());
        }
        else
            vars.addAll(addOns);
        return range;
    }
    
    /**
     * Optionally wraps the result in a projection that restores the container's field order, names
     * and type, adding the result variable to vars only when that projection is used. A result
     * that is not an Alpha is then wrapped in one with all collected vars and a true qualifier.
     */
    public Exp finalizeResult(Exp result) {
        if (resetFieldToOriginalOrder) {
            TupleVariable resultVar = new TupleVariable(result.getUniqueName(), result, result.getSource());
            Exp reset = resetOriginalFieldOrder(new TupleVarRef(resultVar), getContainer().getTargets(), getContainer().getType(), forceCastToExpectedType, funcResultMap);
            if (!reset.equals(resultVar)) {
                addVar(resultVar);
                result = reset;
            }
        }
        if (result.getCode() == Exp.Codes.ALPHA)
            return result;
        else
            return new Alpha(result, getVars(), Constant.t, getContainer().getSource());
    }
    
    /**
     * For each original target position that the base also has, selects the base field by its
     * mapped name or the original name and, where the base is nullable but the original is not,
     * casts to non-nullable. A reset is needed after any cast, rename, name mismatch at that
     * position or incompatible type, and force returns the projection regardless. Example:
     * original (a, b) over base fields (b, a) differ at position 0, so the projection selects a
     * then b by name.
     */
    private Exp resetOriginalFieldOrder(Exp base, Exp originalTargets, BaseType originalType, boolean force, Map<String, String> fieldMap) {
        boolean needsReset = false;
        Projection originalProj = (Projection)originalTargets;
        ProjectionBuilder builder = new ProjectionBuilder();
        AbstractSet baseSet = base.getSetFromType();
        builder.setup(base, Projection.ProjectionKind.SIMPLE, base.getSource());
        builder.setTypeOverride(originalType);
        for (int i = 0; i < originalProj.getTargets().size(); i++) {
            // Original positions beyond the base's field count are skipped, so the projection can
            // have fewer fields than the original.
            if (i < baseSet.getFields().size() ) {
                Field baseField = baseSet.getFields().get(i);
                String originalName = originalProj.getName(i);
                String baseName = fieldMap != null ? fieldMap.get(originalName): null;  //! may need to search case sensitive
                Exp originalTarget = originalProj.getTarget(i);
                Exp t = FieldSelect.createAndBind(base.clone(), baseName != null ? baseName : originalName, originalTarget.getSource());
                if (t.isNullable() && !originalTarget.isNullable()) {
                    t = ExpUtils.CastToNonNullable(t);
                    needsReset = true;
                }
                builder.add(t, originalName);
                needsReset |=   // do we actually need to consider baseName since the projection is built with the same target names anyway?
                    (baseName != null && !baseName.equals(originalName)) ||
                    (!baseField.getName().equals(originalName)) ||
                    (!baseField.getType().isCompatible(originalTarget.getType()));
            }
        }
        if (!needsReset && !force)
            return base;
        return builder.getProjection();
    }
}
