/*
 * Prints a MODULE container. It brackets the body with the writer's module start and end calls and
 * tells the import manager which module label is being printed.
 */
package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ImportManager;

public class EclModule extends EclCont {
	private boolean forward = false;

	public EclModule(String label, EclVis vis, EclPar ... params) {
		super("MODULE",label,vis,params);
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	
	@Override
	public void Print() {
		EclWriter.writer.beginModule(getLabel(),EclWriter.ModuleType.STANDARD);
		// The ordering is beginModule, import manager notification, container body, then
		// endModule. The body is printed inside the module the writer has just opened.
		ImportManager.imports.printing(getLabel());
		super.Print();
		EclWriter.writer.endModule();
	}

	@Override
	protected void printTitle() {
		super.printTitle();
		// ",FORWARD" is appended right after the title that EclCont prints, so it only appears
		// when setForward(true) was called beforehand.
		if (forward) {
			EclWriter.writer.print(",FORWARD");
		}
	}

	@Override
	public boolean supportsVisibility() {
		return true;
	}
	
}
