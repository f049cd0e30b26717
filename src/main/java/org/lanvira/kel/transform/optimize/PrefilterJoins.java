/*
 * Rewrites an expression tree so that join inputs are filtered on nullable join keys before the
 * join runs. rewrite hands the tree to ExpRefVisitor, which calls visit(Join) for each join. visit
 * decides which sides may be filtered, prefilter collects key expressions from the join
 * condition's factors, and addFilter keeps only the keys that belong to that side and may be null.
 * Each filtered side becomes a new variable bound to a Filter node, and the join is rebuilt with
 * its condition rewritten to use the new variables.
 */
package org.lanvira.kel.transform.optimize;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.transform.ExpRefListener;
import org.lanvira.kel.transform.ExpRefVisitor;
import org.lanvira.kel.transform.algebra.FormulaClassifier;
import org.lanvira.kel.transform.algebra.FormulaInfo;
import org.lanvira.kel.transform.algebra.RewriteUtils;

public class PrefilterJoins extends ExpRefListener {
    /**
     * When true, each inserted Filter is logged.
     */
    private boolean logIntermediates;

    public PrefilterJoins(boolean logIntermediates) {
        this.logIntermediates = logIntermediates;
    }

    public Exp rewrite(Exp e) {
        return ExpRefVisitor.visit(e, this);
    }

    @Override
    protected Exp visit(Join j) {
        // Insert not-null filters on the join inputs for nullable join keys,
        // skipping the index side of keyed joins and the outer side of outer joins.
        if (!j.isChildJoin() && !j.isOuterChildJoin()) {
            TupleVarRef left = j.getLeft(), right = j.getRight();
            // For keyed inner joins, the index side is never wrapped; both sides are filtered only
            // for unkeyed ones.
            if (!j.isOuterJoin() && j.getJoinType() != Join.JoinType.SEMIFLAG) {
                if (j.hasOption(Join.JoinOptions.KEYED)) {
                    left = !left.equals(j.getIndexSide())?prefilter(j, left):left;
                    right = !right.equals(j.getIndexSide())?prefilter(j, right):right;
                } else {
                    left = prefilter(j, left);
                    right = prefilter(j, right);
                }
            } else {
                // For outer and SEMIFLAG joins, only the side that is not getOuterSide() may get a
                // filter.
                left = !left.equals(j.getOuterSide())?prefilter(j, left):left;
                right = !right.equals(j.getOuterSide())?prefilter(j, right):right;
            }
            // prefilter returns the same reference when it adds nothing, so identity shows whether
            // a rebuild is needed. The old condition names the unfiltered variables, so they are
            // replaced by the new ones.
            if (left != j.getLeft() || right != j.getRight()) {
                Exp cond = ExpUtils.replaceVariables(j.getCond(),
                        RewriteUtils.varListOf(j, j.getLeft(), j.getRight()),
                        RewriteUtils.expListOf(left, right));

                j = new Join(left, right, cond, j.getJoinType(), j.getJoinOrder(), j);
            }
        }

        return super.visit(j);
    }

    /**
     * Returns side unchanged when no factor yields a candidate key; otherwise returns a reference
     * to a new Filter over side.
     */
    private TupleVarRef prefilter(Join j, TupleVarRef side) {
        List<Exp> filters = new ArrayList<Exp>();

        for (Exp factor : j.getCond().getFactorList()) {
            FormulaInfo finfo = FormulaClassifier.classifier.classify(factor);

            if (finfo.type == FormulaInfo.FormulaType.EQUIJOIN || finfo.type == FormulaInfo.FormulaType.OUTERJOIN) {
                // For a plain equi- or outer-join factor, both operands are candidates. For a
                // NULL_AWARE exact factor, an operand is kept only when the opposite operand
                // cannot be null; e.g. x = y with y never null gives a filter on x alone.
                if (!factor.isFuncWith(FuncDef.NULL_AWARE)) {
                    addFilter(filters, factor.getLeft(), side);
                    addFilter(filters, factor.getRight(), side);
                } else if (factor.isExactJoin()) {
                    if (!RewriteUtils.mayBeNull(factor.getLeft())) {
                        addFilter(filters, factor.getRight(), side);
                    }
                    if (!RewriteUtils.mayBeNull(factor.getRight())) {
                        addFilter(filters, factor.getLeft(), side);
                    }
                }
            }
        }

        if (filters.size() > 0) {
            // Tests are ANDed in front of the true constant, so filters [a, b] give __NOTNULL__(b)
            // AND (__NOTNULL__(a) AND t).
            Exp cond = Constant.t;

            for (Exp e : filters) {
                Exp test = ExpUtils.createFunc("__NOTNULL__", e, e);
                cond = ExpUtils.createAnd(test, cond);
            }

            Filter f = new Filter(side, cond, side);
            if (logIntermediates) f.log("Inserting filter");
            
            // addNewVar binds the filter to a fresh variable whose reference replaces side.
            side = addNewVar(f);
        }

        return side;
    }

    /**
     * Adds e only if its type is nullable, it may be null, and side is one of its open variables,
     * so keys of the other input are skipped. No duplicate check is made: a key used in two
     * factors yields two tests.
     */
    private void addFilter(List<Exp> filters, Exp e, TupleVarRef side) {
        if (e.getType().isNullable() && RewriteUtils.mayBeNull(e)) {
            FormulaInfo einfo = FormulaClassifier.classifier.classify(e);
            if (einfo.openVars.contains(side)) {
                filters.add(e);
            }
        }
    }
}
