/*
 * Expression that stands in for one that failed: it has no source location, its type is the error
 * type and it produces an empty ECL expression. The static instance exp can be shared instead of
 * making new ones.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.admin.SourceLocation;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class ErrorExp extends Exp
{
    public ErrorExp()
    {
        super(Exp.Codes.ERROR, (SourceLocation)null);
    }


    public static ErrorExp exp = new ErrorExp();

    @Override
    public void log(int indent)
    {
        log("ErrorExp", indent);
    }


    @Override
    public BaseType calcType()
    {
        return ErrorType.error;
    }


    @Override
    protected EclExp createEcl(EclCont within)
    {
        return new EclExp("");
    }

}
