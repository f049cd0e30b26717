/*
 * Turns a set expression into its first row. It takes exactly one set argument. bindParams records
 * that set's type and a RowType built from its element set, and the ECL reads record 1 of the set.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclIndex;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.RowType;

public class ToRowFuncDef extends FuncDef
{
	GenericSetType paramType;
	RowType resultType;

	public ToRowFuncDef(String name)
	{
		super(name, false);
	}
	
	protected ToRowFuncDef(ToRowFuncDef proto, GenericSetType paramType, RowType resultType)
	{
		this(proto.name);
		this.paramType = paramType;
		this.resultType = resultType;
	}
	
	@Override
	public int scoreBinding(List<Exp> params)
	{
		// A wrong count returns COUNT_MULTIPLIER whatever the difference is, and it is checked
		// before the type. A non-set argument costs TYPE_MULTIPLIER.
		if (params.size()!=1)
			return COUNT_MULTIPLIER;
		
		if (!(params.get(0).getType().isSetType()))
			return TYPE_MULTIPLIER;
		
		return 0;
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
		GenericSetType pType = null;
		RowType rType  = null;
		// If the argument is missing or not a set, the generic set and RowType.error are used so
		// that binding still yields a definition.
		if (params.size()>=1 && params.get(0).getType().isSetType())
		{
			pType = (GenericSetType)params.get(0).getType();
			rType = new RowType(pType.getSet());
		}
		else
		{
			pType = GenericSetType.set;
			rType = RowType.error;
		}
		
		return new ToRowFuncDef(this, pType, rType);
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
		// ECL indexing starts at 1, so [1] is the first record.
		return new EclIndex(params.get(0).toEcl(within), new EclValue(1L));
	}

	@Override
	public BaseType[] getParamTypes()
	{
		return new BaseType[] { paramType };
	}
}
