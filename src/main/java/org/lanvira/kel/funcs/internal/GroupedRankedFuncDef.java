/*
 * Generates ECL for a grouped ranking over a projection. The projection's plain fields act as
 * grouping keys, and each calculated field is a rank call whose second parameter selects the field
 * being ranked. bindParams picks a single-row type when there are no grouping fields, and that
 * choice also drives the estimator used and the final indexing. createEcl adds a weight layout, a
 * weight transform and a normalize transform to the enclosing container. After them it adds a
 * definition calling a KEL.Aggregates ranking macro that refers to all three by name.
 */
package org.lanvira.kel.funcs.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclIndex;
import org.lanvira.kel.ecl.EclInlineRecord;
import org.lanvira.kel.ecl.EclName;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclPar;
import org.lanvira.kel.ecl.EclTyp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.funcs.RankFuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.CalculatedField;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.RowType;

public class GroupedRankedFuncDef extends FuncDef {
	static final int characteristics = PARAM0_IS_SET | IS_SUBSET_OF_PARAM0 | CAN_MAP_FIELDS | RETAINS_ALL_PASSTHRU_VALUES;
	/**
	 * resultType and isRow are set only through the private constructor that bindParams uses; the
	 * public instance holds null and false.
	 */
	BaseType resultType;
	boolean isRow = false;
	
	public GroupedRankedFuncDef() {
		super("__GROUPRANKED", false);
	}
	
	private GroupedRankedFuncDef(BaseType resultType, boolean isRow) {
		this();
		this.resultType = resultType;
		this.isRow = isRow;
	}

	@Override
	public boolean has(int characteristic) {
		return (characteristics & characteristic) != 0;
	}

	@Override
	public int scoreBinding(List<Exp> params) {
		// Every parameter list scores the same.
		return 1;
	}

	@Override
	public FuncDef bindParams(List<Exp> params) {
		BaseType rType;
		boolean isRow = false;
		// Only a projection as the first parameter gives a usable type; anything else binds to the
		// error type.
		if (params.size() > 0 && params.get(0).getCode() == Exp.Codes.PROJECTION) {
			Projection p = (Projection)params.get(0);
			// Without grouping fields the result is a single row
			if (getSimpleFields(p).size() == 0) {
				rType = new RowType(p.getSet());
				isRow = true;
			}
			else
				rType = p.getType();
		}
		else
			rType = ErrorType.error;
		return new GroupedRankedFuncDef(rType, isRow);
	}

	@Override
	public BaseType getResultType() {
		return resultType;
	}

	@Override
	public void setParamContext(List<Exp> params) {
		// Only the first parameter has a real context; any extra parameter gets the error type.
		for (int i = 0; i < params.size(); i++) {
			if (i == 0)
				params.get(i).setContext(GenericSetType.eset);
			else
				params.get(i).setContext(ErrorType.error);
		}
	}
	
	@Override
	public BaseType[] getParamTypes() {
		return new BaseType[] { GenericSetType.eset };
	}

	@Override
	public QuerySize estimate(Apply thisFunc) {
		// The casts rely on child 0 being a projection, as bindParams requires for a non-error
		// type.
		if (isRow)
			return QuerySizeEstimator.estimator.estimateRow((Projection)thisFunc.getChild(0));
		else
			return QuerySizeEstimator.estimator.estimateProjection((Projection)thisFunc.getChild(0), false);
	}

	@Override
	public Map<String,String> buildFieldMap(Apply thisFunc) {
		Projection p = (Projection)thisFunc.getChild(0);
		return p.buildFieldMap();
	}

	/**
	 * Together with getSimpleFields, this splits the projection's fields by whether they are
	 * CalculatedField instances.
	 */
	private List<CalculatedField> getCalculatedFields(Projection p) {
		List<CalculatedField> fields = new ArrayList<CalculatedField>();
		for (Field f : p.getSet().getFields())
			if (f instanceof CalculatedField)
				fields.add((CalculatedField)f);
		return fields;
	}

	private List<Field> getSimpleFields(Projection p) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : p.getSet().getFields())
			if (!(f instanceof CalculatedField))
				fields.add(f);
		return fields;
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		boolean nullable = false;
		Projection p = (Projection)params.get(0);
		AbstractSet set = p.getSetFromType();
		// The base and the layout are prepared before the base is turned into ECL.
		p.getBase().prepare(within);
		p.getLayoutForEcl().prepare(within);
		EclExp source = p.getBase().toEcl(within);
		List<CalculatedField> aggs = getCalculatedFields(p);
		List<Field> groupby= getSimpleFields(p);
		List<String> ranked = new ArrayList<String>();
		
		// Each calculated field's value is taken as an Apply whose second parameter is a
		// FieldSelect. ranked collects distinct field names in first-seen order, so ranks on a, b,
		// a give [a, b]. nullable is combined only from the first rank seen for each name.
		for (CalculatedField f : aggs)
		{
			Apply a = (Apply)f.getValue();
			FieldSelect fs = (FieldSelect)a.getParams().get(1);
			if (!ranked.contains(fs.getFieldName())) {
				ranked.add(fs.getFieldName());
				nullable |= a.isNullable();
			}
		}

		// The weight layout holds one integer per calculated field, named by that field's ECL
		// name.
		EclInlineRecord weightLayout = new EclInlineRecord();
		for (CalculatedField f : aggs)
		{
			EclDef wf = new EclDef(EclTyp.integer, f.getEclName());
			weightLayout.Add(wf);
		}

		EclDef weightLayoutDef = new EclDef(String.format("%s_WeightLayout", set.getEclName()), weightLayout);
		within.Add(weightLayoutDef);
		
		// The weight transform takes its input row as RankedFieldN when nullable and RankedField
		// otherwise.
		EclCont weightTransform = 
			new EclCont("TRANSFORM", 
						EclTyp.named(String.format("%s_WeightLayout", set.getEclName())), 
						String.format("%s_WeightCalc", set.getEclName()), 
						EclVis.local, 
						new EclPar("__r", EclTyp.named(nullable ? "KEL.Aggregates.RankedFieldN" : "KEL.Aggregates.RankedField"), null));

		// The normalize transform maps rows of the projection layout back to that same layout.
		EclCont normTransform = 
				new EclCont("TRANSFORM", 
							EclTyp.named(p.getLayoutNameForEcl(within)), 
							String.format("%s_Normalize", set.getEclName()), 
							EclVis.local, 
							new EclPar("__r", EclTyp.named(p.getLayoutNameForEcl(within)), null));
		for (CalculatedField f : aggs)
		{
			Apply a = (Apply)f.getValue();
			FieldSelect fs = (FieldSelect)a.getParams().get(1);
			RankFuncDef func = (RankFuncDef)a.getFunc();
			// fieldNumber is the 1-based position in ranked; with [a, b], a rank on b gets 2.
			int fieldNumber = ranked.indexOf(fs.getFieldName()) + 1;
			// Passing false gives the weight expression and true gives the normalizer. When the
			// normalizer is null, the field gets no entry in the normalize transform.
			EclExp calc = func.createEcl(a.getParams(), within, fieldNumber, "__r", false, nullable);
			EclDef calcDef = new EclDef("SELF." + f.getEclName(), calc);
			weightTransform.Add(calcDef);
			EclExp normValue = func.createEcl(a.getParams(), within, fieldNumber, "__r", true, nullable);
			if (normValue != null) {
				normValue = nullable ? EclNull.castToNullable(normValue) : normValue;
				// The weighted value is divided by the normalizer, which was cast to nullable
				// first when nullable is set.
				EclExp norm = new EclBinaryOp(EclBinaryOp.Op.div, nullable, new EclExp("__r." + f.getEclName()), normValue);
				EclDef normDef = new EclDef("SELF." + f.getEclName(), norm);
				normTransform.Add(normDef);
			}
		}
		// Added after the per-field assignments, it copies across every field not assigned above.
		normTransform.Add(new EclDef("SELF", new EclExp("__r")));

		within.Add(weightTransform);
		within.Add(normTransform);
		
		// Both lists are joined with commas and stay null when empty; for example, ranked fields
		// [a, b] give "a,b" after EclName.ident.
		String rankedFields = null;
		for (String f : ranked) {
			if (rankedFields == null)
				rankedFields = EclName.ident(f);
			else
				rankedFields += "," + EclName.ident(f);
		}
		String groupFields = null;
		for (Field f : groupby) {
			if (groupFields == null)
				groupFields = f.getEclName();
			else
				groupFields += "," + f.getEclName();
		}
		
		// RankingSimple is used only with no grouping fields and no nullable rank.
		// RankingGroupedSmall otherwise gets the group list, or an empty string in its place, so
		// the later arguments keep their positions.
		String callName = (groupFields == null && !nullable) ? "KEL.Aggregates.RankingSimple" : "KEL.Aggregates.RankingGroupedSmall";
		EclCall call = new EclCall(callName,
								   source,
								   new EclValue(rankedFields));
		if (groupFields != null)
			call.Add(new EclValue(groupFields));
		else if (nullable)
			call.Add(new EclValue(""));
		call.Add(new EclExp(String.format("%s_WeightLayout", set.getEclName())));
		call.Add(new EclExp(p.getLayoutNameForEcl(within)));
		call.Add(new EclExp(String.format("%s_WeightCalc", set.getEclName())));
		call.Add(new EclExp(String.format("%s_Normalize", set.getEclName())));
		call.Add(new EclValue(nullable));
		EclDef rankDef = new EclDef(String.format("__RK%d",p.getNodeId()), EclVis.local, call);
		within.Add(rankDef);
		EclExp result = new EclExp(rankDef.getLabel());
		// Without grouping fields the dataset is indexed at 1, matching the RowType chosen in
		// bindParams.
		if (groupby.size() == 0)
			result = new EclIndex(result, new EclValue(1L));
		return result;
	}
}
