/*
 * Defines counting aggregates with an integer result, built on AggFuncDef. A count that needs a
 * field is rewritten as a plain COUNT of a filtered set. A count with an extra filter condition is
 * rewritten as __COUNTIF over the encoded aggregate.
 */
package org.lanvira.kel.funcs;

import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ValueType;

public class CountFuncDef extends AggFuncDef
{
    public CountFuncDef(String name, boolean needsField, boolean nullableValues, boolean nullableSet, BaseType fieldType, Object eclName, String groupEclName) {
        super(name, needsField, false, nullableValues, nullableSet, nullableSet, ValueType.integer, fieldType, eclName, groupEclName);
    }

    public CountFuncDef(String name, boolean needsField, boolean nullableValues, boolean nullableSet, BaseType fieldType, Object eclName) {
        super(name, needsField, false, nullableValues, nullableSet, nullableSet, ValueType.integer, fieldType, eclName);
    }

    private CountFuncDef(AggFuncDef proto, BaseType aggType) {
        super(proto, aggType);
    }

    /**
     * Binding produces a CountFuncDef, so the bound copy keeps these rewrites.
     */
    protected FuncDef bindWith(AggFuncDef proto, BaseType aggType) {
        return new CountFuncDef(proto, aggType);
    }

    public Exp rewriteChildSet(Apply thisFunc) {
        if ( needsField ) {
            // The second child filters the first child's set, and COUNT is then applied to the
            // records that remain.
            Exp filtered = new Filter(thisFunc.getChild(0), thisFunc.getChild(1), thisFunc);
            return ExpUtils.createFunc("COUNT", thisFunc, filtered);
        }
        else {
            return thisFunc;
        }
    }

    public Apply rewriteWithFilter( Apply thisFunc, Exp filterCond ) {
        Exp newRange =  AggUtils.encodeAggregate(thisFunc.getChild(0), filterCond, thisFunc);
        // The condition is folded into the encoded range, so the constant true is passed as the
        // count condition.
        return ExpUtils.createFunc("__COUNTIF", thisFunc, newRange, Constant.t);
    }
}
