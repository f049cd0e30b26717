package org.lanvira.kel.symbols;

import org.lanvira.kel.semantics.ErrorExp;
import org.lanvira.kel.semantics.SemanticElement;
import org.lanvira.kel.semantics.exp.Exp;

//table which always returns an error symbol to avoid
//a lot of error checking during semantic analysis
public class ErrorTable extends Table
{
	/**
	 * Every name resolves to this one shared symbol, bound to ErrorExp.exp.
	 */
	static private Exp errorBinding = ErrorExp.exp;
	static private Symbol errorSymbol = new Symbol("<error>", errorBinding);

	public static ErrorTable table = new ErrorTable();
	
	@Override
	public Symbol Get(String s) {
		return errorSymbol;
	}

	/**
	 * Every name counts as defined, so lookups through this table never come back empty.
	 */
	@Override
	public boolean isDefined(String s) {
		return true;
	}

	@Override
	public SemanticElement GetBinding(String s) {
		return errorBinding;
	}
}
