/*
 * Wraps a single row expression into a set. Binding takes the row's set and returns a non-nullable
 * SetType over it. Other input falls back to error types. The ECL is DATASET(row).
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.RowType;
import org.lanvira.kel.types.SetType;

public class ToSetFuncDef extends FuncDef
{
	RowType paramType;
	BaseType resultType;

	public ToSetFuncDef(String name)
	{
		super(name, false);
	}
	
	protected ToSetFuncDef(ToSetFuncDef proto, RowType paramType, BaseType resultType)
	{
		this(proto.name);
		this.paramType = paramType;
		this.resultType = resultType;
	}
	
	@Override
	public int scoreBinding(List<Exp> params)
	{
		// COUNT_MULTIPLIER for any count other than one, otherwise TYPE_MULTIPLIER when the
		// argument is not a row.
		if (params.size()!=1)
			return COUNT_MULTIPLIER;
		
		if (!(params.get(0).getType().isRow()))
			return TYPE_MULTIPLIER;
		
		return 0;
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
		RowType pType = null;
		BaseType rType = null;
		if (params.size()>=1 && params.get(0).getType().isRow())
		{
			pType = (RowType)params.get(0).getType();
			// The result is marked NOTNULLABLE whatever the row's nullability is.
			rType = new SetType(pType.getSet(), BaseType.NullFlavor.NOTNULLABLE);
		}
		else
		{
			// Non-row input binds to error types rather than failing.
			pType = RowType.error;
			rType = ErrorType.error;
		}
		
		return new ToSetFuncDef(this, pType, rType);
	}
	
	@Override
	public BaseType getResultType()
	{
		return resultType;
	}

	@Override
	public void setParamContext(List<Exp> params)
	{
	    for (int i=0; i<params.size(); i++)
	    	if (i==0)
	    		params.get(i).setContext(paramType);
	    	else
	    		params.get(i).setContext(ErrorType.error);
	}
	
	@Override
	public EclExp createEcl(List<Exp> params, EclCont within)
	{
		// Only the first argument is converted, because extra arguments were given the error
		// context.
		return new EclCall("DATASET", params.get(0).toEcl(within));
	}

	@Override
	public BaseType[] getParamTypes()
	{
		return new BaseType[] { paramType };
	}
}
