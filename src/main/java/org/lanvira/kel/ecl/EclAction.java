/*
 * Prints a single expression as an ECL statement by ending it with a semicolon and a new line.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclAction extends EclElement {
    
    EclExp exp;

    public EclAction(EclExp exp) {
        super();
        this.exp = exp;
    }

    @Override
    public void Print() {
        exp.Print();
        EclWriter.writer.println(";");
    }
}
