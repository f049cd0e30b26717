/*
 * Prints a filtered operand as operand(condition), with spaces suppressed just inside the
 * parentheses so the condition sits flush against them.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclFilter extends EclUnaryOp {
    
    EclExp filter;
    
    public EclFilter(EclExp e, EclExp filter) {
        super(e, EclUnaryOp.Op.filter);
        this.filter = filter;
    }

    @Override
    public void Print() {
        printOperand();
        EclWriter.writer.print("(");
        EclWriter.writer.suppressSpaces();
        filter.Print();
        EclWriter.writer.suppressSpaces();
        EclWriter.writer.print(")");
    }
    
}
