package org.lanvira.kel.semantics.calculus;

import java.util.List;

import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;

/**
 * A VarLocator is essentially a function/interface that can locate a Variable
 * that matches a specified name.
 */
public interface VarLocator {
	public TupleVariable findVariable(String name);
	
	/**
	 * A VarLocator that finds vars by searching a List of vars (presumably a
	 * scope).
	 */
	static public class FromList implements VarLocator {
		List<TupleVariable> vars;
		
		public FromList(List<TupleVariable> vars) {
			// The list is held by reference, so changes made to it later are seen by later
			// lookups.
			this.vars = vars;
		}

		@Override
		public TupleVariable findVariable(String name) {
			// Returns whatever ExpUtils.findVar gives for this list, including its result when
			// nothing matches.
			return ExpUtils.findVar(vars, name);
		}
	}
	
	/**
	 * A VarLocator that finds vars by searching a subtree of an expression.
	 */
	static public class FromExp implements VarLocator {
		Exp e;
		
		public FromExp(Exp e) {
			this.e = e;
		}

		@Override
		public TupleVariable findVariable(String name) {
			return ExpUtils.findVar(e, name);
		}
	}
	
	/**
	 * A VarLocator that finds vars by searching subtrees of a list of
	 * expressions.
	 */
	static public class FromExps implements VarLocator {
		Exp[] list;
		
		public FromExps(Exp... list) {
			this.list = list;
		}

		@Override
		public TupleVariable findVariable(String name) {
			// Expressions are searched in the given order and the first match wins, so earlier
			// expressions shadow later ones. An empty list or no match returns null.
			for(Exp e : list) {
				TupleVariable v = ExpUtils.findVar(e, name);
				if(v != null) return v;
			}
			return null;
		}
	}
}
