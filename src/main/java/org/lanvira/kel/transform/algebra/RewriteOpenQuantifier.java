/*
 * Lifts an open quantifier out of an Alpha's qualifier so that its variable becomes a range
 * variable of the Alpha itself. test records the first conjunct that holds one, and rewrite reads
 * those two fields, so rewrite needs a successful test on the same Alpha first.
 */
package org.lanvira.kel.transform.algebra;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.semantics.calculus.Alpha;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Constant;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.transform.RewriteRule;

public class RewriteOpenQuantifier extends RewriteRule<Alpha>
{
	Exp toReplace;
	Exp quantifier;

	@Override
	protected boolean test(Alpha a)
	{
		for (Exp f : a.getQualifier().getFactorList())
		{
			Exp q = getQuantifier(f);
			if (q != null && FormulaClassifier.classifier.isOpen(q))
			{
				toReplace = f;
				quantifier = q;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks through any chain of __TONULLABLE__ wrappers to reach a quantifier; any other shape of
	 * factor yields null.
	 */
	private Exp getQuantifier(Exp e)
	{
		if (e.getCode() == Exp.Codes.QUANTIFIER)
			return e;
		else if (e.isFunc("__TONULLABLE__"))
			return getQuantifier(e.getChild(0));
		return null;
	}

	@Override
	protected Exp rewrite(Alpha a)
	{
		Quantifier qnt = (Quantifier)quantifier;
		List<TupleVariable> variables = new ArrayList<TupleVariable>(a.getVariables());
		TupleVariable v = qnt.getVariable();
		if (!variables.contains(v))
			variables.add(v);
		// The whole conjunct, wrapper included, becomes true, and the result is regrouped
		// afterwards.
		Exp q = ExpUtils.replace(a.getQualifier(), toReplace, Constant.t);
		return TranslateToAlgebra.regroup(new Alpha(a.getTargets(), variables, q, a), false);
	}
}
