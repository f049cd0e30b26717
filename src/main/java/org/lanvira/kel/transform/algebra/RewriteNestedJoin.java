package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.Field;
import org.lanvira.kel.semantics.algebra.Join;
import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVarRef;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.FieldSelect;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.tools.Utils;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpSearcher;
import org.lanvira.kel.transform.ExpVisitor;
import org.lanvira.kel.transform.RegroupConjunction;
import org.lanvira.kel.transform.RewriteRule;

/**
 * Inlines a nested Alpha found in a projection target into the outer Alpha. A join-like nested
 * qualifier becomes a nested Join; a mixed one with one open variable is rewritten around that
 * variable. test() stores its findings in fields that rewrite() reads, so rewrite() must follow a
 * successful test() on the same instance.
 */
public class RewriteNestedJoin extends RewriteRule<Alpha>
{
	private Exp joinCond;
	private String leftVar;
	private String rightVar;
	private Projection project;
	private Alpha nestedAlpha;
	private boolean childJoin;
	private boolean mixed;

	@Override
	protected boolean test(Alpha a)
	{
		Exp targets = a.getTargets();
		if (targets.getCode() == Exp.Codes.PROJECTION)
		{
			Projection p = (Projection) targets;
			for (Exp target : p.getTargets())
			{
				// Set before each search so that, on a match, project is the projection holding
				// the matched target.
				project = p;
				if (searchForNestedAlpha(target))
					return true;
			}
		}
		return false;
	}

	private boolean searchForNestedAlpha(Exp target)
	{
		// Clear the state from any earlier search, so a failed search cannot leave a stale match
		// behind.
		nestedAlpha = null;
		mixed = false;
		ExpSearcher searcher = new ExpSearcher()
		{
			@Override
			protected int visit(Alpha a)
			{
				Exp cond = a.getQualifier();
				FormulaInfo info = FormulaClassifier.classifier.classify(cond);
				FormulaInfo.FormulaType type = customClassify(cond, info);
				if ((type == FormulaInfo.FormulaType.EQUIJOIN
					|| type == FormulaInfo.FormulaType.CHILDJOIN
					|| type == FormulaInfo.FormulaType.OUTERJOIN
					|| type == FormulaInfo.FormulaType.OUTERCHILDJOIN))
				{
					// We recognize this as a join - just remember the parts we need to create an alpha
					String[] vars = info.vars.toArray(new String[2]);
					joinCond = a.getQualifier();
					// leftVar is whichever join variable is not declared by the nested Alpha, so
					// it belongs to the outer query. rightVar is the other one.
					leftVar = ExpUtils.findVar(a.getVariables(), vars[0]) != null ? vars[1] : vars[0];
					rightVar = leftVar.equals(vars[0]) ? vars[1] : vars[0];
					childJoin = (type == FormulaInfo.FormulaType.CHILDJOIN || type == FormulaInfo.FormulaType.OUTERCHILDJOIN);
					nestedAlpha = a;
					return 1;
				}
				else if (type == FormulaInfo.FormulaType.MIXED)
				{
					// A mixed nested sub-query with a single open variable is treated as an open alpha
					FormulaInfo ainfo = FormulaClassifier.classifier.classify(a);
					if (ainfo.openVars.size() == 1)
					{
						leftVar = Utils.first(ainfo.openVars);
						nestedAlpha = a;
						mixed = true;
						return 1;
					}
				}
				return super.visit(a);
			}
			

			@Override
			protected int visit(Filter f)
			{
				// Don't descend into filters
				return 1;
			}

			@Override
			protected int visit(Projection p)
			{
				return 1;
			}

			@Override
			protected int visit(Quantifier q)
			{
				// Don't descend into quantifiers
				return 1;
			}

			@Override
			protected int visit(Apply a)
			{
				if (a.isFuncWith(FuncDef.PARAM0_IS_CONTEXT))
				{
					return visitChildren(a, 8);
				}
				return super.visit(a);
			}
		};

		// Both checks are needed: the searcher can stop without this rule having recorded a nested
		// Alpha.
		return (searcher.search(target) != null && nestedAlpha != null);
	}

	/**
	 * A mixed condition over exactly two open variables is folded factor by factor, left to right,
	 * into one type. This lets a conjunction of join factors still count as a join. Every other
	 * condition keeps its own type.
	 */
	private FormulaInfo.FormulaType customClassify(Exp cond, FormulaInfo info)
	{
		// For mixed conditions over two open vars, classify by combining the types of the individual factors
		if (info.type == FormulaInfo.FormulaType.MIXED && info.openVars.size() == 2)
		{
			FormulaInfo result = null;
			for (Exp factor : cond.getFactorList())
			{
				FormulaInfo finfo = FormulaClassifier.classifier.classify(factor);
				if (result == null)
				{
					result = FormulaClassifier.classifier.initType(finfo);
					continue;
				}
				FormulaClassifier.classifier.combineTypes(result, finfo, result, false);
			}
			
			return result.type;
		}

		return info.type;
	}

	@Override
	protected Exp rewrite(Alpha a)
	{		
		if (mixed)
			return rewriteOpenVar(a);
		else
			return rewriteToJoin(a);
	}

	/**
	 * A plain join adds a Join variable and a joined-record variable, and references to leftVar
	 * and rightVar are redirected to them. A child join inlines the nested targets and filters the
	 * right variable by any extra conditions.
	 */
	private Exp rewriteToJoin(Alpha a)
	{
		List<TupleVariable> lvars = new ArrayList<TupleVariable>(a.getVariables());
		List<TupleVariable> rvars = new ArrayList<TupleVariable>(nestedAlpha.getVariables());
		TupleVariable lv = ExpUtils.findVar(a, leftVar);
		TupleVariable rv = ExpUtils.findVar(nestedAlpha, rightVar);
		Exp p = project;
		Exp q = a.getQualifier();
		
		if (!childJoin)
		{
			// Create a join expression and replace the exists base var ref to
			// refer to that expression when accessing the joined record
			TupleVarRef lvr = new TupleVarRef(lv);
			TupleVarRef rvr = new TupleVarRef(rv);
			Join j = new Join(lvr, rvr, joinCond, Join.JoinType.NESTED, Join.JoinOrder.NORMAL, lv.getSource());
			TupleVariable jv = new TupleVariable(null, j, j.getSource());
			
			// Add the both tuple vars from the join into the original Alpha
			lvars.addAll(rvars);
			
			// Create a base var for the join - Join func variables don't get accessed like normal
			Field jrvf = j.getJoinedField(false, null);
			FieldSelect jrfs = FieldSelect.createAndBind(new TupleVarRef(jv), jrvf.getName(), jrvf.getSource());
			TupleVariable jrv = new TupleVariable(null, jrfs, jrfs.getSource());

			// Replace in the projection
			p = ExpUtils.replace(project, nestedAlpha, nestedAlpha.getTargets());
			p = updateExp(p, leftVar, jv, rightVar, jrv);
			// jv and jrv are added only after this step. The Join's own inputs refer to leftVar
			// and rightVar, and updating them would make jv refer to itself.
			lvars = updateVars(lvars, leftVar, jv, rightVar, jrv);

			// Replace in the qualifier
			q = updateExp(a.getQualifier(), leftVar, jv, rightVar, jrv);

			// Add join vars
			lvars.add(jv);
			lvars.add(jrv);

		}
		else
		{			
			// Remove any redundant projection if the "from" source is the
			// alpha we are replacing (the nested alpha in this case)
			Exp nestedTargets = nestedAlpha.getTargets();
			if (nestedTargets.getCode() == Exp.Codes.PROJECTION)
			{
				Projection nestedProj = (Projection) nestedTargets;
				// A projection with a true base has no source of its own, so it is given the right
				// variable as its base.
				if (nestedProj.getBase().isTrue())
					nestedTargets = new Projection(new TupleVarRef(rv), nestedProj.getTargets(), nestedProj.getKind(), nestedProj);
			}

			p = ExpUtils.replace(p, nestedAlpha, nestedTargets);
			lvars.addAll(rvars);

			// Deal with anything else extra in the join conditions
			Exp childCond = getChildJoinCond();
			if (childCond != null)
			{
				// Filter the right var by the remaining conditions
				Exp filter = new Filter(new TupleVarRef(rv), childCond, childCond);
				TupleVariable fvar = new TupleVariable(filter.getUniqueName(), filter, filter.getSource());
				TupleVarRef fref = new TupleVarRef(fvar);
				p = ExpUtils.replaceVariable(p, rv, fref);
				// fvar is appended only after this step, so its Filter range keeps referring to rv
				// rather than to itself.
				lvars = updateVars(lvars, rightVar, fvar, null, null);
				q = ExpUtils.replaceVariable(q, rv, fref);
				lvars.add(fvar);
			}
		}
		
		Alpha na = new Alpha(p, lvars, q, a);
		return RewriteUtils.setProjectionVar(FormulaClassifier.classifier, na);
	}

	/**
	 * Returns a new list and never changes the given one. Variables named leftVarName or
	 * rightVarName pass through unchanged. Every other variable is rebuilt with its range
	 * rewritten, even when nothing in it changed.
	 */
	public List<TupleVariable> updateVars(List<TupleVariable> vars, final String leftVarName, final TupleVariable leftVar, final String rightVarName, final TupleVariable rightVar)
	{
		ArrayList<TupleVariable> newVars = new ArrayList<TupleVariable>(vars.size());
		for (int i = 0; i < vars.size(); i++)
		{
			// The left and right vars themselves are kept as they are; any other var gets its range updated
			if (vars.get(i).equals(leftVarName) || vars.get(i).equals(rightVarName))
				newVars.add(vars.get(i));
			else
			{
				Exp e = updateExp(vars.get(i).getRange(), leftVarName, leftVar, rightVarName, rightVar);
				newVars.add(new TupleVariable(vars.get(i).getName(), e, vars.get(i).getSource()));
			}
		}
		return newVars;
	}

	/**
	 * Redirects each reference named leftVarName to leftVar and each one named rightVarName to
	 * rightVar. All other nodes are kept.
	 */
	public Exp updateExp(Exp e, final String leftVarName, final TupleVariable leftVar, final String rightVarName, final TupleVariable rightVar)
	{
		return ExpVisitor.visit(e, new ExpListener()
		{
			@Override
			protected Exp visit(TupleVarRef v)
			{
				if (v.equals(leftVarName))
					return new TupleVarRef(leftVar);
				else if (v.equals(rightVarName))
					return new TupleVarRef(rightVar);
				return super.visit(v);
			}
		});
	}

	/**
	 * Returns null when every factor of the join condition is child-join-like, and then no filter
	 * is added.
	 */
	public Exp getChildJoinCond()
	{
		// Collect the factors of the join condition that are not child-join-like
		Exp cond = null;
		for (Exp factor : RegroupConjunction.normalize(joinCond).getFactorList())
		{
			if (!factor.isChildJoinLike())
				cond = ExpUtils.createAnd(cond, factor);
		}
		return cond;
	}

	/**
	 * Uses leftVar as the open variable recorded by the mixed branch of the search.
	 */
	private Exp rewriteOpenVar(Alpha a)
	{
		// Rewrite the nested alpha around its open variable and put it back in place
		TupleVariable openVar = ExpUtils.findVar(nestedAlpha, leftVar);
		Alpha newNested = OpenAlphaHelper.rewrite(nestedAlpha, openVar, true);
		a = (Alpha) ExpUtils.replace(a, nestedAlpha, newNested);
		return a;
	}
}
