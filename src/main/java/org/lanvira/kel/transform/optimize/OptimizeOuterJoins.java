package org.lanvira.kel.transform.optimize;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpRefListener;
import org.lanvira.kel.transform.ExpRefVisitor;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;

/**
 * The purpose of this expression rewrite is to optimize outer joins
 * by moving filters to the right side of outer joins.
 */
public class OptimizeOuterJoins extends ExpRefListener {
  public OptimizeOuterJoins(QuerySizeEstimator estimator, boolean logIntermediates) {
    this.estimator = estimator;
    this.logIntermediates = logIntermediates;
  }

  private QuerySizeEstimator estimator;
  private boolean logIntermediates;
  private List<JoinInfo> joins = new ArrayList();
  private boolean changed = true;
  private int loopCount = 0;

  private static final int MAX_LOOPS = 10;
  private static final double MAX_RELATIVE_SIZE = 0.50;

  /**
   * Repeats whole passes until one makes no change, at most MAX_LOOPS (10) times. If the tenth
   * pass still changed something, error 1021 is reported and the last result is returned.
   */
  public Exp rewrite(Exp e) {
    changed = true;
    loopCount = 0;
    while (changed && loopCount < MAX_LOOPS) {
      changed = false;
      joins.clear();
      loopCount++;
      e = ExpRefVisitor.visit(e, this);
    }

    // Iteration limit reached while still changing
    if (changed)
      ErrorManager.errors.report(Errors.INTERNAL_OOJ_RECUR, e.getSource());

    return e;
  }

  /**
   * MISSING: This code doesn't handle transitive references.  If we have
   * Filter(A, !isValid(x)) as Aover. B has a join with Aover, and C has a
   * normal outer Join with B. So the Filter(A, !isValid(x)) needs to be moved to C as well
   * Clue here will be nested deps for row in B.
   * (Fiter(A) has it too, but that is desirable)
   */
  @Override
  protected Exp visit(Join j, Stage s) {
    if (s == Stage.before) {
      if (j.getJoinType() == Join.JoinType.NESTED && !j.isChildJoin()) {
        QuerySize rhSize = estimator.getEstimate(j.getRight());
        QuerySize nestedSize = estimator.getEstimate(j, j.getJoinedField(false, null));
        // Recorded only when the estimate is under half the right side. For example, a right side
        // of 1000 rows and a nested result of 400 rows gives 400 < 500, so it is recorded.
        if (nestedSize.getRows() < rhSize.getRows() * MAX_RELATIVE_SIZE) {
          joins.add(new JoinInfo(j.getJoinType(), j.getLeft(), j.getCond(), j.getRight()));
        }
      }
      // Only optimize normal left only joins
      // We could add outer child joins, but that would require special logic to use child nodes
      else if (j.getJoinType() == Join.JoinType.OUTER && !j.isChildJoin()) {
        // It doesn't work to optimize against projected dataset because in theory, it could
        // reconsititute rows in the base dataset
        QuerySize rhSize = estimator.getEstimate(j.getRight());
        QuerySize joinedSize = estimator.getEstimate(j);
        if (joinedSize.getRows() < rhSize.getRows() * MAX_RELATIVE_SIZE) {
          joins.add(new JoinInfo(j.getJoinType(), j.getLeft(), j.getCond(), j.getRight()));
        }
      }

      // Record target in interior of join?
      TargetInfo target = findTargetInfo(j, false);
      if (target != null) {
        addJoinTarget(target, j.getLeft(), j, true);
        addJoinTarget(target, j.getRight(), j, false);
      }
    }

    return super.visit(j, s);
  }

  /**
   * Record possible references in filters
   */
  @Override
  protected Exp visit(Filter f, Stage s) {
    if (s == Stage.before) {
      TargetInfo target = findTargetInfo(f, false);
      if (target != null) {
        // A filter keeps its field names, so its base inherits the same field list.
        addFilterTarget(target, f.getBase());
      }
    }

    return super.visit(f, s);
  }

  /**
   * Record possible references in projections
   */
  @Override
  protected Exp visit(Projection p, Stage s) {
    if (s == Stage.before) {
      TargetInfo target = findTargetInfo(p, false);
      if (target != null) {
        addProjectTarget(target, p.getBase(), p);
      }
    }

    return super.visit(p, s);
  }

  /**
   * Check if value is target for filter join
   */
  @Override
  protected Exp visit(Exp e) {
    if (e.getCode() != Exp.Codes.TUPLEVARIABLE) {
      TargetInfo target = findTargetInfo(e, true);
      if (target != null) {
        // The join is removed before the size test, so a rejected candidate is not tried again.
        joins.remove(target.joinInfo);

        // We handle an exactly matched payload under join logic
        if (!target.target.equals(target.joinInfo.payload)
          || target.joinInfo.jt == Join.JoinType.NESTED
        ) {
          Exp filterjoin = createFilterJoin(target);

          QuerySize targetSize = estimator.getEstimate(target.target);
          QuerySize filteredSize = estimator.getEstimate(filterjoin);

          // Only use optimized join if it results in a sufficient reduction in size
          if (filteredSize.getRows() < targetSize.getRows() * MAX_RELATIVE_SIZE) {
            if (logIntermediates)
              filterjoin.log("Filter Join");

            changed = true;
            return filterjoin;
          }
          return e;
        }
      }
    }

    return super.visit(e);
  }

  /**
   * With bestOnly false, the first match in list order is returned. With true, the match with the
   * fewest estimated rows wins, and the earliest one wins a tie.
   */
  private TargetInfo findTargetInfo(Exp e, boolean bestOnly) {
    TargetInfo best = null;

    for (JoinInfo ji : joins) {
      for (TargetInfo ti : ji.possibleTargets) {
        if (matchTarget(ti.target, e)) {
          if (!bestOnly)
            return ti;

          if (best == null || (ti.size.getRows() < best.size.getRows()))
            best = ti;
        }
      }
    }

    return best;
  }

  private boolean matchTarget(Exp target, Exp test) {
    return matches(target, test);
  }

  /**
   * filter is the join's left side and payload its right. condFields lists the payload fields read
   * by cond, in the order found.
   */
  private class JoinInfo {
    public Join.JoinType jt;
    public Exp filter;
    public Exp payload;
    public Exp cond;
    public List<String> condFields = new ArrayList<>();
    public List<TargetInfo> possibleTargets = new ArrayList();

    public JoinInfo(Join.JoinType jt, Exp filter, Exp cond, Exp payload) {
      this.jt = jt;
      this.filter = filter;
      this.cond = cond;
      this.payload = payload;
      scanForFields(cond, payload);
      addInitialTarget(payload);
    }

    private void scanForFields(Exp cond, Exp set) {
      ExpSearcher searcher = new ExpSearcher() {
        @Override
        protected int visit(FieldSelect fs) {
          if (fs.getSet().equals(set))
            condFields.add(fs.getFieldName());
          return super.visit(fs);
        }
      };

      searcher.search(cond);
    }

    private void addInitialTarget(Exp payload) {
      addTarget(new TargetInfo(this, payload, condFields));
    }

    public void addTarget(TargetInfo t) {
      possibleTargets.add(t);
    }
  }

  /**
   * fields lines up by index with joinInfo.condFields, and adjustCond relies on this to swap each
   * payload field for its counterpart. Size is estimated once, at construction.
   */
  private class TargetInfo {
    public JoinInfo joinInfo;
    public Exp target;
    public List<String> fields;
    public QuerySize size;

    public TargetInfo(JoinInfo joinInfo, Exp target, List<String> fields) {
      this.joinInfo = joinInfo;
      this.target = target;
      this.fields = fields;

      size = estimator.getEstimate(target);
    }
  }

  /**
   * If any field has no mapping through the join, no target is added at all, because a partial
   * list would break the index alignment.
   */
  private void addJoinTarget(TargetInfo target, TupleVarRef base, Join j, boolean left) {
    List<String> newFields = new ArrayList<>();
    for (String name : target.fields) {
      Field newField = j.getMappedField(name, left);
      if (newField != null)
        newFields.add(newField.getName());
      else
        return;
    }

    target.joinInfo.addTarget(new TargetInfo(target.joinInfo, base, newFields));
  }

  private void addFilterTarget(TargetInfo target, Exp base) {
    target.joinInfo.addTarget(new TargetInfo(target.joinInfo, base, target.fields));
  }

  private void addProjectTarget(TargetInfo target, Exp base, Projection p) {
    List<String> newFields = new ArrayList<>();
    for (String name : target.fields) {
      Field newField = p.getMappedField(name, true);
      if (newField != null)
        newFields.add(newField.getName());
      else
        return;
    }

    target.joinInfo.addTarget(new TargetInfo(target.joinInfo, base, newFields));
  }

  /**
   * Builds a semi join that keeps the target rows with a match on the filter side under the
   * rewritten condition, and attaches it to the target's old parent.
   */
  private Exp createFilterJoin(TargetInfo target) {
    JoinInfo ji = target.joinInfo;
    assert target.target.getCode() == Exp.Codes.TUPLEVARIABLE : "Expected TupleVarRef as target expression in OptimizeOuterJoins";
    assert ji.filter.getCode() == Exp.Codes.TUPLEVARIABLE : "Expected TupleVarRef as filter expression in OptimizeOuterJoins";

    Exp parent = target.target.getParent();
    Exp newCond = adjustCond(ji.cond, ji.payload, ji.condFields, target.target, target.fields);

    TupleVarRef filterRef = (TupleVarRef)ji.filter;
    // If the filter reference has a fixup variable, the join uses that variable and the condition
    // is rebound to it.
    TupleVariable fixedFilter = findFixup(filterRef);
    if (fixedFilter != null) {
      TupleVariable filterVar = ExpUtils.findVar(filterRef, filterRef.getName());
      filterRef = new TupleVarRef(fixedFilter);
      newCond = ExpUtils.replaceVariable(newCond, filterVar, filterRef);
    }

    Join j = new Join((TupleVarRef)target.target, filterRef, newCond, Join.JoinType.SEMI, Join.JoinOrder.NORMAL, ji.filter.getSource());
    j.setParent(parent);

    return j;
  }

  // Replace base with dipper fields
  private Exp adjustCond(Exp e, Exp toReplace, List<String> toReplaceNames, Exp replaceWith, List<String> replaceWithNames) {
    ExpListener listener = new ExpListener() {
      // Change join condition
      @Override
      protected Exp visit(FieldSelect fs) {
        if (fs.getSet().equals(toReplace)) {
          // Payload fields that are not among condFields are left unchanged.
          int which = toReplaceNames.indexOf(fs.getFieldName());
          if (which >= 0)
            return FieldSelect.createAndBind(replaceWith, replaceWithNames.get(which), fs.getSource());
        }
        return super.visit(fs);
      }

      @Override
      protected Exp visit(Apply a) {
        if (a.isNormalOuterJoin()) {
          // Followup modifications we make may change the results from this join.
          // But in theory under this algebra, they should be legit
          return ExpUtils.createJoin(a.getChild(0), a.getChild(1), false, false);
        }
        else if (a.isExactOuterJoin()) {
          return ExpUtils.createJoin(a.getChild(0), a.getChild(1), false, true);
        }
        else if (a.isOuterChildJoin()) {
          return ExpUtils.createFunc("__CHILDJOIN__", a, a.getChild(0), a.getChild(1));
        }
        return super.visit(a);
      }
    };

    return ExpVisitor.visit(e, listener);
  }

}
