/*
 * Represents an ECL function or module call, printed as name(arg,...) with arguments in insertion
 * order. When nullable, with at least one argument and a name EclNull does not treat as special,
 * the call goes through a wrapper whose name EclNull picks from the argument count, and the
 * original name becomes the wrapper's first argument.
 */
package org.lanvira.kel.ecl;

import java.util.ArrayList;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents a call to an ECL function or module
 */
public class EclCall extends EclExp {
    
    String name;
    ArrayList<EclExp> params = new ArrayList<EclExp>();
    boolean nullable;
    
    public EclCall(String name) {
        super(name);
        this.name = name;
        this.nullable = false;
    }
    
    public EclCall(String name, EclExp ... params) {
        this(name, false, params);
    }
    
    public EclCall(String name, Boolean nullable, EclExp ... params) {
        this(name);
        this.nullable = nullable;
        for (EclExp p : params) {
            this.params.add(p);
        }
    }
    
    public void Add(EclExp p) {
        params.add(p);
    }

    @Override
    public void Print() {
        
        // Example: nullable f with arguments a and b prints the two-operand wrapper name followed
        // by (f,a,b). A call with no arguments always uses the plain form.
        if (nullable && params.size() > 0 && !EclNull.isSpecialFunc(name)) {

            // Caps nullable wrappers at three arguments; the check only runs when assertions are
            // enabled.
            assert params.size() <= 3 : "EclCall with nullable parameters has more than 3 operands";
            
            EclWriter.writer.print(EclNull.getFunctionName(params.size()));
            EclWriter.writer.print("(");
            EclWriter.writer.suppressSpaces();
            // super.Print writes the name passed to the EclExp constructor.
            super.Print();
            EclWriter.writer.print(",");
        } else {
            super.Print();
            EclWriter.writer.print("(");
        }

        EclWriter.writer.suppressSpaces();
        for (int i = 0; i < params.size(); i++) {
            if (i > 0)
                EclWriter.writer.print(",");
            params.get(i).Print();
        }
        EclWriter.writer.suppressSpaces();
        EclWriter.writer.print(")");
    }
}
