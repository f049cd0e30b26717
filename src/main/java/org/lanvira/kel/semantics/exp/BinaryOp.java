/*
 * Represents a two-operand expression node whose left operand sits in child slot 0 and right in
 * slot 1, with the operator kept as a string. getL and getR read those slots, and log prints the
 * operator, then both operands one level deeper.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.SourceLocation;

/**
 * A BinaryOp represents an operation applied to two expressions.
 */
public class BinaryOp extends Exp {
	String op;
	
	public BinaryOp(Exp l, Exp r, String op,SourceLocation source) {
		super(Codes.BINARYOP,source);
		this.setChild(0,l);
		this.setChild(1,r);
		this.op = op;
	}
	
	/**
	 * Copies the operator from original and hands original to the base constructor, so operands
	 * can be replaced while the operator is kept.
	 */
	public BinaryOp(Exp l, Exp r, BinaryOp original) {
		super(Codes.BINARYOP,original);
		this.op = original.op;
		this.setChild(0,l);
		this.setChild(1,r);
	}
	
	static public BinaryOp Factory(Exp l, Exp r, String op,SourceLocation source) {
		return new BinaryOp(l, r, op, source);
	}

	public Exp getL() {
		return children.get(0);
	}

	public Exp getR() {
		return children.get(1);
	}

	public String getOp() {
		return op;
	}

	@Override
	public void log(int indent) {
		if(debugLevel == 0) log(op.toString(),indent);
		else log(String.format("BinaryOp[op=%s]", op.toString()), indent);
		getL().log(indent+1);
		getR().log(indent+1);
	}
}
