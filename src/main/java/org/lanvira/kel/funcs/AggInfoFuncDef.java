/*
 * Defines a function that accepts any parameters and takes its result type from the second
 * argument once bound. scoreBinding returns 1 for any list, bindParams builds a bound copy
 * carrying that type, and ECL generation yields a placeholder error expression.
 */
package org.lanvira.kel.funcs;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;

/**
 * Funcdef for an aggregate information expression.
 * This function has no ECL implementation.
 */
public class AggInfoFuncDef extends FuncDef {	
	private BaseType resultType;
	
	public AggInfoFuncDef(String name) {
		super(name, false);
	}
	
	public AggInfoFuncDef(FuncDef proto, BaseType resultType) {
		super(proto.getName(), false);
		this.resultType = resultType;
	}

	@Override
	public int scoreBinding(List<Exp> params) {
		// Always matches
		return 1;
	}
	
	@Override
	public FuncDef bindParams(List<Exp> params) {
		// With fewer than two parameters there is no value to take a type from, so the bound
		// copy's result type is BaseType.any.
		if (params.size() < 2)
			return new AggInfoFuncDef(this, BaseType.any);
		else
			return new AggInfoFuncDef(this, params.get(1).getType());
	}

	@Override
	public BaseType getResultType() {
		return resultType;
	}

	@Override
	public void setParamContext(List<Exp> params) {
		for (Exp p : params) {
			p.setContext(BaseType.any);
		}
	}

	@Override
	public BaseType[] getParamTypes() {
		return new BaseType[] { BaseType.any, BaseType.any };
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		// Not implementable
		return new EclExp("__ERROR__");
	}
}
