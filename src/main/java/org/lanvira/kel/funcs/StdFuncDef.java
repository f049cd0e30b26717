/*
 * Defines a function with a fixed signature from a parameter type array, a result type, and an ECL
 * name and class. Binding keeps the same object, because nothing depends on the call. The
 * getParamCount and getParamType hooks drive scoring, contexts and ECL generation, and a subclass
 * can override them to change the arity.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;

public class StdFuncDef extends FuncDef
{
	BaseType[] paramTypes;
	BaseType resultType;
	Object eclName;
	Class<? extends EclExp> eclClass;
	boolean nullAware;

	/**
	 * nullAware stays false with this constructor.
	 */
	public StdFuncDef(String name, boolean op, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass, BaseType... paramTypes)
	{
		super(name, op);
		this.paramTypes = paramTypes;
		this.resultType = resultType;
		this.eclName = eclName;
		this.eclClass = eclClass;
	}
	
	public StdFuncDef(String name, boolean op, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass, boolean nullAware, BaseType... paramTypes)
	{
		this(name, op, resultType, eclName, eclClass, paramTypes);
		this.nullAware = nullAware;
	}
	
	/**
	 * Copies every setting, including nullAware, for subclasses that bind a new instance.
	 */
	protected StdFuncDef(StdFuncDef proto)
	{
		this(proto.name, proto.op, proto.resultType, proto.eclName, proto.eclClass, proto.nullAware, proto.paramTypes);
	}
	
    @Override
    public boolean has(int characteristic)
    {
        // 262144: null-aware characteristic
        if (characteristic == NULL_AWARE && nullAware)
            return true;
        // Any other characteristic, and NULL_AWARE when the flag is off, is answered by the base
        // class.
        return super.has(characteristic);
    }
	
	protected int getParamCount(List<Exp> params)
	{
	    return paramTypes.length;
	}
	
	protected BaseType getParamType(List<Exp> params, int i)
	{
	    return paramTypes[i];
	}

	@Override
	public int scoreBinding(List<Exp> params)
	{
		// Count penalty plus type matches for the declared positions that were supplied. It is
		// kept in a long and clamped to the int range.
		long score = (long) Math.abs(params.size() - getParamCount(params))*(long) COUNT_MULTIPLIER;
		for (int i=0; i<getParamCount(params); i++)
			if (i < params.size())
				score += scoreTypeMatch(getParamType(params, i), params.get(i).getType());
		return (int) Math.min(score, Integer.MAX_VALUE);
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
		return this;
	}
	
	@Override
	public void setParamContext(List<Exp> params)
	{
		for (int i=0; i<params.size(); i++)
			if (i < getParamCount(params))
				params.get(i).setContext(getParamType(params, i));
			else
				params.get(i).setContext(ErrorType.error);
	}
	
	@Override
	public BaseType getResultType()
	{
		return resultType;
	}
	
	@Override
	public EclExp createEcl(List<Exp> params, EclCont within)
	{
		// Missing arguments become empty expressions. The boolean passed to createEclOp is true
		// only when the function is not null-aware and areAllParamsTypesNullable holds for the
		// parameter types, and the result type is nullable.
		EclExp[] eclParams = new EclExp[getParamCount(params)];
		for (int i=0; i<getParamCount(params); i++)
			if (i < params.size())
				eclParams[i] = params.get(i).toEcl(within);
			else
				eclParams[i] = new EclExp("");
		return createEclOp(eclName, (!nullAware) && areAllParamsTypesNullable(paramTypes) && resultType.isNullable(), eclClass, eclParams);
	}

	@Override
	public BaseType[] getParamTypes()
	{
		return paramTypes;
	}
}
