package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.funcs.Binder;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Rewrites an aggregate over a child set of the current record so that it ranges explicitly over
 * that child set.
 */
public class RewriteSelfAggregate extends RewriteRule<Alpha>
{
	private Apply toRewrite;
	private ChildSetHelper helper = null;

	@Override
	protected boolean test(Alpha a)
	{
		// Reset so a helper from an earlier test() is never reused.
		helper = null;
		ExpSearcher searcher = new ExpSearcher()
		{
			@Override
			protected int visit(Apply agg)
			{
				if (agg.isFuncWith(FuncDef.WORKS_ON_CHILD_SETS, FuncDef.PARAM0_IS_SET))
				{
					helper = new ChildSetHelper(agg);
					if (helper.isChildSetOp())
					{
						toRewrite = agg;					
						return 1;
					}
				}
				return super.visit(agg);
			}
		};
		
		// The targets are searched before the qualifier, so a match in the targets wins.
		toRewrite = (Apply)searcher.search(a.getTargets());
		if (toRewrite == null)
			toRewrite = (Apply)searcher.search(a.getQualifier());
		
		return toRewrite != null;
	}

	@Override
	protected Exp rewrite(Alpha a)
	{	
		Apply agg;

		if (helper.isSetOnly())
		{
			//
			// Simplest case - an aggregate on a set, with no filter etc
			//
			// agg(THIS.child) => 
			//     agg($M1 in ChildSet($this))
			//
			Exp base = helper.buildRange(true);		
			agg = Binder.bind(toRewrite.getFunc().getName(), toRewrite.getFunc().isOp(), toRewrite, base);
		}
		else
		{
			//
			// Aggregate with a filter on the child: build the child range and
			// re-encode the aggregate expression over it
			//
			Exp base = helper.buildRange(false);
			
			Exp aggExp = AggUtils.extractAggregateExp(toRewrite);
			Alpha aggAlpha = (Alpha)toRewrite.getChild(0);
			TupleVariable aggVariable = AggUtils.extractAggregateRangeVar(toRewrite);
			
			// Add all variables needed BEFORE extracting qualifier so constraints on any subset of the lhs are visible in rhs
			List<TupleVariable> vars = new ArrayList<TupleVariable>();
			vars.addAll(aggAlpha.getVariables());
			vars.add(helper.buildAdjustedChildVar());
			// The aggregate's own range variable is replaced by the adjusted child variable added
			// above.
			vars.remove(aggVariable);

			// A base that is not a tuple variable is bound to a fresh variable, so the aggregate
			// can refer to it by reference.
			if (base.getCode() != Exp.Codes.TUPLEVARIABLE)
			{
				TupleVariable baseVar = new TupleVariable(base.getUniqueName(), base, base.getSource());
				base = new TupleVarRef(baseVar);
				vars.add(baseVar); // aggVariable will also match here, so must add after that removal
			}		
			
			aggExp = ExpUtils.replaceVariable(aggExp, aggVariable, base);
			Exp range = AggUtils.encodeChildAggregate(aggExp, base, vars, toRewrite);
			
			// Child 0 is replaced by the rebuilt range, and the other parameters are carried over.
			List<Exp> params = new ArrayList<Exp>();
			params.add(range);
			
			if (toRewrite.isFuncWith(FuncDef.PARAM1_IN_PARAM0_CONTEXT))
			{
				params.add(Constant.t);			
				
				// If there is a criteria parameter, add it
				if (toRewrite.getChild(2) != null)
					params.add(toRewrite.getChild(2));
				
			} else if (toRewrite.isFuncWith(FuncDef.VARPARAMS_IN_PARAM0_CONTEXT))
			{
				for (int i = 1; i < toRewrite.getFixedParamCount(); i++)
				{
					params.add(toRewrite.getChild(i));
				}
			}
		
			agg = Binder.bind(toRewrite.getFunc().getName(), toRewrite.getFunc().isOp(), toRewrite, params);
		}
		
		// The rebuilt aggregate is substituted for the original, and the projection variable is
		// then recomputed for the changed Alpha.
		a = (Alpha)ExpUtils.replace(a, toRewrite, toRewrite.getFunc().rewriteChildSet(agg));	
		a = RewriteUtils.setProjectionVar(a);
		return a;
	}
	
	
}
