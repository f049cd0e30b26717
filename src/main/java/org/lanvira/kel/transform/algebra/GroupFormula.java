/*
 * Rewrite rule that finds two factors in an alpha's qualifier whose classifications can be
 * grouped, and moves the first factor next to the second. test picks the pair and stores it in
 * toMove and where, and rewrite reads those fields. rewrite is therefore only meaningful right
 * after a successful test on the same instance. canCombine decides compatibility from the
 * FormulaClassifier type of each factor and of their combination.
 */
package org.lanvira.kel.transform.algebra;

import java.util.EnumSet;
import java.util.List;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.transform.RewriteRule;
import org.lanvira.kel.transform.algebra.FormulaInfo.FormulaType;

/**
 * Group two compatible factors of a qualifier together by moving
 * one factor next to the other:
 * 
 * f(x) AND ... AND g(x) -> ... AND (g(x) AND f(x))
 *
 */
public class GroupFormula extends RewriteRule<Alpha> {
    private Exp toMove;
    private Exp where;
    protected boolean test(Alpha e) {
        Exp q = e.getQualifier();
        // Factors are gathered allowing every formula type except MIXED. Pairs are tried in list
        // order, i before j, and the first compatible pair wins.
        List<Exp> factors = RewriteUtils.getFactorList(FormulaClassifier.classifier, q, EnumSet.complementOf(EnumSet.of(FormulaType.MIXED)));
        for(int i = 0; i < factors.size(); i++) { 
            for(int j = i + 1; j < factors.size(); j++) {
                Exp f1 = factors.get(i);
                Exp f2 = factors.get(j);
                if (canCombine(f1, f2)) {
                    toMove = f1;
                    where = f2;
                    return true;
                }
            }
        }
        return false;
    }
    protected Exp rewrite(Alpha e) {
        return ExpVisitor.visit(e, new ExpListener() {
            @Override
            protected Exp visit(Apply a) {
                // Matching uses identity, so only the exact factor objects found by test are
                // touched; the target factor becomes AND(where, toMove).
                if (a == where) {
                    return ExpUtils.createAnd(where, toMove);
                }
                else if (a.isAnd() && a.getLeft() == toMove) {
                    return a.getRight();
                }
                else if (a.isAnd() && a.getRight() == toMove) {
                    return a.getLeft();
                }
                return a;
            }
        });
    }
    private boolean canCombine(Exp f1, Exp f2) {
        FormulaInfo f1info = FormulaClassifier.classifier.classify(f1);
        FormulaInfo f2info = FormulaClassifier.classifier.classify(f2);
        FormulaType combined = FormulaClassifier.classifier.combine(f1info, f2info);
        // a selection combined into a selection can be grouped
        if ((f1info.type == FormulaType.SELECTION || f2info.type == FormulaType.SELECTION) &&
             combined == FormulaType.SELECTION) {
            return true;
        }
        // otherwise a selection can only be grouped into a child join
        if ((f1info.type == FormulaType.SELECTION || f2info.type == FormulaType.SELECTION)) {
            // Example: a SELECTION paired with a factor whose combination is EQUIJOIN is rejected
            // here, while one combining to CHILDJOIN passes on to the join checks below.
            if (!(combined == FormulaType.CHILDJOIN || combined == FormulaType.OUTERCHILDJOIN)) {
                return false;
            }
        }
        // grouping of joins is desirable
        if (combined == FormulaType.EQUIJOIN || combined == FormulaType.OUTERJOIN) {
            return true;
        }
        if (combined == FormulaType.CHILDJOIN || combined == FormulaType.OUTERCHILDJOIN) {
            return true;
        }
        // can only combine formulas of the same type
        else if (combined != FormulaType.MIXED && combined == f1info.type && combined == f2info.type) {
            return true;
        }
        else {
            return false;
        }
    }
}
