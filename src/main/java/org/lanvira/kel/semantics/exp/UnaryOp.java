/*
 * Represents a unary operator applied to one operand (child 0), with the operator kept as text;
 * copies made from an original reuse its operator.
 */
package org.lanvira.kel.semantics.exp;

import org.lanvira.kel.admin.SourceLocation;

public class UnaryOp extends Exp 
{
	String op;
	
	public UnaryOp(Exp e, String op, SourceLocation source)
	{
		super(Codes.UNARYOP, source);
		setChild(0, e);
		this.op = op;
	}
	
	public UnaryOp(Exp e, UnaryOp original)
	{
		super(Codes.UNARYOP, original);
		setChild(0, e);
		op = original.op;
	}
	
	public static UnaryOp Factory(Exp e, String op, SourceLocation source)
	{
		return new UnaryOp(e, op, source);
	}
	
	public Exp getE()
	{
		return children.get(0);
	}
	
	public String getOp()
	{
		return op;
	}

	public void log(int indent) 
	{
		// The operator line prints first, and the operand always follows one level deeper.
		if (debugLevel == 0)
		{
			log(op.toString(), indent);
		}
		else
			log(String.format("UnaryOp[op=%s]", op.toString()), 
					indent);
		getE().log(indent+1);
	}
}
