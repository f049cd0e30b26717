/*
 * Prints an index or a range as "(base)[low]" or "(base)[low..high]".
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;

public class EclIndex extends EclExp {

	EclExp base;
	EclExp lowindex;
	EclExp highindex;
	
	public EclIndex(EclExp base, EclExp index) {
		this.base = base;
		this.lowindex = index;
	}
	
	public EclIndex(EclExp base, EclExp lowindex, EclExp highindex) {
		this.base = base;
		this.lowindex = lowindex;
		this.highindex = highindex; 
	}

	@Override
	public void Print() {
		EclWriter.writer.print("(");
		// The base is wrapped in parentheses so that its own operators cannot bind to the bracket.
		// The writer's spacing is suppressed around the bracketed part.
		EclWriter.writer.suppressSpaces();
		base.Print();
		EclWriter.writer.print(")",false,false);
		EclWriter.writer.print("[",false,false);
		lowindex.Print();
		// highindex is set only by the three-argument constructor, so the two-argument form prints
		// a single index.
		if (highindex != null) {
			EclWriter.writer.print("..",false,false);
			highindex.Print();
		}
		EclWriter.writer.suppressSpaces();
		EclWriter.writer.print("]");
	}
	
	

}
