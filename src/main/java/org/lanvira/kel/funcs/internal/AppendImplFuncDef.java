/*
 * Defines a function whose result is the set of its first parameter with extra calculated fields
 * added. Three parallel lists describe those fields: their names in the result, the source fields
 * they come from, and a cardinality hint for each. The size estimate starts from the source set's
 * estimate and records a field distribution for each calculated field found in the result. The
 * field map passes through every source field that survives into the result, under its own name.
 */
package org.lanvira.kel.funcs.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.estimator.FieldDistribution;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.funcs.StdFuncDef;
import org.lanvira.kel.semantics.AbstractSet;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.types.BaseType;

public class AppendImplFuncDef extends StdFuncDef {
	static final int characteristics = PARAM0_IS_SET | IS_SUBSET_OF_PARAM0 | CAN_MAP_FIELDS;
	private List<String> calcFields   = new ArrayList<String>();
	private List<String> sourceFields = new ArrayList<String>();
	private List<Double> cardinalities = new ArrayList<Double>();
	private int addCharacteristics = 0;
	
	/**
	 * The three lists are read together by index in estimate, so sourceFields and cardinalities
	 * must be at least as long as calcFields.
	 */
	public AppendImplFuncDef(String name, boolean op, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass, List<String> calcFields, List<String> sourceFields, List<Double> cardinalities, int addCharacteristics, BaseType... paramTypes) {
		super(name, op, resultType.asUnnamedInEcl(), eclName, eclClass, paramTypes);
		this.calcFields = calcFields;
		this.sourceFields = sourceFields;
		this.cardinalities = cardinalities;
		this.addCharacteristics = addCharacteristics;
	}

	@Override
	public boolean has(int characteristic) {
		// The fixed mask and the per-instance addCharacteristics are checked together, so a bit
		// set in either one counts.
		return (characteristics & characteristic) != 0 ||
			   (addCharacteristics & characteristic) != 0;
	}

	@Override
	public QuerySize estimate(Apply thisFunc) {
		QuerySize sourceSize = QuerySizeEstimator.estimator.getEstimate(thisFunc.getChild(0));
		AbstractSet sourceSet = thisFunc.getChild(0).getSetFromType();
		AbstractSet set = thisFunc.getSetFromType();

		for (int i = 0; i < calcFields.size(); i++) {
			String name = calcFields.get(i);
			String sourceName = sourceFields.get(i);
			Field f = set.get(name);
			// Calculated fields that the result set does not contain are skipped.
			if (f != null) {
				Double cardinality = cardinalities.get(i);
				// -1 means: take the cardinality of the source field
				if (cardinality == null ||
					cardinality.doubleValue() == -1.0) {
					Field sf = sourceSet.get(sourceName);
					FieldDistribution sfd = sourceSize.getFieldDistribution(sf);
					if (sfd != null)
						cardinality = sfd.getCardinality();
				}

				// -2 means: one distinct value per source row
				if (cardinality != null && cardinality.doubleValue() == -2.0)
					cardinality = sourceSize.getRows();
				
				// A null hint, or one above the row count, falls back to the source row count; for
				// example, a hint of 500 over 200 source rows becomes 200.
				if (cardinality == null || cardinality > sourceSize.getRows())
					cardinality = sourceSize.getRows();

				// The distribution is added to the source estimate, which is then returned as this
				// function's estimate.
				sourceSize.addFieldDistribution(f, new FieldDistribution(cardinality, false));
			}
		}
		return sourceSize;
	}

	@Override
	public Map<String,String> buildFieldMap(Apply thisFunc) {
		Map<String,String> map = new HashMap<String,String>();
		AbstractSet set = thisFunc.getSetFromType();
		AbstractSet baseSet = thisFunc.getChild(0).getSetFromType();
		for (Field f : baseSet.getFields()) {
			// Only names present in both sets are kept, and each one maps to itself.
			if (set.get(f.getName()) != null)
				map.put(f.getName(), f.getName());
		}
		return map;
	}
}
