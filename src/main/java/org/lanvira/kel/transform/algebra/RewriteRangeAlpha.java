/*
 * Inlines a range variable whose range is itself an Alpha into the enclosing Alpha, which must not
 * be an aggregate. test picks the first such variable that passes noComplexRefs and stores its
 * index in which, and rewrite reads it, so rewrite depends on a successful test on the same Alpha.
 * Inlining swaps references to the variable for the inner Alpha's target base, merges the inner
 * variables into the outer list and ANDs the inner qualifier onto the outer one.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.semantics.AggUtils;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.calculus.VarRangeRef;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;

public class RewriteRangeAlpha extends RewriteRule<Alpha>
{
	/**
	 * Index of the variable chosen by test; it only has meaning after test returned true.
	 */
	private int which;

	@Override
	protected boolean test(Alpha a)
	{
		if (!AggUtils.isAggregateAlpha(a))
		{
			for (int i = 0; i < a.getVariableCount(); i++)
			{
				TupleVariable v = a.getVariable(i);
				if (v.getRange().getCode() == Exp.Codes.ALPHA && noComplexRefs(a, v))
				{
					which = i;				
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false when inlining is blocked: a projection range with a true base or an unnamed
	 * base type, a range whose targets are neither a projection nor a tuple variable, any hit of
	 * the searchers below, or a child-set range whose variable appears in another variable's
	 * range.
	 */
	private boolean noComplexRefs(Alpha a, final TupleVariable v)
	{
		Alpha vRange = (Alpha)v.getRange();
		final TupleVarRef vRef = new TupleVarRef(v);
		final String vName = v.getName();
		
		if (vRange.getTargets().getCode() == Exp.Codes.PROJECTION)
		{
			Projection vProj = (Projection)vRange.getTargets();
			
			if (vProj.getBase().isTrue())
				return false;
			
			if (vProj.getBase().getType().isUnnamedInEcl())
				return false;
	
			// Names of calculated fields in the projected set; selecting one of them through v is
			// a hit (result 1), which makes the search non-null and blocks the rewrite.
			final HashSet<String> calculatedFields = new HashSet<String>();
			for (Field f  : vProj.getSet().getFields())
			{
				if (f.isCalculated())
					calculatedFields.add(f.getName());
			}
			
			// Maps a variable name to its parent's name; isChildOf follows these links
			// transitively.
			Map<String, String> relationships = ExpUtils.findChildRelationships(a.getQualifier());
			
			ExpSearcher searcher = new ExpSearcher()
			{
				@Override
				protected int visit(Exp e)
				{
					if (e == vRange)
						return 2;
					return super.visit(e);
				}
				
				@Override
				protected int visit(FieldSelect fs)
				{
					if (fs.getSet().equals(vName) && calculatedFields.contains(fs.getFieldName()))
						return 1;
					return super.visit(fs);
				}
				
				@Override
				protected int visit(TupleVarRef v)
				{
					if (isChildOf(relationships, v.getName(), vName))
						return 1;
					return super.visit(v);
				}
				
				@Override
				protected int visit(Alpha a)
				{
					// Nested subqueries with other variables whose ranges reference this var block the rewrite
					for (TupleVariable v2 : a.getVariables())
					{
						// Reference comparison skips v itself, so only the nested Alpha's other
						// variables are checked.
						if (v != v2 && v2.getRange().isStructureVisible(vRef, true))
							return 1;
					}
							
					return super.visit(a);
				}
			};
							
			if (searcher.search(a) != null)
				return false;
		}
		else if (vRange.getTargets().getCode() != Exp.Codes.TUPLEVARIABLE)
			return false;
		
		// If we have the full range Alpha embedded elsewhere, expanding it in place could create expensive and duplicate operations
		ExpSearcher searcher2 = new ExpSearcher()
		{
			@Override
			protected int visit(VarRangeRef v2)
			{
				if (v.equals(v2))
					return 1;
				return super.visit(v2);
			}
		};
	
		if (searcher2.search(a) != null)
		{
			return false;
		}
			
		// Check for uncorrelated access to child sets if this is a child join
		Exp base = vRange.getDeepBase(true);
		// Child-set case: the range's deep base is the right side of a child join or outer child
		// join in the range's qualifier.
		if (isChildSet(base, vRange.getQualifier()))
		{
			for (TupleVariable toCheck : a.getVariables())
			{
				if (toCheck != v)
				{
					ExpSearcher searcher3 = new ExpSearcher()
					{
						@Override
						protected int visit(TupleVarRef ref)
						{
							// Every other reference returns 2, so only a reference to v counts as
							// a hit.
							if (v.equals(ref))
								return 1;
							return 2;
						}
					};
					
					if (searcher3.search(toCheck.getRange()) != null)
						return false;
				}
			}
		}

		return true;
	}
	
	
	/**
	 * Follows parent links upward from child; with c mapped to b and b mapped to a, isChildOf(c,
	 * a) steps to b, then to a, and returns true. A name missing from the map ends the walk with
	 * false.
	 */
	private boolean isChildOf(Map<String, String> relationships, String child, String parent)
	{
		String test = child;
		while (test != null && relationships.containsKey(test))
		{
			test = relationships.get(test);
			if (parent.equals(test))
				return true;
		}
		return false;
	}

	private boolean isChildSet(Exp e, Exp cond)
	{
		ExpSearcher searcher = new ExpSearcher()
		{
			@Override
			protected int visit(Apply a)
			{
				if ((a.isChildJoin() || a.isOuterChildJoin()) && a.getRight().equals(e))
				    return 1;
				return super.visit(a);
			}
		};
		
		return searcher.search(cond) != null;
	}

	@Override
	protected Exp rewrite(Alpha a)
	{
		return rewrite(a, which);
	}
	
	private Exp getTargetBase(Exp target)
	{
		if (target.getCode() == Exp.Codes.PROJECTION)
			return ((Projection)target).getBase();
		else
			return target;
	}

	/**
	 * Example: outer variables [x, y], where y ranges over an Alpha with target base R, variables
	 * [r] and qualifier Q2, give variables [x, r] with y replaced by R in x's range, qualifier Q
	 * with y replaced by R AND Q2, and targets with y replaced by R.
	 */
	public Alpha rewrite(Alpha a, int whichVar)
	{
		TupleVariable toReplace = a.getVariable(whichVar);
		Alpha replacement = (Alpha)toReplace.getRange();
		Exp replacementBase = getTargetBase(replacement.getTargets());
		
		Exp targets = a.getTargets();
		// When the outer targets are just the variable, the inner targets are taken whole,
		// projection included, rather than only their base.
		if (targets.equals(toReplace))
			targets = replacement.getTargets();
		else
			targets = ExpUtils.replaceVariable(a.getTargets(), toReplace, replacementBase);

		// Remove the current variable
		List<TupleVariable> variables = new ArrayList<TupleVariable>(a.getVariables());
		variables.remove(toReplace);

		// Patch up those variables referred to the replaced var to instead refer to the base expressions
		// we could just walk the calculus tree here instead of tediously checking each var range
		for (int i = 0; i < variables.size(); i++)
		{
			TupleVariable v = variables.get(i);
			Exp range = v.getRange();
			range = ExpUtils.replaceVariable(range, toReplace, replacementBase);
			// A new TupleVariable is built only when replaceVariable returned a different
			// instance; unchanged ranges keep their variable as is.
			if (range != v.getRange())
				variables.set(i, new TupleVariable(v.getName(), range, v.getSource()));
		}
		
		// Now add any variables that are present in the inner Alpha
		for (TupleVariable v : replacement.getVariables())
		{
			// Inner variables already present in the list are not added a second time.
			if (!variables.contains(v))
				variables.add(v);
		}

		// Finally, patch up the qualifier
		Exp q = ExpUtils.replaceVariable(a.getQualifier(), toReplace, replacementBase);
		q = ExpUtils.createAnd(q, replacement.getQualifier());

		// No further regrouping necessary
		return new Alpha(targets, variables, q, a);
	}
}
