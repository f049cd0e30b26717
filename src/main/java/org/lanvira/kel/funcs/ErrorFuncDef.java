/*
 * Describes the __ERROR function, which getExpLabel labels ERROR: it declares no parameter types,
 * binds to itself unchanged, sets the context of every argument and of its own result to
 * ErrorType.error, and encodes as an empty ECL expression.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class ErrorFuncDef extends FuncDef
{
    public ErrorFuncDef()
    {
        super("__ERROR", false);
    }

    @Override
    public int scoreBinding(List<Exp> params)
    {
        // A fixed -1 for any arguments, lower than the 0 an exact type match earns in
        // scoreTypeMatch, and so below any sum of those penalties.
        return -1;
    }

    @Override
    public FuncDef bindParams(List<Exp> params)
    {
        return this;
    }

    @Override
    public BaseType getResultType()
    {
        return ErrorType.error;
    }

    @Override
    public void setParamContext(List<Exp> params)
    {
        for (Exp p : params)
            p.setContext(ErrorType.error);
    }

    @Override
    public BaseType[] getParamTypes()
    {
        return new BaseType[0];
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within)
    {
        return new EclExp("");
    }
}
