package org.lanvira.kel.transform.algebra;

import org.apache.commons.lang3.StringUtils;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.RewriteRule;
import org.lanvira.kel.types.ValueType;

/**
 * Re-write something like count(%S|P(x)%) 
 * example: count(%Customer|Customer.orderdate > '1995-03-15'%) > 0 
 * into exists ( %S|P(x)%) 
 * example: exist ( %Customer|Customer.orderdate  > '1995-03-15%)
 *
 */
public class RewriteCountToExists extends RewriteRule<Apply> {
    /**
     * Set by test and read by rewrite. A null range folds the comparison to a constant: false when
     * negate is set, true otherwise.
     */
    Exp range;
    boolean negate;  // exists or !exists

    @Override
    protected boolean test(Apply e) {
        if (e.getChildren().size() != 2) {
            return false;
        }

        // Count and constant may sit on either side. 0 means left, 1 means right, and -1 means not
        // found.
        int countSide = isCount(e.getLeft()) ? 0 : isCount(e.getRight()) ? 1 : -1;
        int constSide = isConst(e.getLeft()) ? 0 : isConst(e.getRight()) ? 1 : -1;
        if (!(countSide >= 0 && constSide >= 0))
            return false;
        // now we have count( ... ) <op> <value>
        Constant c = (Constant)e.getChild(constSide);
        Object value = c.getValue();
        boolean isStr = c.getType().equals(ValueType.string);
        boolean isInt = c.getType().equals(ValueType.integer);
        // Integer constants are held as Long.
        long intValue = (isInt && value != null) ? ((Long)value).longValue() : 0;
        String strValue = (isStr && value != null) ? (String)value : null;

        range = e.getChild(countSide).getChild(0);

        // Comparison with a null constant folds to false.
        if (value == null) {
            range = null;
            negate = true;
            return true;  // comparison with null, always false
        }
        if (e.isEquals() || e.isExactEquals() || e.isFunc("!!=")) {
            // A string "0" is treated the same as the integer 0.
            if ((isInt && intValue == 0) || (isStr && strValue.equals("0"))) { // count == 0
                negate = true; // !exists()
                return true;
            }
            // isNumeric accepts only digits, so strings such as "-1" or "1.5" also fold the
            // equality to false.
            if (isStr && !StringUtils.isNumeric(strValue)) {
                range = null;  // count never equals a non-numeric string
                negate = true;
                return true;
            }
            return false;
        }
        if (e.isNotEquals()) {
            if ((isInt && intValue == 0) || (isStr && strValue.equals("0"))) { // count != 0
                negate = false;  // exists()
                return true;
            }
            if (isStr && !StringUtils.isNumeric(strValue)) {
                negate = false;
                range = null;  // count always differs from a non-numeric string
                return true;
            }
        }
        // count > 0 becomes exists, and count > n for negative n is always true.
        // With count on the right, the operator is read in the mirrored direction.
        boolean swap = countSide == 1;
        if (e.isFunc(swap ? "<" : ">")) {
            if (isInt && intValue == 0) {
                negate = false; // exists()
                return true;
            } else if (isInt && intValue < 0) {
                negate = false;
                range = null; // count is never less than zero; evaluates true always.
                return true;
            }
        }
        if (e.isFunc(swap ? ">" : "<")) {
            // count < 0 or below is never true, and count < 1 means no element exists.
            if (isInt && intValue <= 0) {
                negate = true;
                range = null; // count is never less than zero
                return true;
            } else if (isInt && intValue == 1) {
                negate = true; // !exists()
                return true;
            }

        }
        if (e.isFunc(swap ? "<=" : ">=")) {
            // count >= 0 or below is always true, and count >= 1 means some element exists.
            if (isInt && intValue <= 0) {
                negate = false;
                range = null; // count is always >= zero
                return true;
            } else if (isInt && intValue == 1) {
                negate = false; // exists()
                return true;
            }
        }
        if (e.isFunc(swap ? ">=" : "<=")) {
            if (isInt && intValue == 0) {
                negate = true; // count <= 0  ==> count == 0 ==> !exists()
                return true;
            } else if (isInt && intValue < 0) {
                negate = true;
                range = null; // count is never less than zero
                return true;
            }
        }
        return false;
    }

    private boolean isCount(Exp e) {
        // Only a COUNT over a set qualifies. A count over a plain value is not rewritten.
        return e.isFunc("COUNT") && !e.getChild(0).getType().isValueType();
    }

    private boolean isConst(Exp e) {
        return e.getCode() == Exp.Codes.CONSTANT && 
               (e.getType().equals(ValueType.integer) || e.getType().equals(ValueType.string));
    }
    @Override
    protected Exp rewrite(Apply e) {
        if (range == null) {
            return negate ? Constant.f : Constant.t;
        }
        // Existential quantifier over a variable that ranges over the counted set.
        Exp exists = new Quantifier(true, new TupleVariable(range.getUniqueName(), range, range.getSource()), e.getSource());
        if (negate) {
          return ExpUtils.createOp("NOT", e, exists);
        }
        return exists;
    }

}
