/*
 * Defines set functions that take a set, then a fixed list of extra typed parameters, then any
 * number of sort expressions. bindParams returns a copy that records the result type and how many
 * sort expressions the call has. createEcl emits a call to eclName. Rows whose nullable sort
 * fields are null are filtered out of the set first. The result is wrapped so that it becomes null
 * when any nullable fixed parameter is null.
 */
package org.lanvira.kel.funcs;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclBinaryOp.Op;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclDef;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclFilter;
import org.lanvira.kel.ecl.EclNull;
import org.lanvira.kel.ecl.EclVis;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.GenericValueType;
import org.lanvira.kel.types.SetType;

public class SortFuncDef extends FuncDef
{
	private static final int characteristics = VARPARAMS_IN_PARAM0_CONTEXT | PARAM0_IS_SET | CONSTANT_WHEN_CLOSED | WORKS_ON_CHILD_SETS | VARPARAMS_SORT;
	protected BaseType[] addlParams;
	private String eclName;
	private int sortExpCount;
	private BaseType resultType;

	public SortFuncDef(String name, String eclName, BaseType... addlParams)
	{
		super(name, false);
		this.eclName = eclName;
		this.addlParams = addlParams;
	}

	private SortFuncDef(SortFuncDef proto, BaseType resultType, int sortExpCount)
	{
		this(proto.name, proto.eclName, proto.addlParams);
		this.resultType = resultType;
		this.sortExpCount = sortExpCount;
	}
	
    @Override
    public boolean has(int characteristic)
    {
        return (characteristic & characteristics) != 0;
    }
	
	@Override
	public int getFixedParamCount()
	{
	    // The set plus the extra typed parameters. Anything past this count is a sort expression.
	    return addlParams.length + 1;
	}

	@Override
	public int scoreBinding(List<Exp> params)
	{
		// Any sort expression removes the count penalty. Without one, the penalty is |size - fixed
		// - 1| multiples: with one extra parameter (fixed 2), two arguments cost 1 and one
		// argument costs 2.
		int score =
			params.size() > getFixedParamCount() ? // allow for subsequent params to consume any remainder
			0 :
			Math.abs(params.size() - getFixedParamCount() - 1)*COUNT_MULTIPLIER;
		for (int i=0; i<params.size(); i++)
		    if (i < params.size())
		    {
    		    Exp p = params.get(i);
    		    if (i==0)
    		    {
    		        // A non-set first argument costs one TYPE_MULTIPLIER.
    		        if (!(p.getType().isSetType()))
    		            score += TYPE_MULTIPLIER;
    		    }
    		    else if (i <= addlParams.length)
    		        score += scoreTypeMatch(addlParams[i-1], p.getType());
    		    else
    		        score += scoreTypeMatch(GenericValueType.evalue, p.getType());
		    }
		return score;
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
	    // The result type is the set's type, or the range variable's type for an aggregate alpha.
	    // For sort(s, a, b) with no extra parameters, the sort count is 2.
	    if (AggUtils.isAggregateAlpha(params.get(0)))
		   return new SortFuncDef(this, AggUtils.extractAggregateRangeVarRef((Alpha)params.get(0)).getType(), params.size() - addlParams.length - 1);
	    else
	       return new SortFuncDef(this, params.get(0).getType(), params.size() - addlParams.length - 1);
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
	    {
	        Exp p = params.get(i);
    	    if (i==0)
    	        p.setContext(SetType.eset);
    	    else if (i <= addlParams.length)
    	        p.setContext(addlParams[i-1]);
    	    else
    	        p.setContext(GenericValueType.evalue);
	    }
	}

	@Override
	public boolean isDeduped(List<Exp> params)
	{
	    // Deduplication follows the set argument, and an empty list counts as deduped.
	    if (params.size() > 0)
	        return params.get(0).isDeduped();
	    else
	        return true;
	}
	
	@Override
	public EclExp createEcl(List<Exp> params, EclCont within)
	{
	    // A child aggregate is flattened into the range variable, the fixed parameters that are
	    // present, and every projection target, so the targets become the sort expressions.
	    if (AggUtils.isChildAggregateAlpha(params.get(0)))
	    {
	        Alpha range = (Alpha)params.get(0);
	        List<Exp> adjusted = new ArrayList<Exp>();
	        adjusted.add(AggUtils.extractAggregateRangeVarRef(range));
	        for (int i=1; i<getFixedParamCount(); i++)
	            if (i < params.size())
	                adjusted.add(params.get(i));
	        Projection p = (Projection)AggUtils.extractAggregateExp(range);
	        for (int i=0; i<p.getTargets().size(); i++)
	            adjusted.add(p.getTarget(i));
	        
	        params = adjusted;
	    }
	    
	    List<EclExp> eclParams = new ArrayList<EclExp>();
	    EclExp fieldCond = null;
		EclExp otherCond = null;
		for (int i=0; i<params.size(); i++)
			if (i < params.size())
			{
				Exp p = params.get(i);
				EclExp ecl = p.toEcl(within);
				// For a sort expression, the not-null test is applied to the field under any
				// __DESC__ wrappers. These tests are ANDed into the row filter.
				if (i >= this.getFixedParamCount())
				{
				    Exp raw = getRawField(p);
				    if (raw.isNullable())
				    {
				        EclExp term = EclNull.notNullTest(raw.toEcl(within));
				        fieldCond = fieldCond == null ? term : new EclBinaryOp(Op.and, false, fieldCond, term);
				    }
				}
				else if (p.isNullable())
				{
				    // Null tests on nullable fixed parameters, including the set, are ORed
				    // together to decide whether the result is null.
				    EclExp term = EclNull.nullTest(ecl);
				    otherCond = otherCond == null ? term : new EclBinaryOp(Op.or, false, otherCond, term);
				}
				// Truncation applies to every nullable parameter, whether it is a sort field or
				// fixed.
				if (p.isNullable())
					ecl = EclNull.truncate(ecl);
				eclParams.add(ecl);
			}
		EclExp[] eclParamsArray = eclParams.toArray(new EclExp[]{});
		
		// Replaces the set argument with the set filtered to rows whose sort fields are all
		// non-null.
		if (fieldCond != null)
		{
		    EclExp base = eclParamsArray[0];
		    if (params.get(0).isNullable())
		    {
    		    // A nullable set is first bound to a local definition named from the node id, and
    		    // the filter then reads that name.
    		    String name = "__BS" + params.get(0).getNodeId();
    		    EclDef def = new EclDef(name, EclVis.local, base);
    		    within.Add(def);
    		    base = new EclExp(name);
		    }
		    eclParamsArray[0] = new EclFilter(base, fieldCond);
		}
		EclExp call = createEclOp(eclName, false, EclCall.class, eclParamsArray);
		// With no nullable fixed parameter, the call is simply wrapped with createNull.
		if (resultType.isNullable())
		{
			if (otherCond != null)
				return EclNull.buildNull(call, otherCond);
			else
				return EclNull.createNull(call);
		}
		else
			return call;
	}
	
	private Exp getRawField(Exp f)
	{
	    // Unwraps nested __DESC__ calls through child 0. Any other expression is returned
	    // unchanged.
	    while (f.isFunc("__DESC__"))
	        f = f.getChild(0);
	    
	    return f;
	}

	@Override
	public BaseType[] getParamTypes()
	{
	    // The count matches the bound call: one set, the extra parameters, then one generic value
	    // per sort expression.
	    int count = 1 + addlParams.length + sortExpCount;
		BaseType[] result = new BaseType[count];
		for (int i=0; i<count; i++)
		    if (i==0)
		        result[i] = SetType.eset;
		    else if (i <= addlParams.length)
		        result[i] = addlParams[i-1];
		    else
		        result[i] = GenericValueType.evalue;
		return result;
	}
}
