/*
 * Rewrite engine for alpha expressions that registers three rules under the ALPHA code, in this
 * order: range rewriting, open-quantifier rewriting, then regrouping of conjunctive qualifiers.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.transform.algebra.RewriteOpenQuantifier;
import org.lanvira.kel.transform.algebra.RewriteRangeAlpha;

public class MergeAlphas extends RewriteEngine
{
  private RewriteRangeAlpha rewriteRange;
  private RewriteOpenQuantifier rewriteQuantifier;

  public MergeAlphas()
  {
    rewriteRange = new RewriteRangeAlpha();
    rewriteQuantifier = new RewriteOpenQuantifier();

    this.addRule(Exp.Codes.ALPHA, rewriteRange);
    this.addRule(Exp.Codes.ALPHA, rewriteQuantifier);
    this.addRule(Exp.Codes.ALPHA, new RegroupConjunction());
  }

}
