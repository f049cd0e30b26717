/*
 * Prints a type conversion, either as an ECL prefix cast (type)operand or, when nullable, as a
 * __CAST(type,operand) call.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclCast extends EclUnaryOp {
    
    EclTyp t;
    
    public EclCast(EclTyp t, EclExp e) {
        super(e, EclUnaryOp.Op.cast);
        this.t = t;
        this.nullable = false;
    }

    public EclCast(EclTyp t, EclExp e, boolean nullable) {
        super(e, EclUnaryOp.Op.cast);
        this.t = t;
        this.nullable = nullable;

    }

    @Override
    public void Print() {
        if (nullable) {
            EclWriter.writer.print("__CAST");
            EclWriter.writer.print("(");
            // The type handed to __CAST is printed in the form asNullable(false) returns.
            t.asNullable(false).Print();
            EclWriter.writer.print(",");
            e.Print();
            EclWriter.writer.print(")");
        } else {
            EclWriter.writer.print("(");
            t.Print();
            EclWriter.writer.print(")");
            // The operand is written through EclUnaryOp's printOperand.
            printOperand();
        }
    }
}
