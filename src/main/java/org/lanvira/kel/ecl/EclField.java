/*
 * Prints a record field as an optional type, the name, an optional := default and a semicolon,
 * laid out by its own Print instead of the generic EclDef order.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

/**
 * Represents a field
 */
public class EclField extends EclDef {
    
    EclTyp t;
    EclExp def;
    EclName.Family family;

    public EclField(EclTyp t, String label, EclName.Family pfamily, EclExp def) {
        // Visibility is fixed to local, and the type is kept in this class's own t rather than in
        // EclDef's type.
        super(label, EclVis.local);
        this.t = t;
        this.def = def;
        this.family = pfamily;
    }

    public EclField(String label) {
        this(null, label, EclName.Family.user, null);
    }

    @Override
    public void Print() {
        if (t != null) {
            t.Print();
            EclWriter.writer.print(" ");
        }
        // Names in the user family go through EclName.ident before printing; other families print
        // the label unchanged.
        if (family == EclName.Family.user) {
            EclWriter.writer.print(EclName.ident(label));
        } else {
            EclWriter.writer.print(label);
        }
        
        if (def != null) {
            EclWriter.writer.print(" := ");
            def.Print();
        }
        EclWriter.writer.println(";");
    }
}
