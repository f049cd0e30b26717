package org.lanvira.kel.funcs;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.funcs.internal.GroupedTableFuncDef;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.GroupedSetHelper;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

/**
 * Aggregate function definition. The registered prototype holds only the flags and names.
 * bindParams returns a copy with aggType set from the actual parameters, and the result and
 * parameter types are derived from that copy.
 */
public class AggFuncDef extends FuncDef {
	private static final int characteristics = PARAM0_IS_SET | FUNCTION_OF_GROUP | NAME_EXP_USING_FUNC | CONSTANT_WHEN_CLOSED | WORKS_ON_CHILD_SETS | CAN_FILTER;
	
	protected boolean needsField = false;
	protected boolean needsValue = false;
	protected boolean nullableValues = false;
	protected boolean nullableSet = false;
	protected boolean nullableResult = false;
	protected Object eclName;
	protected BaseType aggType;
	protected BaseType resultType;
	protected BaseType fieldType = null;
	protected String groupEclName;

	/**
	 * Constructs an aggregate function with all the relevant information.
	 * @param name			The name of the function
	 * @param needsField	True if the function requires a field selection. COUNT does just counts, for example, and thus does not need a field.
	 * @param needsValue	True if the function needs a value parameter.
	 * @param nullableValues	True if the function can deal with null values
	 * @param nullableSet	True if the function can deal with null values inside the set
	 * @param nullableResult	True if the result can be null
	 * @param resultType	If possible, the result type if it is different from the aggregation type
	 * @param fieldType		If possible, a pre-defined field type
	 * @param eclName		Name of the equivalent ECL construct
	 * @param groupEclName	The name of the group ECL function.
	 */
	public AggFuncDef(String name, boolean needsField, boolean needsValue, boolean nullableValues, boolean nullableSet, boolean nullableResult, BaseType resultType, BaseType fieldType, Object eclName, String groupEclName) {
		super(name, false);
		this.needsField = needsField;
		this.needsValue = needsValue;
		this.resultType = resultType;
		this.fieldType = fieldType;
		this.nullableSet = nullableSet;
		this.nullableValues = nullableValues;
		this.nullableResult = nullableResult;
		this.eclName = eclName;
		this.groupEclName = groupEclName;
	}
	
	public AggFuncDef(String name, boolean needsField, boolean needsValue, boolean nullableValues, boolean nullableSet, boolean nullableResult, BaseType resultType, BaseType fieldType, Object eclName) {
		this(name, needsField, needsValue, nullableValues, nullableSet, nullableResult, resultType, fieldType, eclName, null);
	}

	/**
	 * Constructs an aggregate function whose result type and field type, when known, are given
	 * in that order after the ECL names.
	 */
	public AggFuncDef(String name, boolean needsField, boolean needsValue, boolean nullableValues, boolean nullableSet, boolean nullableResult, String eclName, String groupEclName, BaseType... types) {
		this(name, needsField, needsValue, nullableValues, nullableSet, nullableResult,
				types != null && types.length > 0 ? types[0] : null,
				types != null && types.length > 1 ? types[1] : null,
				eclName, groupEclName);
	}

	protected AggFuncDef(AggFuncDef proto, BaseType aggType) {
		// Constructor for bind function
		this(proto.name, proto.needsField, proto.needsValue, proto.nullableValues, proto.nullableSet, proto.nullableResult, proto.resultType, proto.fieldType, proto.eclName, proto.groupEclName);
		this.aggType = aggType;
	}
	
	@Override
	public boolean has(int characteristic) {
		// If we don't need a field, then we are not suitable for grouped aggregates or join calcs
		if ((characteristic & PARAM1_IN_PARAM0_CONTEXT) != 0 && needsField)
			return true;
		// Otherwise the fixed mask decides: a request sharing any bit with it returns true.
		return (characteristic & characteristics) != 0;
	}
	
	public boolean isNeedsField() {
		return needsField;
	}

	public boolean isNeedsValue() {
		return needsValue;
	}

	
	protected int paramCount() {
		// The parameter list is the set, then the field, then the value. needsValue gives 3 even
		// if needsField is false.
		return needsValue ? 3 : (needsField ? 2 : 1);
	}
	
	@Override
	public int scoreBinding(List<Exp> params) {
		// Adjust for aggregate alphas, which are a visual representation of a SOAT
		params = adjustParams(params);

		int expectedParamCount = paramCount();
		// Each missing or surplus parameter costs 1,000,000,000, so arity outweighs every type
		// penalty below. For example, 2 parameters where 3 are expected start at 1,000,000,000.
		long score = Math.abs(params.size() - expectedParamCount) * (long) COUNT_MULTIPLIER;
		for (int i = 0; i < expectedParamCount; i++) {
			if (i < params.size()) {
				Exp p = params.get(i);
				if (i == 0) {
					if (!p.getType().isSetType()) {
						score += TYPE_MULTIPLIER;
					}
					// This penalty applies in both directions: a nullable set when nullableSet is
					// false, or a non-nullable set when it is true. References never count as
					// nullable here.
					if ((p.getType().isNullable() && !p.getType().isRef()) != nullableSet) {
						score += 400000;
					}
				}
				else if (i == 1) {
					// The field is scored against the predefined fieldType when there is one,
					// otherwise against real.
					BaseType prefType = fieldType != null ? fieldType : ValueType.real;
					score += scoreTypeMatch(prefType, p.getType());
					if (p.getType().isNullable() && !nullableValues) {
						score += NULLABLE_MULTIPLIER;
					}
				}
				else if (i == 2) {
					Exp field = params.get(1);
					// The value is scored against the actual field type, not against aggType.
					score += scoreTypeMatch(field.getType(), p.getType());
					if (p.getType().isNullable() && !nullableValues) {
						score += NULLABLE_MULTIPLIER;
					}
				}
			}
		}
		return (int)Math.min(score, Integer.MAX_VALUE);
	}
	
	/**
	 * Creates a new FuncDef by binding the actual parameter types to this abstract function.
	 * This can be overriden or used, for example, to enforce string parameters.
	 * @param params	The actual parameters
	 * @return			A new FuncDef
	 */
	@Override
	public FuncDef bindParams(List<Exp> params) {
		// Adjust for aggregate alphas, which are a visual representation of a SOAT
		params = adjustParams(params);

		// With no field needed, or fewer than two parameters, the binding falls through to
		// integer.
		if (needsField && params.size() >= 2) {
			if (params.size() == 2) {
				BaseType t = params.get(1).getType();
				// A predefined fieldType is kept only when the actual field type is compatible
				// with it. Otherwise the type collapses to real if ereal-compatible, else integer.
				if (fieldType == null || !t.isCompatible(fieldType)) {
					// Shrink types that can be represented as integers
					t = t.isCompatible(ValueType.ereal) ? ValueType.real : ValueType.integer;
				}
				return bindWith(this, t);
			}
			else {
				// Get the type to represent params[1] and params[2]
				BaseType t1 = params.get(1).getType();
				BaseType t2 = params.get(2).getType();
				// If either the field or the value is ereal-compatible, both are represented as
				// real.
				BaseType t = t1.isCompatible(ValueType.ereal) || t2.isCompatible(ValueType.ereal) ? ValueType.real : ValueType.integer;
				return bindWith(this, t);
			}
		}
		else {
			return bindWith(this, ValueType.integer);
		}
	}
	
	/**
	 * Returns a function def binding the prototype to this function type.
	 * Override this if you have a subclass with additional functionality
	 * that cannot be provided through simple introspection of the prototype.
	 * @param proto		The pre-defined function prototype
	 * @param aggType	The type to be represented
	 * @return	The new instance.
	 */
	protected FuncDef bindWith(AggFuncDef proto, BaseType aggType) {
		return new AggFuncDef(proto, aggType);
	}
	
	private BaseType adjustNullFlavor(BaseType t, boolean nullable) {
		return t.asNullable(nullable ? BaseType.NullFlavor.NULLABLE : BaseType.NullFlavor.NOTNULLABLE);
	}
	
	@Override
	public BaseType getResultType() {
		// resultType, when given, replaces aggType. Nullability always comes from nullableResult,
		// whatever the source type says.
		return adjustNullFlavor(resultType != null ? resultType : aggType, nullableResult);
	}
	
	/**
	 * For aggregates, returns true if the other aggregate is same as this.
	 */
	@Override
	public boolean canGroupWith(Apply thisFunc, Apply otherFunc) {
		if (otherFunc.getFunc() instanceof AggFuncDef) {
			// Only aggregates with equal group names are grouped together. Subclasses override
			// getAggGroupName to keep themselves apart.
			return getAggGroupName().equals(((AggFuncDef)otherFunc.getFunc()).getAggGroupName());
		}
		else
			return false;
	}
	
	protected String getAggGroupName() {
		// All aggregates group the same
		return "STANDARD";
	}

	@Override
	public void setParamContext(List<Exp> params) {
		int count = paramCount();
		for (int i = 0; i < params.size(); i++) {
			Exp p = params.get(i);
			// Parameters past paramCount get the error context so surplus arguments are flagged.
			if (i >= count)
				p.setContext(ErrorType.error);
			else if (i == 0)
				p.setContext(adjustNullFlavor(SetType.set, nullableSet));
			else
				p.setContext(adjustNullFlavor(aggType, nullableValues));
		}
	}
	
	/**
	 * The grouped table alone is enough when no group can be empty, or when has(64) holds and the
	 * function range is closed.
	 */
	private boolean isSimpleRange(GroupedSetHelper info) {
		boolean closed = !FormulaClassifier.classifier.isOpen(info.getFuncRange());
		if (!info.mayHaveEmptyGroups()) {
			return true;
		}
		else if (has(GROUP_WHEN_CLOSED) && closed) {
			return true;
		}
		return false;
	}
	
	/**
	 * Called by the GroupedCalc transformation when it wants to rewrite an aggregate for multiple groups.
	 * The default implementation works as follows:
	 * <ul>
	 * 	<li>Calculate a grouped set that calculates the aggregate values itself
	 * 	<li>If the range is simple, return that grouped set
	 * 	<li>Otherwise, outer join the deduped groups set with the grouped set on the group fields and project the result
	 * </ul>
	 */
	@Override
	public Exp rewriteGroupedCalc(GroupedSetHelper info) {
		// First create grouped set to do the aggregation
		boolean simpleAgg = isSimpleRange(info);
		// The outer join below needs a named groups range. Without one, error 1014 is reported and
		// the rewrite still continues.
		if (!simpleAgg && info.getGroupsRangeName() == null) {
			ErrorManager.errors.report(Errors.INTERNAL_NO_PLAN_GROUPS, info.getFirstCalcExp().getSource());
		}
		// Extra group fields go into the grouped set only in the simple case. createGroupingCond
		// leaves them out of the join condition.
		info.setIncludeExtraGroupFields(simpleAgg);
		info.setCalcsFieldsBeforeGroupByFields(true);
		info.setForceCastToExpectedType(false);
		Exp simple = createSimpleGroupedCalc(info.getDef());
		if (simpleAgg) 
			return simple;
		
		// Increase in complexity, dedup the groups record from the main detail
		// and the join with the aggregates
		TupleVariable groupedVar = new TupleVariable(simple.getUniqueName(), simple, simple.getSource());
		TupleVarRef groupedVarRef = new TupleVarRef(groupedVar);
		Projection groups = createGroupsProjection(info, info.getGroupsRange());
		TupleVariable groupsVar = new TupleVariable(groups.getUniqueName(), groups, groups.getSource());
		TupleVarRef groupsVarRef = new TupleVarRef(groupsVar);
		// The outer join keeps every deduped group, so groups that produced no aggregate row still
		// appear in the result.
		Join join = new Join(groupsVarRef, groupedVarRef, createGroupingCond(info, groupsVarRef, groupedVarRef), Join.JoinType.OUTER, Join.JoinOrder.NORMAL, simple.getSource());
		TupleVariable joinVar = new TupleVariable(join.getUniqueName(), join, join.getSource());
		TupleVarRef joinVarRef = new TupleVarRef(joinVar);
		Projection groupingProj = createGroupingProjection(info, joinVarRef, info.getExpectedType());
		// The variables are registered with the helper only after the whole chain is built.
		info.addVar(groupedVar);
		info.addVar(groupsVar);
		info.addVar(joinVar);
		return groupingProj;
	}
	
	private Projection createGroupsProjection(GroupedSetHelper info, Exp groupingRange) {
		Projection p = new Projection(groupingRange, Projection.ProjectionKind.DEDUP_INTERNAL, groupingRange.getSource());
		for (int i : info.getGroupFieldIndexes()) {
			p.add(info.getGroupField(i), info.getGroupFieldName(i));
		}
		return p;
	}
	
	private Exp createGroupingCond(GroupedSetHelper info, TupleVarRef groupsVar, TupleVarRef groupedVar) {
		// Starting from true keeps the condition valid when every group field is an extra one.
		Exp result = Constant.t;
		for (int i : info.getGroupFieldIndexes()) {
			if (!info.isExtraGroupField(i)) {
				FieldSelect groupsfs = FieldSelect.createAndBind(groupsVar.clone(), info.getGroupFieldName(i), info.getGroupField(i).getSource());
				FieldSelect groupedfs = FieldSelect.createAndBind(groupedVar.clone(), info.getGroupFieldName(i), info.getGroupField(i).getSource());
				Exp cond = ExpUtils.createExactEquals(groupsfs, groupedfs);
				result =  ExpUtils.createAnd(result, cond);
			}
		}
		return result;
	}
	
	private Projection createGroupingProjection(GroupedSetHelper info, TupleVarRef joinVar, BaseType type) {
		ProjectionBuilder builder = new ProjectionBuilder();
		builder.setup(joinVar, Projection.ProjectionKind.SIMPLE, joinVar.getSource());
		builder.setTypeOverride(type);
		for (int i : info.getGroupFieldIndexes()) {
			builder.add(joinVar, info.getGroupFieldName(i), info.getGroupFieldName(i), info.getGroupField(i).getSource());
		}
		for (int i : info.getCalcFieldIndexes()) {
			builder.add(joinVar, info.getCalcFieldName(i), info.getCalcFieldName(i), info.getCalcExp(i).getSource());
		}
		return builder.getProjection();
	}

	public Exp createSimpleGroupedCalc(Projection def) {
		return Binder.bind(GroupedTableFuncDef.class, def, def);
	}
	
	@Override
	public Apply rewriteWithFilter(Apply thisFunc, Exp filterCond) {
		Exp aggField = AggUtils.extractAggregateExp(thisFunc);
		TupleVariable aggVar = AggUtils.extractAggregateRangeVar(thisFunc);
		// The filter is folded into the aggregated expression. Rows failing it contribute a null
		// of the field's type instead of being removed from the range.
		Apply filteredAggField = ExpUtils.createIF(filterCond, aggField, Constant._null(aggField.getType()), thisFunc);
		Alpha newRange = AggUtils.encodeAggregate(aggVar, filteredAggField, thisFunc);
		return AggUtils.createAggregate(this, newRange, Constant.t, thisFunc.getChild(2), thisFunc);
	}
	
	/**
	 * Adjusts parameter list to normal form if it is an unevaluated aggregate alpha.
	 * This is necessary to support the visual mode of representation.
	 * @return Possibly adjusted list of parameters.
	 */
	private List<Exp> adjustParams(List<Exp> params) {
		// The alpha is expanded into its range variable reference and aggregate expression.
		// Parameters from index 2 up to paramCount are then copied and any beyond are dropped. The
		// result always has at least two entries.
		if (params.size() > 0 && AggUtils.isAggregateAlpha(params.get(0))) {
			Alpha range = (Alpha)params.get(0);
			List<Exp> adjusted = new ArrayList<Exp>();
			adjusted.add(AggUtils.extractAggregateRangeVarRef(range));
			adjusted.add(AggUtils.extractAggregateExp(range));
			for (int i = 2; i < paramCount(); i++) {
				if (i < params.size()) {
					adjusted.add(params.get(i));
				}
			}
			return adjusted;
		}
		else
			return params;
	}
	
	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		boolean isNullableGroup = false;
		// Adjust for aggregate alphas, which are a visual representation of a SOAT
		params = adjustParams(params);
		List<EclExp> eclParams = new ArrayList<EclExp>();
		for (int i = 0; i < paramCount(); i++) {
			if (i < params.size()) {
				// A constant-true set stands for the whole group. It is emitted as GROUP unless
				// a group ECL name exists; then the slot is omitted and groupEclName is called
				// instead.
				if (i == 0 && params.get(i).isTrue()) {
					if (groupEclName == null)
						eclParams.add(new EclExp("GROUP"));
					else
						isNullableGroup = true;
				}
				else
					eclParams.add(params.get(i).toEcl(within));
			}
			else
				eclParams.add(new EclExp(""));
		}
		EclExp[] eclParamsArray = eclParams.toArray(new EclExp[0]);
		return createEclOp(isNullableGroup ? groupEclName : eclName, false, EclCall.class, eclParamsArray);
	}

	@Override
	public BaseType[] getParamTypes() {
		// Types follow the same layout as setParamContext: set first, then aggType for the rest,
		// each with its configured nullability.
		int count = paramCount();
		BaseType[] result = new BaseType[count];
		for (int i = 0; i < count; i++) {
			if (i == 0)
				result[i] = adjustNullFlavor(SetType.set, nullableSet);
			else
				result[i] = adjustNullFlavor(aggType, nullableValues);
		}
		return result;
	}
}
