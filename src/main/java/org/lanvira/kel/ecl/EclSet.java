/*
 * Prints a list of expressions as "[a,b,c]", optionally putting each element on its own indented
 * line.
 */
package org.lanvira.kel.ecl;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.EclWriter;

public class EclSet extends EclExp {

	protected List<EclExp> exps = new ArrayList<EclExp>();
	private Boolean lineBreaks = false;
	
	public EclSet() {
	}
	
	public EclSet(EclExp ... exps) {
		for (EclExp e : exps)
			Add(e);
	}
	
	/**
	 * The name and nullable arguments are ignored; only the parameters become elements.
	 */
	public EclSet(String name, Boolean nullable, EclExp ... params) {
		this(params);
	}
	
	
	
	public EclExp Add(EclExp e) {
		exps.add(e);
		return e;
	}
	
	public void setLineBreaks(Boolean parm) {
		lineBreaks = parm;
	}

	@Override
	public void Print() {
		EclWriter.writer.print("[");
		// With line breaks on, the opening bracket is followed by an indent and a newline. Each
		// later element starts on a new line after its comma.
		if (lineBreaks) {
			EclWriter.writer.indent();
			EclWriter.writer.println();
		}
		for (int i=0; i<exps.size(); i++) {
			if (i > 0) {
				EclWriter.writer.print(",");
				if (lineBreaks) 
					EclWriter.writer.println();
			}
			exps.get(i).Print();
		}
		EclWriter.writer.print("]");
		// The outdent comes after "]", so the closing bracket still prints at the inner
		// indentation level.
		if (lineBreaks) {
			EclWriter.writer.outdent();
			EclWriter.writer.println();
		}
	}

}
