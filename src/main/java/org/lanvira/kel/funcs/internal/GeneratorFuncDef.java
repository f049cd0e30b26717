package org.lanvira.kel.funcs.internal;

import java.util.List;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;
import org.lanvira.kel.funcs.FuncDef;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;
import org.lanvira.kel.types.ErrorType;
import org.lanvira.kel.types.ValueType;

/*
 * A very temporary function definition used to handle the parameters of 
 * generate.  Cannot be used in any other way (its type is meaningless)
 */
public class GeneratorFuncDef extends FuncDef {
	private BaseType resultType;
	private int paramCount;

	/**
	 * The unbound prototype has a null result type and a parameter count of 0. Only instances made
	 * by bindParams carry real values.
	 */
	public GeneratorFuncDef(String name) {
		super(name, false);
	}
	
	private GeneratorFuncDef(GeneratorFuncDef proto, BaseType resultType, int paramCount) {
		this(proto.getName());
		this.resultType = resultType;
		this.paramCount = paramCount;
	}

	@Override
	public int scoreBinding(List<Exp> params) {
		return 0;
	}

	@Override
	public FuncDef bindParams(List<Exp> params) {
		// The result type comes from the first parameter, or is the error type when there is none.
		// The count is at least 2, so 1 parameter gives 2 and 4 give 4.
		return new GeneratorFuncDef(this, params.size() > 0 ? params.get(0).getType() : ErrorType.error, params.size() > 2 ? params.size() : 2);
	}

	@Override
	public BaseType getResultType() {
		return resultType;
	}

	@Override
	public boolean isDeduped(List<Exp> params) {
		// With at most two parameters the result is deduped without looking at the input.
		if (params.size() <= 2)
			return true;
		// If we are feeding origin with a deduped set, and we know we are always going to get
		// a single response, then the answer is deduped as well, since for every input item
		// there is only one item output
		if (params.size() == 3) {
			return params.get(0).isDeduped();
		}
		return false;
	}

	@Override
	public void setParamContext(List<Exp> params) {
		for (int i = 0; i < params.size(); i++) {
			Exp p = params.get(i);
			// The second parameter is always boolean and all others take the result type.
			// getParamTypes applies the same rule, so the two must change together.
			if (i == 1)
				p.setContext(ValueType.ebool);
			else
				p.setContext(resultType);
		}
	}
	
	@Override
	public BaseType[] getParamTypes() {
		BaseType[] result = new BaseType[paramCount];
		for (int i = 0; i < paramCount; i++)
		{
			if (i == 1)
				result[i] = ValueType.ebool;
			else
				result[i] = resultType;
		}
		return result;
	}

	@Override
	public EclExp createEcl(List<Exp> params, EclCont within) {
		// shouldn't get here
		return new EclExp("__ERROR__");
	}
}
