/*
 * Walks an expression tree and, for each join that is not a child join, may flip its join order
 * and may mark it as a lookup join, both from row estimates given by the QuerySizeEstimator. INNER
 * and OUTER joins are ordered first, then every such join goes through the lookup check, so that
 * check sees the order chosen by orderJoin. Changes are made on new Join copies built from the
 * original, never by mutating the visited join.
 */
package org.lanvira.kel.transform.optimize;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.estimator.QuerySize;
import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpVisitor;

public class ReorderJoinSides {
    private QuerySizeEstimator estimator;
    private boolean logIntermediates;

    /**
     * Slightly above 1 so nearly equal estimates keep NORMAL order: with l = 1000 and r =
     * 1000.00005 rows, r is not above 1000.0001, so no flip. A REVERSED join with equal sizes l =
     * r = 100 does flip, since 100 < 100.00001.
     */
    private static final double REORDER_RATIO = 1.0000001;

    /**
     * Estimated row count below which a side qualifies for the LOOKUP option; the comparison is
     * strict.
     */
    private static final double LOOKUP_THRESHOLD = 2500.0;

    public ReorderJoinSides(QuerySizeEstimator estimator, boolean logIntermediates) {
        this.estimator = estimator;
        this.logIntermediates = logIntermediates;
    }

    public Exp rewrite(Exp e) {
        ExpListener listener = new ExpListener() {
            @Override
            protected Exp visit(Join j) {
                if ((j.getJoinType() == Join.JoinType.INNER || j.getJoinType() == Join.JoinType.OUTER) && !j.isChildJoin()) {
                    j = orderJoin(j);
                }
                if (!j.isChildJoin()) {
                    j = checkLookupJoin(j);
                }
                return j;
            }
        };

        return ExpVisitor.visit(e, listener);
    }

    private Join orderJoin(Join j) {
        QuerySize l = estimator.getEstimate(j.getLeft());
        QuerySize r = estimator.getEstimate(j.getRight());

        // NORMAL becomes REVERSED when the right input is estimated larger; REVERSED becomes
        // NORMAL when it is estimated smaller.
        if ((r.getRows() > l.getRows() * REORDER_RATIO) && j.getJoinOrder() == Join.JoinOrder.NORMAL
                || (r.getRows() < l.getRows() * REORDER_RATIO) && j.getJoinOrder() == Join.JoinOrder.REVERSED) {

            if (logIntermediates) j.log("Reordering");

            j = new Join(
                    j.getLeft(),
                    j.getRight(),
                    j.getCond(),
                    j.getJoinType(),
                    j.getJoinOrder() == Join.JoinOrder.NORMAL? Join.JoinOrder.REVERSED: Join.JoinOrder.NORMAL,
                    j);
        }
        return j;
    }

    private Join checkLookupJoin(Join j) {
        // The CompilerProperties flag turns the lookup marking off entirely.
        if (!CompilerProperties.props.NO_LOOKUP_JOINS) {
            // NORMAL order tests the right input; REVERSED tests the left and also excludes OUTER
            // joins.
            if (j.getJoinOrder() == Join.JoinOrder.NORMAL) {
                QuerySize r = estimator.getEstimate(j.getRight());
                if (r.getRows() < LOOKUP_THRESHOLD) {
                    // A copy is made before setOption so the visited join keeps its options.
                    j = new Join(j.getLeft(), j.getRight(),
                            j.getCond(), j.getJoinType(), j.getJoinOrder(), j);
                    j.setOption(Join.JoinOptions.LOOKUP, true);
                }
            } else {
                QuerySize l = estimator.getEstimate(j.getLeft());
                if (l.getRows() < LOOKUP_THRESHOLD && j.getJoinType() != Join.JoinType.OUTER) {
                    j = new Join(j.getLeft(), j.getRight(),
                            j.getCond(), j.getJoinType(), j.getJoinOrder(), j);
                    j.setOption(Join.JoinOptions.LOOKUP, true);
                }                
            }
        }

        return j;
    }
}
