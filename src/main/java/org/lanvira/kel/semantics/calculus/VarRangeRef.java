package org.lanvira.kel.semantics.calculus;

import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.types.BaseType;

/**
 * A VarRangeRef is an expression that is a reference to a VarRange or a Range.
 * Specifically, it can reference a Tuple variable, a set of tuple variables
 * that represent some rowdef, or a Set.
 */
public class VarRangeRef extends TupleVarRef {

	public VarRangeRef(String name, BaseType type, Exp original) {
		super(Codes.VARRANGEREF, name, type, original);
	}
	
	public VarRangeRef(TupleVariable v) {
		super(Codes.VARRANGEREF, v);
	}
	
	public TupleVarRef asRef() {
		// Gives a plain TupleVarRef with the same name and type, recording this node as its
		// original.
		return new TupleVarRef(getName(), getType(), this);
	}

	@Override
	public Exp clone() {
		// The copy is rebuilt from name and type, with this node as its original.
		return new VarRangeRef(getName(), getType(), this);
	}

	@Override
	public void log(int indent) {
		if(debugLevel == 0) {
			log(getName(),indent);
		} else {
			// At debug level the referenced label is shown only when a ref is present.
			if(getRef() != null) {
				log(String.format("VarRangeRef[name=%s,reflabel=%s]",getName(),getRef().getLabelName(null)), indent);
			} else {
				log(String.format("VarRangeRef[name=%s]",getName()), indent);
			}
		}
	}

}
