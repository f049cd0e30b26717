/*
 * Describes IF-style calls made of a test and two branches. bindParams derives one result type
 * from the branches and returns a new instance carrying it, and setParamContext, getParamTypes and
 * createEcl on that bound instance all read it. createEcl encodes a call named eclName, truncating
 * a nullable test and casting any branch whose type is not compatible with the result.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCast;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

public class IfFuncDef extends FuncDef {
    String eclName;
    /**
     * Set only by bindParams; until then it is null, so the bound copy is the instance to use
     * afterwards.
     */
    BaseType resultType;

    public IfFuncDef(String name, String eclName) {
        super(name, false); // IFs/switches are not valid as prefix or postfix
        this.eclName = eclName;
    }

    @Override
    public int scoreBinding(List<Exp> params) {
        return 1; // Favor if over ==, etc.
    }

    @Override
    public FuncDef bindParams(List<Exp> params) {
        resultType = SetType.set; // For errors
        if (params.size() <= 1) {
            resultType = ValueType.unk;
        } else if (params.size() == 2)
        {
            resultType = params.get(1).getType();
        } else {
            Exp l = params.get(1);
            Exp r = params.get(2);
            // With three or more arguments, the left branch's type is chosen only when the right
            // branch's type reports neither an implicit nor a nullable cast from it and it is not
            // a placeholder; otherwise the right type is used. Either nullable branch then makes
            // the result nullable, and arguments past the third do not affect the type.
            if (!r.getType().hasImplicitCast(l.getType()) && !r.getType().hasNullableCast(l.getType())
                    && !l.getType().isPlaceholder()) {
                resultType = l.getType();
            } else {
                resultType = r.getType();
            }
            if (l.isNullable() || r.isNullable())
                resultType = resultType.asNullable(BaseType.NullFlavor.NULLABLE);
        }
        IfFuncDef boundDef = new IfFuncDef(name, eclName);
        boundDef.resultType = resultType;
        return boundDef;
    }

    @Override
    public BaseType getResultType() {
        return this.resultType;
    }

    @Override
    public void setParamContext(List<Exp> params) {
        // The test takes ebool context, both branches take the bound result type, and any extra
        // argument gets ErrorType.error.
        for (int i = 0; i < params.size(); i++) {
            if (i == 0) {
                params.get(i).setContext(ValueType.ebool);
            } else if (i <= 2) {
                params.get(i).setContext(this.resultType);
            } else {
                params.get(i).setContext(ErrorType.error);
            }
        }
    }

    @Override
    public boolean isDeduped(List<Exp> params) {
        boolean deduped = true;
        // Every branch that is present must be deduped; with fewer than two arguments there is no
        // branch, and the answer is true.
        if (params.size() > 1) {
            deduped = deduped && params.get(1).isDeduped();
        }
        if (params.size() > 2) {
            deduped = deduped && params.get(2).isDeduped();
        }
        return deduped;
    }

    @Override
    public BaseType[] getParamTypes() {
        return new BaseType[] { ValueType.bool, this.resultType, this.resultType };
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within) {
        // Needs at least three arguments, since both branches are read by index.
        Exp test = params.get(0);
        EclExp testEcl = test.toEcl(within);
        if (test.isNullable())
            testEcl = EclNull.truncate(testEcl);
        EclExp a;
        if (resultType.isCompatible(params.get(1).getType()))
            a = params.get(1).toEcl(within);
        else
            a = new EclCast(resultType.getEclType(), params.get(1).toEcl(within), params.get(1).getType()
                    .isNullable());
        EclExp b;
        if (resultType.isCompatible(params.get(2).getType()))
            b = params.get(2).toEcl(within);
        else
            b = new EclCast(resultType.getEclType(), params.get(2).toEcl(within), params.get(2).getType()
                    .isNullable());
        return new EclCall(eclName, testEcl, a, b);
    }
}
