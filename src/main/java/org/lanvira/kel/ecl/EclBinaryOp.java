/*
 * Models a two-operand ECL expression and prints it either in infix form or, when nullable, as a
 * wrapper call. The varargs constructor folds three or more operands into a right-nested chain, so
 * plus over a, b, c is built as a + (b + c). Print maps the op to its ECL token and printOp
 * chooses parentheses from Precedence, derived from the enum ordinal, and from Associative;
 * fromString and Factory turn a parsed token into a node.
 */
package org.lanvira.kel.ecl;

import java.util.Arrays;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents a binary operation, optionally printed in its nullable form
 */
public class EclBinaryOp extends EclExp {

    /**
     * Declaration order matters: Precedence returns 10 plus the ordinal, so field is 10 and binds
     * tightest, while bind is 26; reordering or inserting constants changes which children get
     * parenthesized.
     */
    public static enum Op { 
        field, 
        div, 
        intdiv, 
        mod, 
        mult, 
        plus, 
        minus, 
        in, 
        eq, 
        ne, 
        lt, 
        le, 
        gt, 
        ge, 
        and, 
        or, 
        bind, 
        unk 
    };

    protected EclExp left;
    protected EclExp right;
    protected Op op;
    /**
     * When true, printOp emits a wrapper call instead of infix; only the varargs constructor sets
     * it.
     */
    protected boolean nullable;

    /**
     * Constructs the binary operation
     * 
     * @param left
     * @param right
     * @param op
     */
    public EclBinaryOp(EclExp left, EclExp right, Op op) {
        super();
        this.left = left;
        this.right = right;
        this.op = op;
        this.nullable = false;
    }

    /**
     * Constructs the binary operation
     * 
     * @param op
     * @param left
     * @param right
     */
    public EclBinaryOp(Op op, EclExp left, EclExp right) {
        this(left, right, op);
    }

    /**
     * Needs at least two operands: with exactly two, params[1] is the right side; with more, the
     * rest is nested. Example: (plus, false, a, b, c) gives left a and right a new plus node over
     * b and c, each nested node carrying the same nullable flag.
     */
    public EclBinaryOp(Op op, Boolean nullable, EclExp ... params) {
        this(params[0], params.length > 2 ? buildRemainder(op,nullable,params) : params[1],op);
        this.nullable = nullable;
    }

    /**
     * Builds the remainder of the list, recursively, nesting to the right.
     * 
     * @param op
     * @param nullable
     * @param params
     * @return
     */
    private static EclBinaryOp buildRemainder(Op op, boolean nullable, EclExp[] params) {
        // Drops the first operand and recurses through the varargs constructor, which nests again
        // while more than two operands remain.
        EclExp[] rest = Arrays.copyOfRange(params, 1, params.length);
        return new EclBinaryOp(op, nullable, rest);
    }

    /**
     * Prints the right and left sides of the operation, and the operation
     */
    @Override
    public void Print() {
        // A node missing either side prints nothing at all.
        if (left == null || right == null) {
            return;
        }
        // unk falls to default and prints nothing; mod prints as "%".
        switch (op) {
        case div:
            printOp("/", true);
            break;
            
        case intdiv:
            printOp("DIV", true);
            break;
            
        case mod:
            printOp("%", true);
            break;
            
        case mult:
            printOp("*", true);
            break;
            
        case plus:
            printOp("+", true);
            break;
            
        case minus:
            printOp("-", true);
            break;
            
        case in:
            printOp("IN", true);
            break;
            
        case eq:
            printOp("=", true);
            break;
            
        case ne:
            printOp("<>", true);
            break;
            
        case lt:
            printOp("<", true);
            break;
            
        case le:
            printOp("<=", true);
            break;
            
        case gt:
            printOp(">", true);
            break;
            
        case ge:
            printOp(">=", true);
            break;
            
        case and:
            printOp("AND", true);
            break;
            
        case or:
            printOp("OR", true);
            break;
            
        // Field access and binding print without surrounding spaces, giving a.b rather than a . b.
        case field:
            printOp(".", false);
            break;
            
        case bind:
            printOp(":=", false);
            break;
            
        default:
            break;
        }
    }

    private void printOp(String text, boolean spaced) {
        printOp(text, false, spaced);
    }

    /**
     * In nullable mode with special false the output is __OP2(left,token,right); with special true
     * the token itself becomes the function name, giving token(left,right). The only caller here
     * passes special false.
     */
    private void printOp(String text, boolean special, boolean spaced) {
        if (nullable) {
            if (special)
                EclWriter.writer.print(text);
            else
                EclWriter.writer.print("__OP2");
            EclWriter.writer.print("(");
            left.Print();
            EclWriter.writer.print(",");
            if (!special) {
                EclWriter.writer.print(text);
                EclWriter.writer.print(",");
            }
            right.Print();
            EclWriter.writer.print(")");

        } else {

            //  parenthesize children that bind more loosely, and non-associative right children
            boolean lb = left.Precedence() > this.Precedence();
            boolean rb = right.Precedence() > this.Precedence() || !right.Associative();

            if (lb) {
                EclWriter.writer.print("(");
                // Spaces are suppressed inside each parenthesis so the child text sits flush
                // against it.
                EclWriter.writer.suppressSpaces();
            }
            left.Print();

            if (lb) {
                EclWriter.writer.suppressSpaces();
                EclWriter.writer.print(")");
            }
            EclWriter.writer.print(text, spaced, spaced);

            if (rb) {
                EclWriter.writer.print("(");
                EclWriter.writer.suppressSpaces();

            }
            right.Print();

            if (rb) {
                EclWriter.writer.suppressSpaces();
                EclWriter.writer.print(")");
            }
        }
    }
    
    @Override
    public boolean Associative() {
        // div, minus and mod count as non-associative, so as the right child of any binary op they
        // are always parenthesized.
        return op != EclBinaryOp.Op.div && op != EclBinaryOp.Op.minus && op != EclBinaryOp.Op.mod;
    }

    /**
     * Returns an Operation represented by a string
     * 
     * @param op
     * @return
     */
    public static EclBinaryOp.Op fromString(String op) {
        // Unrecognized tokens, including lowercase spellings such as "and", yield unk, which Print
        // later ignores; a null argument throws NullPointerException.
        EclBinaryOp.Op o = EclBinaryOp.Op.unk;
        if (op.equals("="))
            o = EclBinaryOp.Op.eq;
        else if (op.equals("<>"))
            o = EclBinaryOp.Op.ne;
        else if (op.equals("<"))
            o = EclBinaryOp.Op.lt;
        else if (op.equals("<="))
            o = EclBinaryOp.Op.le;
        else if (op.equals(">"))
            o = EclBinaryOp.Op.gt;
        else if (op.equals(">="))
            o = EclBinaryOp.Op.ge;
        else if (op.equals("+"))
            o = EclBinaryOp.Op.plus;
        else if (op.equals("-"))
            o = EclBinaryOp.Op.minus;
        else if (op.equals("*"))
            o = EclBinaryOp.Op.mult;
        else if (op.equals("/"))
            o = EclBinaryOp.Op.div;
        else if (op.equals("DIV"))
            o = EclBinaryOp.Op.intdiv;
        else if (op.equals("AND"))
            o = EclBinaryOp.Op.and;
        else if (op.equals("OR"))
            o = EclBinaryOp.Op.or;
        else if (op.equals("MOD"))
            o = EclBinaryOp.Op.mod;
        else if (op.equals("IN"))
            o = EclBinaryOp.Op.in;
        else if (op.equals("."))
            o = EclBinaryOp.Op.field;
        else if (op.equals(":="))
            o = EclBinaryOp.Op.bind;

        return o;
    }

    /**
     * Returns a binary operation for a string op and two expressions
     * 
     * @param left
     * @param right
     * @param op
     * @return
     */
    public static EclBinaryOp Factory(EclExp left, EclExp right, String op) {
        return Factory(left, right, EclBinaryOp.fromString(op));
    }

    /**
     * Returns a binary operation for an op and two expressions
     * 
     * @param left
     * @param right
     * @param op
     * @return
     */
    public static EclBinaryOp Factory(EclExp left, EclExp right, EclBinaryOp.Op op) {
        return new EclBinaryOp(left, right, op);
    }

    @Override
    public int Precedence() {
        // Higher values bind more loosely; a plain EclExp returns 0 and is associative, so it is
        // never wrapped.
        return 10 + op.ordinal();
    }
}
