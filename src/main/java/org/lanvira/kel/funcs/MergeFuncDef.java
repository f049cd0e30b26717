/*
 * Describes a function whose parameters and result all take the first argument's type. bindParams
 * returns a copy, made through the private constructor, that records that type and the argument
 * count, and getParamTypes, setParamContext and createEcl read those fields. createEcl encodes
 * each argument, pads with empty ECL up to that count, and builds the op through createEclOp as
 * not nullable.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class MergeFuncDef extends FuncDef
{
    private Object eclName;
    private Class<? extends EclExp> eclClass;
    private BaseType resultType;
    private int paramCount;
    
    public MergeFuncDef(String name, Object eclName, Class<? extends EclExp> eclClass)
    {
        super(name, false);
        this.eclName = eclName;
        this.eclClass = eclClass;
    }

    private MergeFuncDef(MergeFuncDef proto, BaseType resultType, int paramCount)
    {
        this(proto.getName(), proto.eclName, proto.eclClass);
        this.resultType = resultType;
        this.paramCount = paramCount;
    }

    @Override
    public int scoreBinding(List<Exp> params)
    {
        return 0;
    }

    @Override
    public FuncDef bindParams(List<Exp> params)
    {
        // For three arguments of type T, the copy holds T and 3, so getParamTypes gives three T
        // entries; with no arguments it holds ErrorType.error and 1, and createEcl emits one empty
        // expression.
        return new MergeFuncDef(this, !params.isEmpty() ? params.get(0).getType() : ErrorType.error, !params.isEmpty() ? params.size() : 1);
    }

    @Override
    public BaseType getResultType()
    {
        return resultType;
    }

    @Override
    public boolean isDeduped(List<Exp> params)
    {
        // Only a single argument passes on its own dedup state; two or more are reported as not
        // deduped.
        if(params.size() == 0)
            return true;
        if(params.size() == 1)
            return params.get(0).isDeduped();
        return false;
    }
    
    @Override
    public void setParamContext(List<Exp> params)
    {
        for(Exp p : params)
            p.setContext(resultType);
    }

    @Override
    public BaseType[] getParamTypes()
    {
        BaseType result[] = new BaseType[paramCount];
        for(int i = 0; i < paramCount; i++)
            result[i] = resultType;
        return result;
    }

    @Override
    public EclExp createEcl(List<Exp> params, EclCont within)
    {
        EclExp eclParams[] = new EclExp[paramCount];
        for(int i = 0; i < paramCount; i++)
            if(i < params.size())
                eclParams[i] = params.get(i).toEcl(within);
            else
                eclParams[i] = new EclExp("");
        return createEclOp(eclName, false, eclClass, eclParams);
    }
}
