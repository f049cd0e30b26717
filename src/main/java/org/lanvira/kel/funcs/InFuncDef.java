/*
 * Describes an operator that tests a value against a set. scoreBinding accepts only when the
 * second argument is a set and otherwise returns TYPE_MULTIPLIER. bindParams takes the element
 * type from the set's single column, or else from its UID field, and returns a bound copy holding
 * testType and setType, which setParamContext and getParamTypes read. The result type is always
 * bool.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.Errors;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

// Similar to Switch
public class InFuncDef extends FuncDef {
    BaseType testType;
    BaseType setType;

    public InFuncDef(String name) {
        super(name, true);
    }

    @Override
    public int scoreBinding(List<Exp> params) {
        if (params.size() >= 2 && params.get(1).getType().isSetType())
            return 0;
        return TYPE_MULTIPLIER;
    }

    @Override
    public FuncDef bindParams(List<Exp> params) {
        // These defaults remain when there are fewer than two arguments or the second is not a
        // set; a set with several columns and no UID field also keeps them, after
        // SINGLE_COLUMN_SET_REQ is reported.
        setType = SetType.eset;
        testType = ErrorType.error;
        if (params.size() >= 2) {
            BaseType s = params.get(1).getType();
            if (s.isSetType()) {
                if (s.getSet().getCount() == 1) {
                    setType = s;
                    testType = s.getSet().get(0).getType();
                } else if (s.getSet().getUIDField() != null) {
                    setType = s;
                    testType = s.getSet().getUIDField().getType();
                } else {
                    ErrorManager.errors.report(Errors.SINGLE_COLUMN_SET_REQ, params.get(1).getSource());
                }
            }
            BaseType actualTestType = params.get(0).getType();
            if (!testType.isCompatible(actualTestType) && actualTestType.hasImplicitCast(testType))
                testType = actualTestType; // 1 in [1, 2.0] is valid, so the context here needs to be real
            // A reference element type is tested as a uid, keeping its null flavor.
            if (testType.isRef())
                testType = ValueType.uid.asNullable(testType.getNullFlavor());
        }
        InFuncDef boundDef = new InFuncDef(name);
        boundDef.testType = testType;
        boundDef.setType = setType.asSetType();
        return boundDef;
    }

    @Override
    public BaseType getResultType() {
        return ValueType.bool;
    }

    @Override
    public void setParamContext(List<Exp> params) {
        // The value takes testType, the set takes setType, and any further argument gets
        // ErrorType.error.
        for (int i = 0; i < params.size(); i++) {
            if (i == 0) {
                params.get(i).setContext(testType);
            } else if (i == 1) {
                params.get(i).setContext(setType);
            } else {
                params.get(i).setContext(ErrorType.error);
            }
        }
    }

    @Override
    public BaseType[] getParamTypes() {
        return new BaseType[] { testType, setType };
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within) {
        return null;
    }
}
