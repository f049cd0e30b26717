/*
 * Extends StdFuncDef to accept a variable number of arguments: surplus arguments reuse the last
 * declared type. bindParams fixes the count for a call, so later use of the bound copy no longer
 * depends on the argument list.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;

public class VarFuncDef extends StdFuncDef
{
    /**
     * -1 means the count is not yet bound and follows each call.
     */
    private int paramCount = -1;
    
	public VarFuncDef(String name, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass, BaseType... paramTypes)
	{
		super(name, false, resultType, eclName, eclClass, paramTypes);
	}

	public VarFuncDef(String name, BaseType resultType, Object eclName, Class<? extends EclExp> eclClass, boolean nullAware, BaseType... paramTypes)
	{
		super(name, false, resultType, eclName, eclClass, nullAware, paramTypes);
	}

	public VarFuncDef(VarFuncDef proto, int count)
	{
		super(proto);
		paramCount = count;
	}
	
	@Override
	protected int getParamCount(List<Exp> params)
	{
	    // When unbound, the count is the larger of the argument count and the declared length.
	    // With declared types (string, integer), 4 arguments give 4 and 1 argument gives 2.
	    return paramCount >= 0 ? paramCount : params.size() > paramTypes.length ? params.size() : paramTypes.length;
	}
	
	@Override
	protected BaseType getParamType(List<Exp> params, int i)
	{
	    // Index 3 with declared types (string, integer) resolves to integer.
	    return i < paramTypes.length ? paramTypes[i] : paramTypes[paramTypes.length-1];
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
		// Fixes the call's count in a new copy, so that scoring and ECL generation on the copy use
		// it.
		return new VarFuncDef(this, getParamCount(params));
	}

	@Override
	public BaseType[] getParamTypes()
	{
		// The list argument is null here. getParamType never reads it, and the bound copy answers
		// the count from paramCount.
		BaseType[] types = new BaseType[getParamCount(null)];
		for (int i=0; i<types.length; i++)
			types[i] = getParamType(null, i);
		return types;
	}
}
