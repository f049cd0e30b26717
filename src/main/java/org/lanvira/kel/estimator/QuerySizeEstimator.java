/*
 * Estimates the row count and per-field distributions (a QuerySize) of a KEL expression by
 * dispatching on the expression code and recursing into its sub-expressions, storing each computed
 * result in a cache keyed by expression. Selections and joins scale a base QuerySize by a
 * Selectivity derived from the condition's equalities and comparisons. Projections derive their
 * rows either from the base row count or from the product of their fields' cardinalities. One
 * shared instance lives in the static field, and reset() replaces it so that later callers start
 * with an empty cache.
 */
package org.lanvira.kel.estimator;

import java.util.HashMap;
import java.util.Map;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.EntityModel;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.Proxy;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.algebra.IndexDefinition;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.algebra.WrappedIndex;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.tools.WeakAttrCache;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;

/**
 * Estimates the cardinality of a given KEL expression
 */
public class QuerySizeEstimator
{
  /**
   * Results of calcEstimate per expression, so a sub-expression reached from several parents is
   * estimated once per estimator instance.
   */
  private WeakAttrCache<Exp, QuerySize> cache = new WeakAttrCache<Exp, QuerySize>();

  private static final boolean logSizes = true;

  // The constructor is private; use reset() to start with a fresh estimator
  public static QuerySizeEstimator estimator = new QuerySizeEstimator();

  private QuerySizeEstimator()
  {
  }

  /**
   * Swaps in a new instance with an empty cache; code that kept a reference to the old instance
   * keeps using the old cache.
   */
  public static void reset()
  {
    estimator = new QuerySizeEstimator();
  }

  public QuerySize getEstimate(Exp e)
  {
    // A null result means the expression has not been estimated yet by this instance.
    QuerySize estimate = cache.get(e);
    if(estimate == null)
    {
      // calcEstimate recurses through getEstimate, so sub-expressions are cached before their
      // parent is stored here.
      estimate = calcEstimate(e);
      e.log(estimate.toString());
      cache.put(e, estimate);
    }

    return estimate;

  }

  /**
   * Estimate the size of the child dataset field f of an expression
   */
  public QuerySize getEstimate(Exp e, Field f)
  {
    // The base estimate comes from the cache, and the field's nested dataset estimate is read from
    // it.
    QuerySize base = getEstimate(e);
    return estimateChildDataset(base, f);
  }

  private QuerySize calcEstimate(Exp e)
  {
    // Both TUPLEVARIABLE and VARRANGEREF resolve through the declaring variable's range; any other
    // code yields a fresh QuerySize with its own defaults.
    switch(e.getCode())
    {
    case FILTER:
      return estimate((Filter)e);
    case JOIN:
      return estimate((Join)e);
    case PROJECTION:
      return estimate((Projection)e);
    case FIELDSELECT:
      return estimate((FieldSelect)e);
    case REFERENCE:
      return estimate((Reference)e);
    case TUPLEVARIABLE:
      return estimate((TupleVarRef)e);
    case VARRANGEREF:
      return estimate((TupleVarRef)e);
    case ALPHA:
      return estimate((Alpha)e);
    case APPLY:
      return estimate((Apply)e);
    default:
      return new QuerySize();

    }
  }

  private QuerySize estimate(Alpha a)
  {
    // A qualifier that is literally true leaves the targets' estimate unchanged; any other
    // qualifier scales it by the qualifier's selectivity.
    QuerySize baseEstimate = getEstimate(a.getTargets());
    if(!a.getQualifier().isTrue())
      return estimateSelection(baseEstimate, a.getQualifier(), a);
    else
      return baseEstimate;
  }
  
  private QuerySize estimate(TupleVarRef ref)
  {
    // The variable's declaration is located by name, and its range expression supplies the
    // estimate.
    return estimate(ExpUtils.findVar(ref, ref.getName()));
  }
  
  private QuerySize estimate(TupleVariable v)
  {
    return getEstimate(v.getRange());
  }

  private QuerySize estimate(Reference r)
  {
    // Each definition kind has its own source; a WrappedIndex is unwrapped to its index, whose
    // base expression is then estimated, and an unrecognised definition gets a fresh QuerySize.
    SemanticElement def = r.getDef();
    if(def instanceof EntityDeclaration)
      return estimate((EntityDeclaration)def);
    if(def instanceof EntityModel)
      return estimate((EntityModel)def);
    if(def instanceof Proxy)
      return estimate((Proxy)def);
    if(def instanceof IndexDefinition)
      return estimate((IndexDefinition)def);
    if(def instanceof WrappedIndex)
      return estimate(((WrappedIndex)def).getIndex());
    return new QuerySize();
  }

  private QuerySize estimate(EntityDeclaration entity)
  {
    return QuerySizeDefaults.defaultEntitySize(entity);
  }

  private QuerySize estimate(EntityModel model)
  {
    // A top-level model (no parent) uses its entity's default size; nested models use the
    // sub-model default.
    if(model.getParent() == null)
      return estimate(model.getEntity());
    else
      return QuerySizeDefaults.defaultSubModelSize(model);
  }

  private QuerySize estimate(Proxy p)
  {
    // Only an expression target can be estimated; any other target yields a fresh QuerySize.
    SemanticElement t = p.getTarget();
    if(t instanceof Exp)
      return getEstimate((Exp)t);
    else
      return new QuerySize();
  }

  private QuerySize estimate(IndexDefinition i)
  {
    Exp base = i.getBase();
    return getEstimate(base);
  }

  private QuerySize estimate(FieldSelect fs)
  {
    // Only set-typed bindings have a dataset size: it is the nested estimate for that field inside
    // the owning set's estimate.
    Field binding = fs.getBinding();
    if(binding.getType().isSetType())
    {
      QuerySize baseEstimate = getEstimate(fs.getSet());
      return estimateChildDataset(baseEstimate, binding);
    }
    else
      return new QuerySize(); //TODO: scalars?

  }

  private QuerySize estimateChildDataset(QuerySize base, Field f)
  {
    return base.getNested(f);
  }

  private QuerySize estimate(Projection p)
  {
    // Simple mode copies the base row count; it is used for every non-dedup kind, and for dedup
    // kinds only when isFullProjection holds, otherwise rows are derived from field cardinalities.
    switch(p.getKind())
    {
    case DEDUP:
    case DEDUP_INTERNAL:
      return estimateProjection(p, p.isFullProjection());

    default:
      return estimateProjection(p, true);
    }
  }

  public QuerySize estimateProjection(Projection p, boolean simple)
  {
    return calcCardinality(p, simple);
  }

  public QuerySize estimateRow(Projection p)
  {
    // The clone is taken so that applyRows(1.0) acts on it rather than on the instance held in the
    // cache.
    QuerySize size = getEstimate(p).clone();
    size.applyRows(1.0);
    return size;
  }

  private QuerySize estimate(Join j)
  {
    // Join types without their own case are estimated as a plain join over the condition.
    switch(j.getJoinType())
    {
    case SEMI:
      return estimateSemiJoin(j);
    case SEMIFLAG:
      return estimateSemiFlagJoin(j);
    case NESTED:
      return estimateNestedJoin(j);
    case OUTER:
      return estimateOuterJoin(j);
    default:
      return estimateJoin(j);
    }
  }

  private QuerySize estimateNestedJoin(Join j)
  {
    // The result keeps the left side's rows, and the joined field nf carries a nested size: left
    // crossed with right, scaled by the condition's selectivity.
    QuerySize left = getEstimate(j.getLeft());
    QuerySize right = getEstimate(j.getRight());
    Selectivity sel = calcSelectivity(left, right, j.getLeft(), j.getRight(), j.getCond(), j);
    Field nf = j.getJoinedField(false, null);
    QuerySize result = left.applySemiJoin(j);
    result.addNested(nf, left.applyCrossJoin(j, right).applySelectivity(sel));
    return result;
  }

  private QuerySize estimateSemiFlagJoin(Join j)
  {
    // Left's rows are kept, and the joined flag field gets a boolean distribution.
    QuerySize result = getEstimate(j.getLeft()).applySemiJoin(j);
    result.addFieldDistribution(j.getJoinedField(false, null), FieldDistribution.bool);
    return result;
  }

  private QuerySize estimateSemiJoin(Join j)
  {
    // Uses getJoinSideEstimate so that, for a child join, the right side is the nested dataset of
    // left.
    QuerySize left = getJoinSideEstimate(j, true);
    QuerySize right = getJoinSideEstimate(j, false);
    Selectivity sel = calcSelectivity(left, right, j.getLeft(), j.getRight(), j.getCond(), j);

    // When ExpUtils.isSubsetOf holds for left against right on the equality source fields gathered
    // in sel, left's semi-join estimate is returned unscaled; otherwise it is scaled by sel.
    if(ExpUtils.isSubsetOf(j.getLeft(), j.getRight(), sel.getSourceEqualityFields(true),
        sel.getSourceEqualityFields(false)))
    {
      return left.applySemiJoin(j);
    }
    else
    {
      return left.applySemiJoin(j).applySelectivity(sel);// depending on implementation could be less than left cardinality
    }

  }

  private QuerySize estimateJoin(Join j)
  {
    QuerySize left = getJoinSideEstimate(j, true);
    QuerySize right = getJoinSideEstimate(j, false);
    Selectivity sel = calcSelectivity(left, right, j.getLeft(), j.getRight(), j.getCond(), j);

    if(ExpUtils.isSubsetOf(j.getLeft(), j.getRight(), sel.getSourceEqualityFields(true),
        sel.getSourceEqualityFields(false)))
    {
      // With left a subset of right on the equality fields, sel becomes 1 over right's rows; for
      // 50 right rows that is 0.02, so each left row is taken to match one right row.
      sel.setValue(1.0 / right.getRows());
    }
    else if(ExpUtils.isSubsetOf(j.getRight(), j.getLeft(), sel.getSourceEqualityFields(false),
        sel.getSourceEqualityFields(true)))
    {
      // This is the mirror case: right a subset of left gives 1 over left's rows.
      sel.setValue(1.0 / left.getRows());
    }

    return left.applyCrossJoin(j, right).applySelectivity(sel);
  }

  private QuerySize estimateOuterJoin(Join j)
  {
    QuerySize left = getJoinSideEstimate(j, true);
    QuerySize right = getJoinSideEstimate(j, false);
    Selectivity sel = calcSelectivity(left, right, j.getLeft(), j.getRight(), j.getCond(), j);

    // The selectivity is floored at 1 over right's rows, so each left row keeps at least one
    // match; with 200 right rows, a computed 0.001 is raised to 0.005.
    if(sel.getValue() < (1.0 / right.getRows()))
      sel.setValue(1.0 / right.getRows());

    if(ExpUtils.isSubsetOf(j.getRight(), j.getLeft(), sel.getSourceEqualityFields(false),
        sel.getSourceEqualityFields(true)))
    {
      // When right is a subset of left, the floor 1 over left's rows also applies if it is larger.
      if(1.0 / left.getRows() > sel.getValue())
        sel.setValue(1.0 / left.getRows());
    }

    return left.applyCrossJoin(j, right).applySelectivity(sel);
  }

  private QuerySize getJoinSideEstimate(Join j, boolean left)
  {
    if(left)
      return getEstimate(j.getLeft());
    else
    {
      // For a child join, the right side is the left estimate's nested dataset for the child-join
      // field, not the estimate of j.getRight().
      if(j.isChildJoin())
        return getEstimate(j.getLeft(), j.getChildJoinField());
      else
        return getEstimate(j.getRight());
    }
  }

  private QuerySize estimate(Filter f)
  {
    // The condition's selectivity is measured against the base's own field distributions.
    return estimateSelection(getEstimate(f.getBase()), f.getCond(), f.getBase());
  }

  private QuerySize estimateSelection(QuerySize base, Exp qualifier, Exp baseExp)
  {
    Selectivity s = calcSelectivity(base, qualifier);
    return base.clone().applySelectivity(s);// scale a copy of the base by the qualifier's selectivity
  }

  private QuerySize estimate(Apply a)
  {
    // Only functions flagged PARAM0_IS_SET supply their own estimate; other calls get a fresh
    // QuerySize.
    if(a.isFuncWith(FuncDef.PARAM0_IS_SET))
      return a.getFunc().estimate(a);
    else
      return new QuerySize();
  }

  // ---------------- Sub-functionality: Selectivity estimation -------------------

  /*
   * The following methods compute the Selectivity of a selection formula
   */
  private Selectivity calcSelectivity(QuerySize base, Exp e)
  {
    // A fresh Selectivity starts at 1.0, so a predicate that is not recognised leaves the base
    // unscaled.
    Selectivity result = new Selectivity();
    calcSelectivity(base, e, result);
    return result;
  }

  private void calcSelectivity(QuerySize base, Exp e, Selectivity sel)
  {
    // Predicates that are not AND, OR, equality or comparison leave sel untouched.
    if(e.isAnd())
      calcSelectivityAND(base, e, sel);
    else if(e.isOr())
      calcSelectivityOR(base, e, sel);
    else if(e.isEquals() || e.isExactEquals())
      calcSelectivityEQ(base, e, sel);
    else if(e.isCompare())
      calcSelectivityCMP(base, e, sel);

  }

  private void calcSelectivityAND(QuerySize base, Exp e, Selectivity sel)
  {
    // The left operand fills sel in place, and the right operand is computed separately and merged
    // by conjunction; for example, 0.1 and 0.5 give 0.05.
    calcSelectivity(base, e.getLeft(), sel);
    Selectivity right = calcSelectivity(base, e.getRight());
    sel.mergeConj(right);
  }

  // TODO: Revisit this formula
  private void calcSelectivityOR(QuerySize base, Exp e, Selectivity sel)
  {
    // Disjunction sums the two values, capped at 1.0; for example, 0.3 and 0.9 give 1.0.
    calcSelectivity(base, e.getLeft(), sel);
    Selectivity right = calcSelectivity(base, e.getRight());
    sel.mergeDisj(right);
  }

  // TODO: take into account field info
  private void calcSelectivityEQ(QuerySize base, Exp e, Selectivity sel)
  {
    // An equality with a KEL.Indexing.FKey call on either side sets the value to 1.0, so it causes
    // no reduction.
    if(e.getLeft().isFunc("KEL.Indexing.FKey") || e.getRight().isFunc("KEL.Indexing.FKey"))
    {
      sel.setValue(1.0);
    }
    else
    {
      // Look for a single field on either side of equals
      Field lf = findField(e.getLeft());
      Field rf = findField(e.getRight());

      // A field is used only when exactly one side is a plain field select; both sides or neither
      // falls back to the default calculation selectivity.
      Field f = (lf != null && rf == null) ? lf : (rf != null && lf == null) ? rf : null;

      if(f != null)
      {
        FieldDistribution dist = base.getFieldDistribution(f);
        // The value is 1 over the field's distinct count; a field with 20 distinct values gives
        // 0.05.
        sel.setValue(1.0 / dist.getCardinality());
        sel.addEquality(f.getName(), true, f.getName());
      }
      else
      {
        sel.setValue(QuerySizeDefaults.defaultCalculationSelectivity());
      }
    }
  }

  private void calcSelectivityCMP(QuerySize base, Exp e, Selectivity sel)
  {
    // The left operand is tried first; if neither side is a field select, sel is left unchanged.
    Field f = findField(e.getLeft());
    if(f == null)
      f = findField(e.getRight());

    if(f != null)
    {
      sel.setValue(QuerySizeDefaults.defaultCompareSelectivity());
      sel.addCompare(f.getName());
    }
  }

  private Field findField(Exp e)
  {
    // Only a plain field select, after stripping casts and key wrappers, counts as a field.
    e = stripCasts(e);
    if(e.getCode() == Exp.Codes.FIELDSELECT)
    {
      FieldSelect fs = (FieldSelect)e;
      return fs.getBinding();
    }
    else
      return null;
  }

  private Exp stripCasts(Exp e)
  {
    // Null casts are removed first, then a Key or VKey call is replaced by its left operand.
    e = e.stripNullCasts();

    if(e.isFunc("KEL.Indexing.Key") || e.isFunc("KEL.Indexing.VKey"))
      e = e.getLeft();
    return e;
  }

  // ---------------- Sub-functionality: Field matching -------------------
  private Selectivity calcSelectivity(QuerySize left, QuerySize right, TupleVarRef leftVar, TupleVarRef rightVar, Exp cond,
      Join j)
  {
    Selectivity sel = new Selectivity();
    calcSelectivity(left, right, leftVar, rightVar, cond, j, sel);
    return sel;
  }

  private void calcSelectivity(QuerySize left, QuerySize right, TupleVarRef leftVar, TupleVarRef rightVar, Exp cond, Join j,
      Selectivity sel)
  {
    // A condition classified as constant or selection is estimated against the side whose variable
    // appears among its open variables, which is left when leftVar is present and right otherwise.
    FormulaInfo info = FormulaClassifier.classifier.classify(cond);
    if(info.type == FormulaInfo.FormulaType.CONSTANT || info.type == FormulaInfo.FormulaType.SELECTION)
    {
      calcSelectivity(info.openVars.contains(leftVar) ? left : right, cond, sel);
    }
    else if(cond.isAnd())
    { // push selectivity through left to right
      calcSelectivityAND(left, right, leftVar, rightVar, cond, j, sel);
    }
    else if(cond.isChildJoin() || cond.isOuterChildJoin())
    {
      // The child-join test comes before the equality test, so child-join conditions never reach
      // the equality branch.
      calcSelectivityChild(left, leftVar, j, sel);
    }
    else if(cond.isEquals() || cond.isExactEquals())
    {
      calcSelectivityEQ(left, right, leftVar, rightVar, cond, j, sel);
    }
    else if(cond.isOuterJoin() || cond.isOuterChildJoin())
    {
      // Non-child outer-join conditions take the same equality-based path.
      calcSelectivityEQ(left, right, leftVar, rightVar, cond, j, sel);
    }
    else if(cond.isCompare())
    {
      calcSelectivityCMP(left, right, leftVar, rightVar, cond, j, sel);
    }
  }

  private void calcSelectivityAND(QuerySize left, QuerySize right, TupleVarRef leftVar, TupleVarRef rightVar, Exp cond,
      Join j, Selectivity sel)
  {
    // The left conjunct fills sel in place; the right conjunct is computed separately and combined
    // by conjunction.
    calcSelectivity(left, right, leftVar, rightVar, cond.getLeft(), j, sel);
    Selectivity rsel = calcSelectivity(left, right, leftVar, rightVar, cond.getRight(), j);
    sel.mergeConj(rsel);
  }

  private void calcSelectivityChild(QuerySize left, TupleVarRef leftVar, Join j, Selectivity sel)
  {
    // The right side is the left estimate's nested dataset for the child-join field.
    QuerySize right = getEstimate(leftVar, j.getChildJoinField());

    if(j.getJoinType() == Join.JoinType.SEMI)
    {
      if(left.getRows() > right.getRows())
      {
        // Semi child joins keep the nested-to-parent ratio when the parent has more rows; for 1000
        // parent rows and 200 nested rows the value is 0.2.
        sel.setValue((right.getRows() / left.getRows()));
      }
      else
      {
        sel.setValue(1.0);
      }
    }
    else
    {
      sel.setValue(1.0 / left.getRows()); // left will have the same number of rows
    }
  }

  private void calcSelectivityEQ(QuerySize left, QuerySize right, TupleVarRef leftVar, TupleVarRef rightVar, Exp cond,
      Join j, Selectivity sel)
  {
    // Each side needs a field select on its own tuple variable; otherwise the default complex-join
    // selectivity is used.
    Field lf = findFieldFromCond(leftVar, cond);
    Field rf = findFieldFromCond(rightVar, cond);

    if(lf != null && rf != null)
    {
      FieldDistribution ldist = left.getFieldDistribution(lf);
      FieldDistribution rdist = right.getFieldDistribution(rf);

      // On equal cardinalities both mindist and maxdist are rdist.
      FieldDistribution mindist = ldist.getCardinality() < rdist.getCardinality() ? ldist : rdist;
      FieldDistribution maxdist = ldist.getCardinality() > rdist.getCardinality() ? ldist : rdist;
      double value;
      if(j.getJoinType() == Join.JoinType.SEMI)
      {
        // For a semi join with 100 distinct left values and 40 distinct right values, the value is
        // 40/100 = 0.4.
        value = mindist.getCardinality() / ldist.getCardinality();
      }
      else
      {
        // Other joins use 1 over the larger distinct count; with 100 and 40 distinct values that
        // is 0.01.
        value = 1.0 / maxdist.getCardinality();
      }
      sel.setValue(value);
      // connect joined field and respective name of child expression
      Field ljf = j.getJoinedField(true, lf.getName());// returns field from join type RECORD
      if(ljf != null)
      {
        // The source field names recorded here are what estimateSemiJoin, estimateJoin and
        // estimateOuterJoin pass to ExpUtils.isSubsetOf.
        sel.addEquality(ljf.getName(), mindist.getCardinality(), true, lf.getName());
      }
      Field rjf = j.getJoinedField(false, rf.getName());
      if(rjf != null)
      {
        sel.addEquality(rjf.getName(), mindist.getCardinality(), false, rf.getName());
      }
    }
    else
    {
      sel.setValue(QuerySizeDefaults.defaultComplexJoinSelectivity());
    }
  }

  private void calcSelectivityCMP(QuerySize left, QuerySize right, TupleVarRef leftVar, TupleVarRef rightVar, Exp cond,
      Join j, Selectivity sel)
  {
    Field lf = findFieldFromCond(leftVar, cond);
    Field rf = findFieldFromCond(rightVar, cond);
    // Each side with a joined field sets the same default compare value, so a condition with
    // fields on both sides is not counted twice.
    if(lf != null)
    {
      Field jlf = j.getJoinedField(true, lf.getName());
      if(jlf != null)
      {
        sel.setValue(QuerySizeDefaults.defaultCompareSelectivity());
        sel.addCompare(jlf.getName());
      }
    }
    if(rf != null)
    {
      Field jrf = j.getJoinedField(false, rf.getName());
      if(jrf != null)
      {
        sel.setValue(QuerySizeDefaults.defaultCompareSelectivity());
        sel.addCompare(jrf.getName());
      }
    }
  }

  private Field findFieldFromCond(TupleVarRef ref, Exp e)
  {
    // The first operand that is a field select on ref's variable wins.
    Field f = findField(ref, e.getLeft());
    if(f != null)
    {
      return f;
    }
    f = findField(ref, e.getRight());
    return f;
  }

  private Field findField(TupleVarRef ref, Exp e)
  {
    e = stripCasts(e);
    if(e.getCode() == Exp.Codes.FIELDSELECT)
    {
      FieldSelect fs = (FieldSelect)e;
      // A field select counts only when its set expression equals ref itself.
      if(fs.getSet().equals(ref))
        return fs.getBinding();
      else
        return null;
    }
    else
      return null;
  }

  // ---------------- Sub-functionality: Cardinality estimation -------------------

  private QuerySize calcCardinality(Projection p, boolean simple)
  {
    // ns collects the output distributions, and fields tracks every field already accounted for,
    // including the source fields of calculated targets.
    QuerySize ns = new QuerySize();

    QuerySize base = getEstimate(p.getBase());

    int uidFieldCount = 0;
    int nonUidFieldCount = 0;
    // In non-simple mode rows start at 1.0 and are multiplied by each target's effective
    // cardinality; for targets of 10 and 5 the result is 50.
    Double rows = (simple ? base.getRows() : 1.0);// rows start at 1.0, then increase by multiplying subfield factors
    Map<Field, FieldDistribution> fields = new HashMap<Field, FieldDistribution>();

    for(int i = 0; i < p.getTargets().size(); i++)
    {
      Exp t = p.getTarget(i);
      Field tf = p.getSet().get(i);

      // The fields map is passed so that calculated targets do not multiply in fields already
      // counted by earlier targets.
      FieldDistribution tc = calcCardinality(base, t, fields);
      if(tc.isUid())
        uidFieldCount++;
      else
        nonUidFieldCount++;

      // nonUidFieldCount already includes the current target, so once it exceeds
      // maxProjectFieldsWithDefaults, each further non-uid target whose cardinality came from
      // defaults is replaced by a restrictive default.
      if(tc.hasSourceFlag(EstimateSourceFlag.CARDINALITY_FROM_DEFAULTS) && !tc.isUid()
          && (nonUidFieldCount) > QuerySizeDefaults.maxProjectFieldsWithDefaults())
      {
        // Very defensive defaults here... we need to be fairly restrictive of how large potentially
        // large unknown datasets can grow by adding more fields...
        tc = QuerySizeDefaults.adjustedFieldDistributionDefaultForProjection();
      }

      if(!simple)
      {
        rows *= tc.getEffectiveCardinality();// rows are calculated from product of fields' effective cardinality
      }

      ns.addFieldDistribution(tf, tc);
      // Output fields and the source fields of calculated targets are both recorded, so
      // calcRemovedFields and later targets see them.
      fields.put(tf, tc);
      fields.putAll(tc.getSources());
    }

    if(!simple) // it is obtained from the product between the rows and the product of the fields
                // cardinalities
    {
      // If the row count reaches the base row count, cap the rows using default heuristics.
      if(rows.compareTo(base.getRows()) >= 0)
      {
        // When the product reaches the base row count (for example, 5000 against 3000), rows are
        // capped by a default based on the fraction of base fields dropped and on whether any uid
        // field is kept.
        double removedRatio = calcRemovedFields(base, fields);
        rows = QuerySizeDefaults.maxProjectionSize(base, removedRatio, uidFieldCount > 0);
      }

      //
      // Propagate changes to (grouped) aggregate counts 
      //
      for(Map.Entry<Field, FieldDistribution> e : ns.getFieldDistributions().entrySet())
      {
        // Grouped aggregate cardinalities are multiplied by the row count, truncated to a long.
        if(e.getValue().isGroupedAgg())
          e.getValue().setCardinality(e.getValue().getCardinality() * rows.longValue());
      }
    }

    // Limit cardinality of fields to row count
    // (Most groupings built from joins will trigger this. Consider making a more judicious
    // "calculateCardinality" function in FieldDistribution...)
    for(Map.Entry<Field, FieldDistribution> e : ns.getFieldDistributions().entrySet())
    {
      // No field may claim more distinct values than the projection has rows; rows is truncated by
      // longValue, so 2.7 becomes 2.
      e.getValue().limitCardinality(rows.longValue());
    }

    // At this point, the rows has been calculcated. 
    ns.setRows(rows.longValue());

    return ns;
  }

  private FieldDistribution calcCardinality(QuerySize base, Exp t, Map<Field, FieldDistribution> fields)
  {
    if(t.getType().isSetType() && !t.getType().isRef())
      return new FieldDistribution(1.0, false); // sets always count as 1 (TODO: Strictly, this
                                              // isn't true (may be more than 1) for dis-'d sets,
                                              // but the query here equates refs to IDs (numbers),
                                              // which makes the projection discount the set 
                                              // references...
    else if(t.getCode() == Exp.Codes.FIELDSELECT)
      return calcSimpleCardinality(base, (FieldSelect)t);
    else
      return calcCalculatedCardinality(base, t, fields);
  }

  private FieldDistribution calcSimpleCardinality(QuerySize base, FieldSelect fs)
  {
    // A plain field select reuses the base's distribution for its bound field.
    return base.getFieldDistribution(fs.getBinding());
  }

  /*
   * Compute cardinality for sub-query. The function searches for all
   * field references in a sub-query and attempts to obtain the
   * most optimistic estimate combining cardinality from the
   * fields involved.
   * 
   * If an involved field is discribed as "grouped" (such as a
   * prior group-by of counts), then no further factoring takes
   * place; i.e., there's no attempt to mix out- and in-scope
   * cardinality estimates.
   * 
   * Every field is considered for the cardinality product **once**.
   * 
   * If it has already been considered on an outer scope (such that the
   * "fields" map contains it), then it doesn't update the effectiveCardinality.
   */
  private FieldDistribution calcCalculatedCardinality(final QuerySize base, Exp t, final Map<Field, FieldDistribution> fields)
  {
    // The search multiplies dist's cardinality by that of each distinct field referenced;
    // effective cardinality grows only for fields absent from the fields map, so with a(10)
    // already counted and b(5) new, the cardinality is 50 and the effective cardinality is 5.
    final FieldDistribution dist = new FieldDistribution(1.0, false);

    ExpSearcher searcher = new ExpSearcher() {
      @Override
      protected int visit(Apply a)
      {
        // A group function call sets the grouped-aggregate flag when its first child is literally
        // true, and returns without calling super.visit.
        if(a.isFuncWith(FuncDef.FUNCTION_OF_GROUP))
        {
          if(a.getChild(0).isTrue())
            dist.setGroupedAgg(true);
          return 2;
        }
        return super.visit(a);
      }

      @Override
      protected int visit(FieldSelect fs)
      {
        Field f = fs.getBinding();
        
        // hasSource ensures that a field referenced several times in one expression is multiplied
        // in only once.
        if(!dist.hasSource(f))
        {
          FieldDistribution fdist = base.getFieldDistribution(f);
          double effCardinality = dist.getEffectiveCardinality();
          dist.setCardinality(dist.getCardinality() * fdist.getCardinality());
          if(!fields.containsKey(f))
            dist.setEffectiveCardinality(effCardinality * fdist.getCardinality());
          dist.addSource(f, fdist);
        }

        return super.visit(fs);// TODO are there more kinds of traversing here?
      }
    };

    searcher.search(t);
    // Marks the distribution as computed from an expression rather than copied from a field.
    dist.setCalculated(true);

    return dist;
  }

  private double calcRemovedFields(QuerySize base, Map<Field, FieldDistribution> fields)
  {
    // Returns the fraction of the base's fields not kept in the projection; with 8 base fields of
    // which 2 are kept, it gives 0.75.
    int total = 0;
    int removed = 0;
    for(Map.Entry<Field, FieldDistribution> e : base.getFieldDistributions().entrySet())
    {
      Field f = e.getKey();
      ++total;
      if(!fields.containsKey(f))
        ++removed;
    }
    return (double)removed / total;

  }

}
