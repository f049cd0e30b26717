package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.RewriteRule;

/**
 * We use the following rule to prepare for rewrites that reorder joins:
 * <pre>
 *   a(x, w) * f(x) * exists(y in x | pf(x, y))
 *     such that pf(w,x,y) only references the UIDs of w, x and y amongst the variables
 *     and f(x) references other fields from x.  For example,
 *     f(x) references x.location in LocationSet(x[UID_L]) and pf references
 *     a reference to hair and the equality condition.
 *   --->  a(x, w) * f(x) * pf(x, x)
 * </pre>
 * This applies to one exists quantifier at a time.
 */
public class EliminationOfExists extends RewriteRule<Alpha>
	{
	/**
	 * Exist to eliminate
	 */
	private Quantifier toReplace;
	
	/**
	 * Replacement variable
	 */
	private TupleVariable openVar;
	
	/**
	 * Variable being eliminated
	 */
	private TupleVariable closedVar;
	
	/**
	 * Useful variables extracted from toReplace
	 */
	private Alpha openRange;
	
	/**
	 * Factors to be removed from qualifier when replaced
	 */
	private List<Exp> toRemove;


	///////////////////////////// METHOD DEFINITION

	protected boolean test(final Alpha a)
		{
		// Records the first eligible exists quantifier; a single application eliminates only that
		// one.
		ExpSearcher searcher = new ExpSearcher()
	        {
	        protected int visit(Quantifier q)
	        	{
	            if (q.isExists() && canBeEliminated(a, q))
	           		{
	                toReplace = q;
	                return 1;
					}
				return super.visit(q);
	        	}
	        };
        return searcher.search(a) != null;
        }

	/**
	 * Check if q's range is open in function aggregates,
	 * q's qualifier is a single equi-join on a single field,
	 * and q's qualifier only references the three UID fields.
	 * @param a
	 * @param q
	 * @return
	 */
	private boolean canBeEliminated(Alpha a, Quantifier q)
		{
		// The quantifier must be open on exactly one outer variable and range over an alpha. That
		// alpha's qualifier supplies the closed variable.
		if (FormulaClassifier.classifier.isOpen(q))
			{
			FormulaInfo qinfo = FormulaClassifier.classifier.classify(q);
			if (qinfo.openVars.size() == 1 && q.getRange().getCode() == Exp.Codes.ALPHA)
				{
				// check the equijoin
				openRange = (Alpha)q.getRange();
				Exp cond = openRange.getQualifier();
				FormulaInfo cinfo = FormulaClassifier.classifier.classify(cond);
				String openName = qinfo.openVars.iterator().next();
				// The closed variable is whichever other variable appears in the range qualifier.
				String closedName = getOtherVar(cinfo.openVars, openName);
				if (closedName != null)
					{
			        openVar = ExpUtils.findVar(a, openName);
			        closedVar = ExpUtils.findVar(openRange, closedName);
			        return openVar != null && closedVar != null && boundSideIsRedundant(cinfo, cond, openVar, closedVar);
					}
				}
			}
		return false;
		}

	/**
	 * Find the closed variable
	 * @param vars
	 * @param exclude
	 * @return
	 */
	private String getOtherVar(Set<String> vars, String exclude)
		{
		for (String v : vars)
			if (!v.equals(exclude))
				return v;
		// With assertions disabled this returns null, and canBeEliminated() then answers false.
		assert false : "Didn't find other variable in equijoin condition";
		return null;
		}

	/**
	 * Check the qualifier of q to ensure that it only contains a single field 
	 * on q's bound variable.  For example,
	 * <pre>
     *   location[] = location[UID_L]
     *    replaceWith = location  ;  boundSide = location[UID_L]
	 * </pre>
	 * @param cinfo
	 * @param cond
	 * @param unboundSide
	 * @param boundSide
	 * @return
	 */
	private boolean boundSideIsRedundant(FormulaInfo cinfo, Exp cond, TupleVariable unboundSide, TupleVariable boundSide)
		{
		// simple check - are there additional conditions based on boundSide?
		for (FieldSelect fs : cinfo.fields)
			if (fs.getSet().equals(boundSide))
				{
				// Scan all field selections from boundSide in the family relationship.  Subsets
				// are allowed as long as they are single-valued references.
	            FormulaInfo fsinfo = FormulaClassifier.classifier.classify(fs);
	            // Every field of the bound variable used in the condition must be single-valued.
	            if (!fsinfo.single)
	            	return false;
				}
		
		// build and verify a list of factors to remove (only the UIDs of closedVar/boundSide are permitted)
		toRemove = new ArrayList<Exp>();
		// Equijoins may compare only UID fields and are queued for removal. Other factors may
		// reference at most one variable, and that must be one of the two. Factors with no
		// variables are kept.
		for (Exp factor : cond.getFactorList())
			{
			FormulaInfo finfo = FormulaClassifier.classifier.classify(factor);
			if (finfo.type == FormulaInfo.FormulaType.EQUIJOIN)
				{
				for (FieldSelect fs : finfo.fields)
					if (!fs.getBinding().isUID())
						return false;
				toRemove.add(factor);
				}
			else if (finfo.openVars.size() > 1) 
				{
				// the other conditions can only reference one of the two variables
				return false;
				}
			else if (finfo.openVars.size() ==1)
				{
				String factorVar = finfo.openVars.iterator().next(); 
				if (!unboundSide.equals(factorVar) && !boundSide.equals(factorVar))
					return false;
				}
			}
		
		// Beyond the factor checks, the two variables' ranges must also pass ExpUtils.isSubsetOf.
		return ExpUtils.isSubsetOf(unboundSide.getRange(), boundSide.getRange());
		}
	
	
	protected Exp rewrite(Alpha a)
		{
		// remove filter joins on UIDs
		Exp cond = openRange.getQualifier();
		// The UID joins go away and the closed variable becomes the open one. The remaining
		// condition replaces the whole exists quantifier.
		for (Exp f : toRemove)
			cond = ExpUtils.removeFactor(cond, f);
		cond = ExpUtils.replaceVariable(cond, closedVar, new TupleVarRef(openVar));
		return ExpUtils.replace(a, toReplace, cond);
		}
	}
