package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents an ECL expression
 */
public class EclExp extends EclElement {
    
    protected String name;
    protected EclElement wrapped;
    
    public int Precedence() {
        return 0;
    }

    public boolean Associative() {
        return true;
    }

    public EclExp() {
        super();
    }

    public EclExp(String s) {
        super();
        this.name = s;
    }

    /**
     * Constructs the Exp wrapping the type.
     * 
     * @param t
     */
    public EclExp(EclTyp t) {
        super();
        this.wrapped = t;
    }

    /**
     * Constructs the expression wrapping the def, which is then printed inline
     * 
     * @param def
     */
    public EclExp(EclDef def) {
        // Marking the definition inline keeps its ";" out of the surrounding expression.
        super();
        this.wrapped = def;
        def.setInline(true);
    }
    
    public EclExp(String format, Object ... values) {
        this.name = String.format(format, values);
    }

    @Override
    public void Print() {
        // Prints the name first and then the wrapped element, so an expression holding both shows
        // them side by side.
        if (name != null) {
            EclWriter.writer.print(name);
        }
        if (wrapped != null) {
            wrapped.Print();
        }
    }
}
