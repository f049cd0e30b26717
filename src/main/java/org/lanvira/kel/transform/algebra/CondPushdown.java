package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.transform.RewriteRule;

/**
 * We use the following rule to prepare for rewrites that reorder joins:
 * <pre>
 *   f(x) * join(x, y)
 *     where there aren't any other filter conditions on x and y
 *   --->  join(x', y)
 *            where x' = {x | f(x)}  
 * </pre>
 */
public class CondPushdown extends RewriteRule<Alpha>
	{
	/**
	 * Condition to reference in a filter
	 */
	private Exp cond;
	
	/**
	 * Variable being filtered
	 */
	private TupleVariable v;
	
	///////////////////////////// METHOD DEFINITION

	protected boolean test(Alpha a)
		{
		// look for boolean terms
		Exp q = a.getQualifier();
        // Only selection and child-join factors are examined. The first selection whose variable
        // belongs to this alpha decides the result.
        for (Exp f : RewriteUtils.getFactorList(
    	        FormulaClassifier.classifier,
    	        q,
    	        EnumSet.of(FormulaInfo.FormulaType.SELECTION, FormulaInfo.FormulaType.CHILDJOIN)))
            {
        	FormulaInfo info = FormulaClassifier.classifier.classify(f);
        	if (info.type == FormulaInfo.FormulaType.SELECTION)
        		{
               	cond = f;
            	// A selection has a single open variable. If it is not one of this alpha's
            	// variables, scanning continues.
            	v = ExpUtils.findVar(a.getVariables(), info.openVars.iterator().next());
            	if (v != null)
            		// only promote to atom if there are no quantifiers to the left in the range
            		return v.getSetFromType().getParent() == null; 
        		}
            }
        return false;
		}

	protected Exp rewrite(Alpha a)
		{
		// promote to avoid evaluating the selection on a cross product
		List<TupleVariable> vars = new ArrayList<TupleVariable>(a.getVariables());
		// The new variable has a null name and ranges over v filtered by cond. It is appended
		// after the existing variables.
		Filter f = new Filter(new TupleVarRef(v), cond, v.getSource());
		TupleVariable fv = new TupleVariable(null, f, f.getSource());
		TupleVarRef fvr = new TupleVarRef(fv);
		vars.add(fv);
		// cond now lives in the filter, so it leaves the qualifier. Every remaining use of v,
		// including child-select ranges of other variables, moves to the filtered variable.
		Exp q = ExpUtils.removeFactor(a.getQualifier(), cond);
		q = ExpUtils.replaceVariable(q, v, fvr);
		Exp t = ExpUtils.replaceVariable(a.getTargets(), v, fvr);
		vars = ExpUtils.replaceChildSelectVars(vars, v, fvr, null);
		return new Alpha(t, vars, q, a);
		}
	}
