/*
 * Runs a fixed sequence of algebra rewrite passes chosen by stage: COMMON runs outer-join
 * optimization and then join reordering, while MAIN and DELIVERY both run join prefiltering
 * followed by condition pushdown. Each pass receives the previous pass's output.
 */
package org.lanvira.kel.transform.optimize;

import org.lanvira.kel.estimator.QuerySizeEstimator;
import org.lanvira.kel.semantics.exp.Exp;

public class OptimizeAlgebra {
  public enum Stage {
    COMMON,
    MAIN,
    DELIVERY
  };

  private Stage stage;
  private boolean logIntermediates = false;

  private ReorderJoinSides reorderJoins;
  private OptimizeOuterJoins optimizeOuterJoins;
  private PrefilterJoins prefilterJoins;
  private CondPushdown condPushdown;

  public OptimizeAlgebra(QuerySizeEstimator estimator, Stage stage, boolean logIntermediates) {
    this.stage = stage;
    this.logIntermediates = logIntermediates;
    reorderJoins = new ReorderJoinSides(estimator, logIntermediates);
    optimizeOuterJoins = new OptimizeOuterJoins(estimator, logIntermediates);
    prefilterJoins = new PrefilterJoins(logIntermediates);
    condPushdown = new CondPushdown(logIntermediates);
  }

  private Exp execute(Exp e) {
    if (stage == Stage.COMMON) {
      e = check(e, optimizeOuterJoins.rewrite(e), "OptimizeOuterJoins");
      e = check(e, reorderJoins.rewrite(e), "ReorderJoins");
    }

    if (stage == Stage.MAIN) {
      e = check(e, prefilterJoins.rewrite(e), "PrefilterJoins");
      e = check(e, condPushdown.rewrite(e), "CondPushdown");
    }

    if (stage == Stage.DELIVERY) {
      e = check(e, prefilterJoins.rewrite(e), "PrefilterJoins");
      e = check(e, condPushdown.rewrite(e), "CondPushdown");
    }

    return e;
  }

  /**
   * Change is judged by reference, so a pass that returns a new but equivalent tree is still
   * logged.
   */
  private Exp check(Exp original, Exp modified, String op) {
    if (original != modified && logIntermediates)
      modified.log(op);

    return modified;
  }

  /**
   * A fresh optimizer is built per call, so pass objects and their collected state, such as the
   * usage counts in condition pushdown, are not shared between calls.
   */
  public static Exp optimize(Exp e, QuerySizeEstimator estimator, Stage stage, boolean logIntermediates) {
    OptimizeAlgebra optimizer = new OptimizeAlgebra(estimator, stage, logIntermediates);
    return optimizer.execute(e);
  }
}
