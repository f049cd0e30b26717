package org.lanvira.kel.transform.algebra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.MultiMap;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Convert a join for which the target is formed only from 
 * parameters to a semi-join
 * TODO: this should really check if no additional variables are referenced as well
 */
public class ConversionToSemiJoin extends RewriteRule<Alpha>
	{
	/**
	 * Target of the expression, expected to be a projection
	 */
	private Projection targets;
	
	/**
	 * Name of variable to be replaced
	 */
	private String toReplace;
	
	/**
	 * Variable to replace with
	 */
	private TupleVariable replaceWith;
	
	/**
	 * For each field in the qualifier, map to the fields it is
	 * equated with
	 */
	private MultiMap<FieldSelect, FieldSelect> fieldMap;
	
	
	///////////////////////////// METHOD DEFINITION

	protected boolean test(Alpha a)
		{
		// Only projections with a true base qualify. Equality pairs are then gathered from the
		// qualifier.
		if (a.getTargets().getCode() == Exp.Codes.PROJECTION)
			{
			targets = (Projection)a.getTargets();
			if (targets.getBase().isTrue())
				{
				// build the field map and look for matches
				fieldMap = new MultiMap<FieldSelect, FieldSelect>();
				// Only the top level checks a lone factor. Nested expressions are descended only
				// when they have several factors.
				scanForEqualityPairs(a.getQualifier(), true, a.getVariables());
		        if (!fieldMap.isEmpty())
		        	return checkTargets(a);
				}
			}
        return false;
    	}
		
    /**
     * Scan through the boolean expression looking
     * for clauses of the form a/.c = b/.d.
     * @param e
     * @param checkSingle - also check the case in which there is only one factor
     * @param vars
     */
    private void scanForEqualityPairs(Exp e, boolean checkSingle, List<TupleVariable> vars)
        {
        List<Exp> factors = e.getFactorList();
        if (factors.size() > 1 || checkSingle)
            {
            for (Exp f : e.getFactorList())
                {
                if (f.isExactEquals() && isVarRef(f.getLeft(), vars) && isVarRef(f.getRight(), vars))
                    {
                    FieldSelect lfs = (FieldSelect)f.getLeft();
                    FieldSelect rfs = (FieldSelect)f.getRight(); 
                    // Stored in both directions so a field can be looked up from either side of
                    // the equality.
                    fieldMap.put(lfs, rfs);
                    fieldMap.put(rfs, lfs);
                    }
                else
                	scanForEqualityPairs(f, false, vars);
                }
            }
        }
    
    /**
     * For a field reference of the form a/.C, check that var(a) is in vars.
     * @param e
     * @param vars
     * @return
     */
    private boolean isVarRef(Exp e, List<TupleVariable> vars)
    	{
        if (e.getCode() == Exp.Codes.FIELDSELECT)
            {
            FieldSelect fs = (FieldSelect)e;
            // Both sides must be fields of variables bound by this alpha.
            String ref = RewriteUtils.varFromExp(fs.getSet());
            return ref != null && ExpUtils.findVar(vars, ref) != null;
            }
        return false;
    	}
    
	/**
	 * For each field in the target, check if there is a fieldMap value
	 * that references the field in the replacement variable.  Any unmapped 
	 * fields leave over variable references.  This makes it so that there 
	 * is one and only one reference to the target variable and each other 
	 * variable.
	 * @param a
	 * @return
	 */
	private boolean checkTargets(Alpha a)
		{
        // baseVarCounts holds references per variable in the target. mappedVarCounts holds, per
        // "from|to" key, the field references of from that are equated with a field of to.
        final Map<String, Integer> baseVarCounts = new HashMap<String, Integer>();
        final  Map<String, Integer> mappedVarCounts = new HashMap<String, Integer>();
        ExpSearcher searcher = new ExpSearcher()
			{
			protected int visit(FieldSelect fs)
				{
	            /**
	             * Are each of the field selects referenced in the
	             * target references to the from variable?
	             */
				String fromVar = RewriteUtils.varFromExp(fs.getSet());
				incCount(baseVarCounts, fromVar);
	            for (FieldSelect test : fieldMap.getAsList(fs))
	                {
	            	String toVar = RewriteUtils.varFromExp(test.getSet());
	            	incCount(mappedVarCounts, fromVar + "|" + toVar);
	                }
	            return 2;
				}
			protected int visit(TupleVarRef v)
				{
	            /**
	             * Count all other variable references.
	             */
				incCount(baseVarCounts, v.getName());
            	return super.visit(v);
				}
			};
        searcher.search(targets);
        // Sorted so the chosen pair does not depend on hash order. Example: target x/.a, x/.b with
        // qualifier x/.a = y/.c and x/.b = y/.d gives x=2 and "x|y"=2, so x is replaced by y.
        for (String fromName : Utils.sort(baseVarCounts.keySet()))
        	for (String toName : Utils.sort(baseVarCounts.keySet()))
				if (fromName != toName && baseVarCounts.get(fromName) == mappedVarCounts.get(fromName + "|" + toName))
					{
			        replaceWith = ExpUtils.findVar(a.getVariables(), toName);
		        	toReplace = fromName;
			        return true;
					}
		return false;
		}
	
	/**
	 * Increment the count
	 * @param counts
	 * @param name
	 */
	private void incCount(Map<String, Integer> counts, String name)
 		{
		if (name != null)
			{
			Integer c = counts.get(name);
			// A name's first occurrence stores 1.
			counts.put(name, (c == null ? 0 : c.intValue()) + 1);
			}
		}
	
	protected Exp rewrite(Alpha a)
		{
		// look up the reference 
        TupleVarRef replaceWithRef = new TupleVarRef(replaceWith); 
		Exp target = a.getTargets();
		
		// rebuild the target
		TupleVariable toReplaceVar = ExpUtils.findVar(a.getVariables(), toReplace);
        // Maps each field of the replaced variable to the field of replaceWith it is equated with,
        // so the target can be rewritten field by field.
        Map<String, String> fmap = getFieldMapFor(toReplace);
		target = ExpUtils.replaceVariable(target, toReplaceVar, replaceWithRef, fmap, true);
		// The projection base is recomputed because the target now references a different
		// variable.
		target = RewriteUtils.setProjectionVar(
			FormulaClassifier.classifier,
		    (Projection)target,
		    a);
		return new Alpha(target, a.getVariables(), a.getQualifier(), a);
		}
 
	/**
	 * Build a field map for the toReplace variable so that we can update 
	 * the target in ExpUtils.replaceVariable
	 * @param v
	 * @return
	 */
	private Map<String,String> getFieldMapFor(String v)
		{
        Map<String, String> result = new HashMap<String, String>();
        for (FieldSelect src : fieldMap.keySet())
        	if (src.getSet().equals(v))
        		for (FieldSelect dest : fieldMap.get(src))
        			if (dest.getSet().equals(replaceWith))
        				result.put(src.getFieldName(), dest.getFieldName());

        return result;
		}
	}
