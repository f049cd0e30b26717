/*
 * Describes a function that binds to itself, declares no parameter types, gives each argument and
 * its result ErrorType.error, and encodes as an empty ECL expression.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class NullFuncDef extends FuncDef
{

    public NullFuncDef(String name, boolean op)
    {
        super(name, op);
    }

    @Override
    public FuncDef bindParams(List<Exp> params)
    {
        return this;
    }

    @Override
    public int scoreBinding(List<Exp> params)
    {
        // Each argument adds COUNT_MULTIPLIER: no arguments score 0 and one scores 1,000,000,000,
        // so only an empty list scores 0.
        return COUNT_MULTIPLIER * params.size();
    }

    @Override
    public void setParamContext(List<Exp> params)
    {
        for(Exp p : params)
            p.setContext(ErrorType.error);
    }

    @Override
    public BaseType getResultType()
    {
        return ErrorType.error;         // Not visible
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within)
    {
        return new EclExp("");         // Not visible
    }

    @Override
    public BaseType[] getParamTypes()
    {
        return new BaseType[0];
    }
}
