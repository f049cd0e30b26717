/*
 * Rewrite rule that turns a left-nested chain of conjunctions in an alpha's qualifier into a
 * right-associated chain.
 */
package org.lanvira.kel.transform;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;

public class RegroupConjunction extends RewriteRule<Alpha>
{
  /**
   * Set by test and read by rewrite, so rewrite relies on test having just run on the same alpha.
   */
  Exp replacement = null;

  @Override
  protected boolean test(Alpha a)
  {
    Exp cond = normalize(a.getQualifier());
    // Identity comparison: normalize returns the same object when nothing changes, so an already
    // regrouped qualifier does not fire the rule.
    if (cond != a.getQualifier())
    {
      replacement = cond;
      return true;
    }
    return false;
  }

  @Override
  protected Exp rewrite(Alpha a)
  {
    return new Alpha(a.getTargets(), a.getVariables(), replacement, a);
  }

  // Regroups nested conjunctions into right-associated form; returns cond itself when nothing changes
  public static Exp normalize(Exp cond)
  {
    if (cond.isAnd())
    {
      Exp right = normalize(cond.getRight());
      Exp left = cond.getLeft();
      if (left.isAnd())
        return normalize(left, right);
      else if (right != cond.getRight())
        return ExpUtils.createAnd(left, right);
      else
        return cond;
    }
    else
    {
      return cond;
    }
  }

  /**
   * Folds left onto right from its inner right side outward; for left = (a and b) and right = c
   * this gives (b and c), then (a and (b and c)).
   */
  private static Exp normalize(Exp left, Exp right)
  {
    Exp leftRight = left.getRight();
    Exp leftLeft = left.getLeft();    
    right = (leftRight.isAnd() ? normalize(leftRight, right) : ExpUtils.createAnd(leftRight, right));
    return (leftLeft.isAnd() ? normalize(leftLeft, right) : ExpUtils.createAnd(leftLeft, right));
  }

}
