package org.lanvira.kel.transform.delivery;

import org.apache.commons.lang3.tuple.Pair;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Parameter;
import org.lanvira.kel.semantics.ProjectionBuilder;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.semantics.algebra.IndexUtils;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.tools.ChainedForwardNameMapper;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.transform.ExpRefListener;
import org.lanvira.kel.transform.ExpRefVisitor;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;

/*
 * Expression transformation that analyzes the query and table keys and replaces applicable subtrees
 * of the expression with index-based equivalents.
 * 
 * Filters and joins whose conditions can be satisfied by an index are replaced with an
 * equivalent subtree that reads the index and, where needed, its payload.
 */

public class UseIndexes extends ExpRefListener {
	private ArtifactManager artifacts;

	private UseIndexes(ArtifactManager artifacts) {
		this.artifacts = artifacts;
	}

	public static Exp update(Exp e, ArtifactManager artifacts) {
		UseIndexes updater = new UseIndexes(artifacts);

		return ExpRefVisitor.visit(e, updater);
	}

	protected Exp visit(Filter f) {
		Exp base = f.getBase();
		FormulaInfo info = FormulaClassifier.classifier.classify(f.getCond());
		IndexDefinition id = findBestIndex(base, base, info, false);

		if (id != null)
			return convertFilterToIndex(f, id);
		else
			return f;
	}

	protected Exp visit(Join j) {
		if (IndexUtils.isIndexable(j.getJoinType())) {
			// For a child semi join with the child on the right, the index is found on the
			// parent's entity (followToParent), while the condition fields are matched against the
			// child.
			if (j.isChildJoin() && (j.getJoinType() == Join.JoinType.SEMI) && j.isChildOnRight()) {
				Exp parent = j.getLeft();
				Exp child = j.getRight();
				Exp childCond = j.getChildJoinCond();
				
				if (childCond != null){
					FormulaInfo info = FormulaClassifier.classifier.classify(childCond);
					IndexDefinition id = findBestIndex(parent, child, info, true);
					
					if (id != null)
						return convertChildSemiJoinToIndex(j, childCond, id);
				}
			} else {
				// With NORMAL order the left side is read through the index, and the rebuilt join
				// uses REVERSED order.
				boolean reverse = (j.getJoinOrder() == Join.JoinOrder.NORMAL);
				TupleVarRef base = reverse ? j.getLeft() : j.getRight();
				// If the base variable's range is a filter, the index is chosen for the filter's
				// base, and the filter is applied again after the keyed join.
				Pair<TupleVarRef, Exp> revisedBase = splitBaseFilter(base);
				FormulaInfo info = FormulaClassifier.classifier.classify(j.getCond());
				IndexDefinition id = findBestIndex(revisedBase.getLeft(), base, info, false);

				if (id != null) {
					// Is this a lookup or a general join?
					QuerySize resultSize = QuerySizeEstimator.estimator.getEstimate(j);
					QuerySize baseSize = QuerySizeEstimator.estimator.getEstimate(base);

					// Keyed join only when the estimated result stays below 1% of the base rows.
					// For example, a base of 1,000,000 rows needs an estimate under 10,000.
					if (resultSize.getRows() < (baseSize.getRows() * MAX_INDEX_READ_RATIO))
						return convertJoinToKeyedJoin(j, reverse, id, revisedBase.getLeft(),
								revisedBase.getRight());
				}
			}
		}

		return super.visit(j);
	}

	// Returns the index whose leading keys best match the condition, or null if none match.
	private IndexDefinition findBestIndex(Exp indexBase, Exp condBase, FormulaInfo info, boolean followToParent) {
		EntityDeclaration entity = artifacts.getEntity(indexBase, followToParent);

		if (entity != null) {
			String bestScore = "";
			IndexDefinition bestMatch = null;

			for (IndexDefinition index : artifacts.getIndexes(entity)) {
				String score = scoreIndex(index, condBase, info);

				// The comparison is strict, so on equal scores the first index found stays chosen.
				// An index with no matching key never replaces the current best.
				if (score.compareTo(bestScore) > 0) {
					bestScore = score;
					bestMatch = index;
				}
			}

			return bestMatch;
		} else {
			return null;
		}
	}

	private String scoreIndex(IndexDefinition index, Exp base, FormulaInfo info) {
		int keymatches = 0;

		// Only a leading run of keys counts: scoring stops at the first key with no matching
		// field. Every matching field select adds one, so a key used twice counts twice.
		for (Field f : index.getKeys()) {
			boolean found = false;

			for (FieldSelect fs : info.fields) {
				if (fs.getSet().equals(base) && matches(fs.getBinding(), f)) {
					keymatches++;
					found = true;
				}
			}

			if (!found)
				break;
		}

		if (keymatches == 0)
			return "";
		else
			return String.format("%4d%4d", keymatches, 100 - index.getKeys().size()) + index.getName();
	}

	// We follow the trail of sources from the test field until we get to the matching
	// field or we run out of source links
	private boolean matches(Field f, Field test) {
		Field source;

		// Follows source links from test back toward f. Every step must keep the same name, and a
		// field that is its own source ends the walk.
		for (; (test != null) && !f.equals(test); test = source) {
			source = test.getSourceField(false);
			if (source == null)
				return false;
			if (!source.getName().equals(f.getName()))
				return false;
			if (source == test)
				return false; // prevent cycles
		}

		return true;
	}

	// Replaces the filtered base with an index reference, rebuilds the condition to
	// read that index, and then joins the result to the payload index.
	private Exp convertFilterToIndex(Filter fltr, IndexDefinition index) {
		Exp base = fltr.getBase();
		Exp newBase = addNewVar(index.asReference(base.getSource()));
		Exp newCond = Constant.t;

		for (Exp factor : fltr.getCond().getFactorList()) {
			Exp newFactor = buildIndexedFilterFactor(newBase, factor);

			// If any factor cannot be turned into an index read, the whole conversion is dropped
			// and the original filter is returned.
			if (newFactor != null)
				newCond = ExpUtils.createAnd(newFactor, newCond);
			else
				return fltr;
		}

		TupleVarRef newFilter = addNewVar(new Filter(newBase, newCond, fltr));

		return buildPayloadLookup(newFilter, index, fltr);
	}

	private Exp convertChildSemiJoinToIndex(Join j, Exp childCond, IndexDefinition index){
		// do optimized filter then a dedup (projection of keys)
		Exp base = j.getLeft();
		Exp newBase = addNewVar(index.asReference(base.getSource()));
		Exp newCond = Constant.t;

		for (Exp factor : childCond.getFactorList()) {
			Exp newFactor = buildIndexedFilterFactor(newBase, factor);

			if (newFactor != null)
				newCond = ExpUtils.createAnd(newFactor, newCond);
			else
				return j;
		}

		TupleVarRef filter = addNewVar(new Filter(newBase, newCond, j));
		ProjectionBuilder builder = new ProjectionBuilder();
		
		// The pass-through projection of the filtered index rows acts as the dedup before the
		// payload lookup.
		builder.passThru(filter, true);
		
		TupleVarRef deduped = addNewVar(builder.getProjection());

		return buildPayloadLookup(deduped, index, j);		
	}
	
	private Exp buildIndexedFilterFactor(Exp base, Exp factor) {
		if (IndexUtils.isIndexable(factor)) {
			FieldSelect fd = IndexUtils.getFieldChild(factor);
			Parameter p = IndexUtils.getParamChild(factor);
			Constant c = IndexUtils.getConstChild(factor);

			// An indexable factor needs a field select on one side and a parameter or constant on
			// the other.
			if ((fd == null) || ((p == null) && (c == null)))
				return null;

			Exp newFactor = null;

			if (!fd.getType().isFixedSized())
				newFactor = buildVarIndexRead(factor, base, (fd == factor.getLeft()));
			else
				newFactor = buildFixedIndexRead(factor, base, (fd == factor.getLeft()));

			return newFactor;
		} else {
			return null;
		}
	}

	// Joins the filtered index rows to the payload index on UID and projects the
	// result back to the type of the index's base.
	private Exp buildPayloadLookup(TupleVarRef filteredSet, IndexDefinition index, Exp orig) {
		IndexDefinition payloadIndex = artifacts.getPayloadIndex(index.getEntity());
		TupleVarRef payloadIndexRef = addNewVar(payloadIndex.asReference(orig.getSource()));
		Exp l = FieldSelect.createAndBind(filteredSet, "UID", orig.getSource());
		Exp r = FieldSelect.createAndBind(payloadIndexRef, "UID", orig.getSource());
		
		// The UID on the filtered side is made non-nullable before it is compared for equality
		// with the payload UID.
		if (l.isNullable())
			l = ExpUtils.CastToNonNullable(l);
		
		Exp joinCond = ExpUtils.createEquals(l, r);
		Exp j = new Join(filteredSet, payloadIndexRef, joinCond, Join.JoinType.INDEX, Join.JoinOrder.NORMAL, orig.getSource());
		Exp p = IndexUtils.buildNullCastProjection(addNewVar(j), index.getTypeOfBase());
		
		// Takes the original node's parent so the replacement fits in the same place in the tree.
		p.setParent(orig.getParent());

		return p;
	}

	private Pair<TupleVarRef, Exp> splitBaseFilter(TupleVarRef base){
		Exp range = findVar(base).getRange(true);
		
		if (range.getCode() == Exp.Codes.FILTER)
			return Pair.of((TupleVarRef) ((Filter) range).getBase(), range);
		else
			return Pair.of(base, null);
	}
	
	static final double MAX_INDEX_READ_RATIO = 0.01;
	
	// Replaces the join with a keyed join against the index:
	// 1) Find the base side of the join, which is read through the index
	// 2) Find the other side of the join, whose fields are matched against the index keys
	// 3) Build the keyed join condition, joining to the payload index if needed
	// 4) Re-apply any filter that was on the original base
	private Exp convertJoinToKeyedJoin(Join j, boolean reverse, IndexDefinition index, TupleVarRef base, Exp postFilter) {
		ChainedForwardNameMapper mapper = new ChainedForwardNameMapper();
		Exp origBase = reverse ? j.getLeft() : j.getRight();
		Exp filter = reverse ? j.getRight() : j.getLeft();
		TupleVarRef newBase = addNewVar(index.asReference(base.getSource()));
		Exp newCond = Constant.t;

		for (Exp factor : j.getCond().getFactorList()) {
			if (IndexUtils.isIndexable(factor)) {
				FieldSelect fsBase = IndexUtils.getFieldFor(factor, origBase);
				FieldSelect fsFilter = IndexUtils.getFieldFor(factor, filter);

				// A factor contributes only when one side is a field of the indexed base and the
				// other is a field of the opposite input.
				if ((fsBase != null) && (fsFilter != null)) {
					Exp newFactor = null;

					if (!fsBase.getType().isFixedSized())
						newFactor = buildVarIndexRead(factor, newBase, (fsBase == factor.getLeft()));
					else
						newFactor = buildFixedIndexRead(factor, newBase, (fsBase == factor.getLeft()));

					newCond = ExpUtils.createAnd(newCond, newFactor);
				} else
					return super.visit(j);
			} else
				return super.visit(j);
		}

		Join newJoin = new Join(
				reverse ? newBase : j.getLeft(),
				reverse ? j.getRight() : newBase,
				newCond,
				j.getJoinType(),
				reverse ? Join.JoinOrder.REVERSED : Join.JoinOrder.NORMAL,
				j.getSource());

		newJoin.setOption(Join.JoinOptions.KEYED, true);

		TupleVarRef newJoinRef = addNewVar(newJoin);
		Exp result = newJoinRef;

		// The mapper chains field mappings through the keyed join and, if one is added, the
		// payload join, so the post filter can be rebased onto the final projection.
		mapper.add(newJoin.getForwardMapper(!reverse), newBase);

		// The payload index is joined on UID only when the keyed join's rows lack fields the
		// original join produced.
		if (IndexUtils.needsPayload(newJoinRef, j)) {
			IndexDefinition payloadIndex = artifacts.getPayloadIndex(index.getEntity());
			TupleVarRef payloadIndexRef = addNewVar(payloadIndex.asReference(j.getSource()));
			Exp l = FieldSelect.createAndBind(result, "UID", j.getSource());
			Exp r = FieldSelect.createAndBind(payloadIndexRef, "UID", j.getSource());
			
			if (l.isNullable())
				l = ExpUtils.CastToNonNullable(l);
			
			Exp joinCond = ExpUtils.createEquals(l, r);
			Join payloadJoin = new Join(newJoinRef, payloadIndexRef, joinCond, Join.JoinType.INDEX, Join.JoinOrder.NORMAL,
					j.getSource());

			result = payloadJoin;
			
			mapper.add(payloadJoin.getForwardMapper(false), newJoinRef);
		}

		Exp pp = IndexUtils.buildNullCastProjection(result, j.getType());

		pp.setParent(j.getParent());
		
		if (postFilter != null){
			TupleVarRef ppRef = addNewVar(pp);
			TupleVariable filterBase = findVar(base);

			return mapper.rebase(postFilter, filterBase, ppRef, reverse ? j.getRight() : j.getLeft());
		}
		
		return pp;
	}

	// A variable-length key comparison needs to be done twice:
	// 1. A hash is applied to the first part of the string to find it in the dataset
	// 2. The full field value is matched against the string
	private Exp buildVarIndexRead(Exp factor, Exp newBase, boolean fieldOnLeft) {
		// The first part pairs FKey on the index field with HKey on the value. The second compares
		// VKey on the field with the raw value.
		Exp fixed = buildIndexRead(factor, fieldOnLeft, "KEL.Indexing.FKey", "KEL.Indexing.HKey", newBase);
		Exp var = buildIndexRead(factor, fieldOnLeft, "KEL.Indexing.VKey", null, newBase);

		return ExpUtils.createAnd(fixed, var);
	}

	private Exp buildFixedIndexRead(Exp factor, Exp newBase, boolean fieldOnLeft) {
		return buildIndexRead(factor, fieldOnLeft, "KEL.Indexing.Key", null, newBase);
	}

	private Exp buildIndexRead(Exp factor, boolean fieldOnLeft, String fieldFunc, String valueFunc, Exp newBase) {
		Exp left = fieldOnLeft ? convertKey(factor.getLeft(), fieldFunc, newBase) : convertValue(factor.getLeft(), valueFunc);
		Exp right = !fieldOnLeft ? convertKey(factor.getRight(), fieldFunc, newBase) : convertValue(factor.getRight(), valueFunc);

		// Key and value stay on the same sides as in the original factor.
		return Binder.bind("=", true, factor, left, right);
	}

	private Exp convertKey(Exp e, String func, Exp newBase) {
		e = e.stripNullCasts();
		
		// After null casts are stripped, the key side is assumed to be a FieldSelect, and it is
		// rebound by name onto the index reference.
		FieldSelect fs = (FieldSelect) e;
		FieldSelect newFs = FieldSelect.createAndBind(newBase, fs.getFieldName(), fs.getSource());

		return (func != null) ? ExpUtils.createFunc(func, newFs, newFs) : newFs;
	}

	private Exp convertValue(Exp e, String func) {
		e = e.stripNullCasts().clone();
		if (e.isNullable())
			e = ExpUtils.CastToNonNullable(e);
		
		return (func != null) ? ExpUtils.createFunc(func, e, e) : e;			
	}
}
