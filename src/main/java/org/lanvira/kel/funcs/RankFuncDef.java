/*
 * Defines a ranking aggregate in one of two forms: an n-tile form with a tile count and a list of
 * signed bucket numbers, and a weighted rank form with a direction flag. Each use at a call site
 * goes through scoreBinding, then bindParams, which returns a fresh copy carrying the numeric
 * aggType. setParamContext and getParamTypes read that aggType. The six-argument createEcl builds
 * a per-row ECL weight expression for one field number. The weight is zero for rows whose field
 * number differs.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclBinaryOp;
import org.lanvira.kel.ecl.EclBinaryOp.Op;
import org.lanvira.kel.ecl.EclCall;
import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.ecl.EclValue;
import org.lanvira.kel.funcs.internal.GroupedRankedFuncDef;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.SetType;
import org.lanvira.kel.types.ValueType;

public class RankFuncDef extends AggFuncDef
{
    /**
     * Flags reported through has(); the bound copies share this mask.
     */
    private static final int characteristics = PARAM1_IN_PARAM0_CONTEXT | PARAM0_IS_SET | FUNCTION_OF_GROUP | NAME_EXP_USING_FUNC | GROUP_WHEN_CLOSED;
	private int tiles;
	private int values[];
	private boolean ascending;

    /**
     * The values are signed. A positive value adds its bucket's weight and a negative one
     * subtracts it. needsWeight fills the flag slot that the copy constructor later refills from
     * needsValue.
     */
    public RankFuncDef(String name, boolean needsWeight, int tiles, int... values)
    {
        // signature for n-tiles, raw bucket spec
        super(name, true, needsWeight, true, false, true, (String)null, null, (BaseType[])null);
        this.tiles = tiles;
        this.values = values;
        ascending = true;
    }
    
    /**
     * tiles is 0 here, and createEcl uses that to choose the rank path over the n-tile path. The
     * value flag is passed as true.
     */
    public RankFuncDef(String name, boolean ascending)
    {
        // signature for weighted rank
        super(name, true, true, true, false, true, (String)null, null, (BaseType[])null);
        tiles = 0;
        values = null;
        this.ascending = ascending;
    }
    
	/**
	 * Copies tiles, values and direction from the prototype and adds the aggType chosen during
	 * binding.
	 */
	private RankFuncDef(RankFuncDef proto, BaseType aggType)
	{
	    super(proto.name, true, proto.needsValue, true, false, true, (String)null, null, (BaseType[])null);
		tiles = proto.tiles;
		values = proto.values;
		ascending = proto.ascending;
		this.aggType = aggType;
	}
	
    @Override
    public boolean has(int characteristic)
    {
        // True when any bit of the argument overlaps the mask. So a mask that mixes one listed
        // flag with an unlisted one still returns true.
        return (characteristic & characteristics) != 0;
    }
	
	@Override
	public boolean isNeedsValue()
	{
	    return needsValue;
	}
	
	@Override
	public int scoreBinding(List<Exp> params)
	{
		// Each parameter more or fewer than paramCount() costs COUNT_MULTIPLIER. The sum is kept
		// in a long and clamped to Integer.MAX_VALUE. Parameters past index 2 add only to the
		// count penalty.
		long score = (long) Math.abs(params.size() - paramCount())*(long) COUNT_MULTIPLIER;
		
		for (int i=0; i<params.size(); i++)
		{
			if (i == 0)
				score += scoreTypeMatch(GenericSetType.eset, params.get(i).getType());
			else if (i == 1 || i == 2) // 2 is for alternate signature - needs explicit value type
				score += scoreTypeMatch(ValueType.ereal, params.get(i).getType());
		}
		return (int) Math.min(score, Integer.MAX_VALUE);
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params)
	{
		if (params.size()>=2)
		{
			BaseType t = params.get(1).getType();
			// A second argument compatible with real makes the aggregate nreal. Anything else,
			// including a call with only the set, gives ninteger.
			t = t.isCompatible(ValueType.ereal) ? ValueType.nreal : ValueType.ninteger;
			return new RankFuncDef(this, t);
		}
		
		return new RankFuncDef(this, ValueType.ninteger);
	}
	
	@Override
	public void setParamContext(List<Exp> params)
	{
		// Surplus parameters get the error context. Index 2 is the explicit integer weight of the
		// alternate signature, and index 1 takes the bound aggType.
		int count = paramCount();
		for (int i=0; i<params.size(); i++)
		{
			Exp p = params.get(i);
			if (i >= count)
				p.setContext(ErrorType.error);
			else if (i==0)
				p.setContext(SetType.eset);
			else if (i == 2)
				p.setContext(ValueType.integer);
			else
				p.setContext(aggType);
		}
	}

	@Override
	public BaseType[] getParamTypes()
	{
		int count = paramCount();
		BaseType[] result = new BaseType[count];
		for (int i=0; i<count; i++)
			if (i==0)
				result[i] = SetType.eset;
			else if (i == 2)
				result[i] = ValueType.integer;
			else
				result[i] = aggType;
		return result;
	}

	@Override
	protected String getAggGroupName()
	{
	    return "RANK";
	}

	@Override
	public Exp createSimpleGroupedCalc(Projection def)
	{
        return Binder.bind(GroupedRankedFuncDef.class, def, def);
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within)
	{
		return new EclExp("");
	}
	
	/**
	 * Used instead of the four-argument overload to emit the per-field weight. normalize asks for
	 * the divisor: the n-tile form returns the tile count, and the rank form returns null.
	 */
	public EclExp createEcl(List<Exp> params, EclCont within, int fieldNumber, String fieldName, boolean normalize, boolean nullable)
	{
	    if (tiles > 0)
	    {
    	    if (!normalize)
    	    {
    	        EclExp weightExp = null;
    	        if (needsValue)
    	        {
    	            weightExp = createWeightExp(params.get(2).toEcl(within), fieldName);
    	        }
    	        else 
    	        {
    	            // With values {1, -3, 4} the loop builds NTileWeight(..,1,..) -
    	            // NTileWeight(..,3,..) + NTileWeight(..,4,..). The first term is taken as its
    	            // absolute value, and each later sign picks plus or minus.
    	            for (int value : values)
    	            {
    	                EclExp e = createWeightExp(new EclValue(value > 0 ? (long)value : -value), fieldName);
    	                if (weightExp == null)
    	                {
    	                    weightExp = e;
    	                }
    	                else
    	                {
    	                    EclBinaryOp.Op o = value > 0 ? Op.plus : Op.minus;
    	                    weightExp = new EclBinaryOp(weightExp, e, o);
    	                }
                    }
    	        }
    	        
    	        // The result has the form IF(fieldName.number = fieldNumber, weight, 0), so only
    	        // rows of this field contribute weight.
    	        EclExp fs = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("number"));
    	        EclExp test = new EclBinaryOp(Op.eq, fs, new EclValue(fieldNumber));
                EclExp cond = new EclCall("IF", test, weightExp, new EclValue(0L));
    	        
    	        return cond;
    	    }
    	    else
    	    {
    	        return new EclValue(tiles);
    	    }
	    }
	    else
	    {
	        if (!normalize)
	        {
	            // The weight comes from parameter 2 and is wrapped in the same field-number guard
	            // as the n-tile path.
	            EclExp weightExp = createRankExp(params.get(2).toEcl(within), fieldName);
	            return createFieldNumberTest(weightExp, fieldName, fieldNumber);
	        }
	        else
	        {
	            return null;
	        }
	    }
	}
	
	private EclExp createWeightExp(EclExp value, String fieldName)
	{
	    EclExp size = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("size"));
        EclExp pos = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("pos"));
        // The arguments are passed in this order: tile count, bucket value, then the field's size
        // and pos members.
        return new EclCall("KEL.Aggregates.NTileWeight", new EclValue(tiles), value, size, pos);
	}
	
	private EclExp createRankExp(EclExp value, String fieldName)
	{
	    EclExp size = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("size"));
        EclExp pos = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("pos"));
        // The ascending flag set by the constructor selects RankWeight, and false selects
        // RankWeightDown.
        return new EclCall(ascending ? "KEL.Aggregates.RankWeight" : "KEL.Aggregates.RankWeightDown", value, size, pos);	    
	}
	
	private EclExp createFieldNumberTest(EclExp value, String fieldName, int fieldNumber)
	{
        EclExp fs = new EclBinaryOp(Op.field, new EclExp(fieldName), new EclExp("number"));
        EclExp test = new EclBinaryOp(Op.eq, fs, new EclValue(fieldNumber));
        return new EclCall("IF", test, value, new EclValue(0L));
	}
}
