/*
 * Prints unary operators. A nullable operator is routed through the wrapper names in EclNull
 * instead of the plain operator text.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclUnaryOp extends EclExp {

	public static enum Op { 
		cast,
		filter,
		not,			// Boolean negation
		negate,			// Arithmetic negation
		ret,			// A return keyword
		identity
		};
		
	protected EclExp e;
	protected Op op;
	protected boolean nullable;

	public EclUnaryOp(EclExp e, Op op) { 
		this.e = e;
		this.op = op;
	}
	
	public EclUnaryOp(Op op, EclExp e) {
		this(e,op);
	}
	
	/**
	 * Only params[0] is used as the operand, and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public EclUnaryOp(Op op, Boolean nullable, EclExp ... params) {
		this(params[0],op);
		this.nullable = nullable;
	}
	
	@Override
	public void Print() {
		// Only negate, not and ret produce output. cast, filter and identity fall to default and
		// print nothing.
		switch (op) {
		case negate:
			printOp("-",true,false);
			break;
		case not:
			printSpecial("NOT",EclNull.NOT,true,true);
			break;
		case ret:
			printOp("RETURN",false,true);
			break;
		default:
			break;
		}
	}

	private void printOp(String text, boolean spaceBefore, boolean spaceAfter) {
		printOp(text,false,spaceBefore,spaceAfter);
	}

	protected void printOp(String text, boolean special, boolean spaceBefore, boolean spaceAfter) {
		// For a nullable operator the operand is always enclosed in the call's parentheses, so
		// precedence is not checked. Example: nullable negate of x prints "__OP1(-,x)", and
		// nullable not prints "__NOT(x)".
		if (nullable) {
			if(special){
				EclWriter.writer.print(text);
			}else{
				EclWriter.writer.print(EclNull.OPERATOR_1);
			}
			EclWriter.writer.print("(");
			if(!special){
				EclWriter.writer.print(text,false,false);
				EclWriter.writer.print(",");
			}
			e.Print();
			EclWriter.writer.print(")");
		} else {
			EclWriter.writer.print(text,spaceBefore,spaceAfter);
			printOperand();
		}
	}
	
	private void printSpecial(String text, String nulltext, boolean spaceBefore, boolean spaceAfter ) {
		if (nullable) {
			printOp(nulltext,true,spaceBefore, spaceAfter);
		} else {
			printOp(text,false,spaceBefore, spaceAfter);
		}
	}
	protected void printOperand() {
		// The operand is parenthesised when its precedence number is higher than this operator's.
		// Example: negate is 8, so an operand reporting 9 or more gets parentheses.
		if (Precedence() < e.Precedence()) {
			EclWriter.writer.print("(");
			EclWriter.writer.suppressSpaces();
		}
		e.Print();
		if (Precedence() < e.Precedence()){
			EclWriter.writer.suppressSpaces();
			EclWriter.writer.print(")");
		}
	}



	
	@Override
	public int Precedence() {
		// This depends on enum declaration order: cast 5, filter 6, not 7, negate 8, ret 9,
		// identity 10. Reordering Op changes the parenthesisation.
		return 5 + op.ordinal();
	}
}
