/*
 * Generates ECL for a grouped aggregation over a projection. It builds a TABLE over the
 * projection's base with one record entry per field, grouped by every plain field and given MERGE.
 * That table goes through __CLEANANDDO and is then PROJECTed into the projection's layout. The
 * result type is the projection's own type, and the estimate and field map both come from the
 * projection.
 */
package org.lanvira.kel.funcs.internal;

import java.util.List;
import java.util.Map;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclInlineRecord;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.CalculatedField;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;

public class GroupedTableFuncDef extends FuncDef {
	static final int characteristics = PARAM0_IS_SET | WORKS_ON_CHILD_SETS | IS_SUBSET_OF_PARAM0 | CAN_MAP_FIELDS | RETAINS_ALL_PASSTHRU_VALUES;
	BaseType resultType;
	
	public GroupedTableFuncDef() {
		super("__GROUPTABLE", false);
	}
	
	private GroupedTableFuncDef(BaseType resultType) {
		this();
		this.resultType = resultType;
	}

	@Override
	public boolean has(int characteristic) {
		return (characteristics & characteristic) != 0;
	}

	@Override
	public int scoreBinding(List<Exp> params) {
		return 1;
	}

	@Override
	public FuncDef bindParams(List<Exp> params) {
		// Reads the first parameter without a size check, so binding expects at least one
		// parameter.
		return new GroupedTableFuncDef(params.get(0).getType());
	}

	@Override
	public BaseType getResultType() {
		return resultType;
	}

	@Override
	public void setParamContext(List<Exp> params) {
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
	public Map<String,String> buildFieldMap(Apply thisFunc) {
		Projection p = (Projection)thisFunc.getChild(0);
		return p.buildFieldMap();
	}

	@Override
	public QuerySize estimate(Apply thisFunc) {
		// The cast relies on child 0 being a projection.
		return QuerySizeEstimator.estimator.estimateProjection((Projection)thisFunc.getChild(0), false);
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		Projection p = (Projection)params.get(0);
		AbstractSet set = p.getSetFromType();
		p.getBase().prepare(within);
		p.getLayoutForEcl().prepare(within);
		EclExp source = p.getBase().toEcl(within);
		
		EclInlineRecord r = new EclInlineRecord();
		for (Field f : p.getSetFromType().getFields()) {
			if (f instanceof CalculatedField) {
				CalculatedField fc = (CalculatedField)f;
				// Nullable calculated fields are defined without an explicit ECL type; the others
				// carry the field's ECL type.
				if (fc.getType().isNullable()) {
					r.Add(new EclDef(null, fc.getFieldValue(within, within), fc.getEclName(), EclVis.local, null, null));
				}
				else {
					r.Add(new EclDef(fc.getEclType(), fc.getEclName(), EclVis.local, fc.getFieldValue(within, within)));
				}
			}
			else
				r.Add(new EclDef(f.getEclName()));
		}

		// Group by every non-calculated field
		EclCall table = new EclCall("TABLE", source, r);
		for (Field f : set.getFields()) {
			if (!(f instanceof CalculatedField))
				table.Add(new EclExp(f.getEclName()));
		}
		// MERGE goes after all grouping fields.
		table.Add(new EclExp("MERGE"));
		
		EclCall wrap = new EclCall("__CLEANANDDO", source, table);
		// The outer PROJECT reshapes the grouped rows into the projection's layout.
		EclCall proj = new EclCall("PROJECT", wrap, new EclExp(p.getLayoutNameForEcl(within)));
		
		return proj;
	}
}
