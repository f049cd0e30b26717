/*
 * Prints a parameter as "type label = default", leaving out each part that is null.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclPar extends EclElement {

	String label;
	EclTyp type;
	EclExp def;
	
	public EclPar(String label, EclTyp type, EclExp def) {
		this.label = label;
		this.type = type;
		this.def = def;
	}
	
	@Override
	public void Print() {
		// If all three parts are null, nothing is printed. A type with no label still gets its
		// trailing space.
		if (type != null) {
			type.Print();
			EclWriter.writer.print(" ");
		}
		if (label != null)
			EclWriter.writer.print(label);
		if (def != null) {
			EclWriter.writer.print(" = ");
			def.Print();
		}
	}

}
