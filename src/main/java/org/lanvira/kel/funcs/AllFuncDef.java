/*
 * Defines the ALL formula, which takes a set and a boolean condition and, once bound, yields the
 * set's type. It produces no ECL itself; rewriteAsMacro turns a two-argument call into the
 * negation of an existence quantifier over the set filtered by the negated condition.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.calculus.Quantifier;
import org.lanvira.kel.semantics.calculus.TupleVariable;
import org.lanvira.kel.semantics.exp.Apply;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Filter;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.GenericSetType;
import org.lanvira.kel.types.ValueType;

/**
 * Funcdef for the ALL formula
 */
public class AllFuncDef extends FuncDef {
	private static final int characteristics = PARAM1_IN_PARAM0_CONTEXT | PARAM0_IS_SET | INTERNAL_MACRO;
	
	/**
	 * Null on the unbound prototype; only instances made by bindParams carry a type, so
	 * getResultType, setParamContext and getParamTypes rely on binding first.
	 */
	private BaseType resultType = null;

	public AllFuncDef(String name) {
		super(name, false);
	}
	
	public AllFuncDef(AllFuncDef prototype, BaseType resultType) {
		super(prototype.getName(), false);
		this.resultType = resultType;
	}	
	
	@Override
	public boolean has(int characteristic) {
		return (characteristic & characteristics) != 0;
	}

	@Override
	public int scoreBinding(List<Exp> params) {
		return 0;
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params) {
		// Check for set type	
		BaseType resultType = params.size() >= 1 ? params.get(0).getType() : ErrorType.error;
		// Any type that is not a set type falls back to the generic set type instead of failing
		// here.
		if (!resultType.isSetType())
			resultType = GenericSetType.set;
			
		return new AllFuncDef(this, resultType);
	}
	
	@Override
	public BaseType getResultType() {
		return resultType;
	}

	@Override
	public void setParamContext(List<Exp> params) {
		// Position 0 gets the bound set type, position 1 a boolean, and every extra parameter the
		// error type.
		for (int i = 0; i < params.size(); i++) {
			if (i == 0)
				params.get(i).setContext(resultType);  // Try and bind the set type to be the param type - is this reasonable?
			else if (i == 1)
				params.get(i).setContext(ValueType.bool);
			else
				params.get(i).setContext(ErrorType.error);
		}
	}

	@Override
	public BaseType[] getParamTypes() {
		return new BaseType[] { resultType, ValueType.bool };
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		// Handled through rewriting to macro
		return null;
	}
	
	@Override
	public Exp rewriteAsMacro(Apply a) {
		// all(set, cond) ==> NOT EXISTS(SELECT set WHERE NOT cond)
		if (a.getChildren().size() == 2) {
			// Only a two-child call is rewritten; with any other child count the Apply is returned
			// unchanged.
			Exp negCond = ExpUtils.createOp("NOT", a.getChild(1), a.getChild(1));
			Filter f = new Filter(a.getChild(0), negCond, a.getChild(0));
			TupleVariable v = new TupleVariable(f.getUniqueName(), f, f.getSource());
			Quantifier e = new Quantifier(true, v, a.getSource());
			Exp negExists = ExpUtils.createOp("NOT", a, e);
			return negExists;
		}
		else
			return a;
	}
}
