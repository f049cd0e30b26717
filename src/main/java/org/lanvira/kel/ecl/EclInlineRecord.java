/*
 * Holds definitions that print as a brace-enclosed, comma-separated inline record.
 */
package org.lanvira.kel.ecl;

import java.util.ArrayList;
import java.util.List;

import org.lanvira.kel.admin.EclWriter;

public class EclInlineRecord extends EclExp {

	protected List<EclDef> defs = new ArrayList<EclDef>();
	
	public EclInlineRecord() {
	}
	
	public EclInlineRecord(EclDef ... defs) {
		for (EclDef d : defs)
			Add(d);
	}
	public EclDef Add(EclDef d) {
		defs.add(d);
		// Each definition is flagged inline on insertion, including those passed to the varargs
		// constructor.
		d.setInline(true);
		return d;
	}
	
	@Override
	public void Print() {
		EclWriter.writer.print("{");
		for (int i=0; i<defs.size(); i++) {
			// A comma goes before every definition except the first, and an empty record prints
			// "{}".
			if (i > 0)
				EclWriter.writer.print(",");
			defs.get(i).Print();
		}
		EclWriter.writer.print("}");
	}
}
