/*
 * Wraps one KEL file as a repository element that holds its parsed Kel, which KelBrowser sets
 * after parsing or saving. load does nothing, so getKel returns only what was set. Errors report
 * the KEL source.
 */
package org.callavik.HIPIE;

import java.io.File;

import org.callavik.HIPIE.base.HIPIEElement;
import org.callavik.HIPIE.error.HipieErrorSource;
import org.callavik.HIPIE.repo.RepositoryManager;
import org.lanvira.error.IErrorSource;
import org.lanvira.kelbase.Kel;

public class KelElement extends HIPIEElement {
	/**
	 * Package-private so KelBrowser.reset can clear it directly.
	 */
	Kel kel = null;
	public static final String FILEEXTENSION = "kel";

	KelElement(String n, File f, String repo, RepositoryManager rm) {
		super(n, f, repo, rm);
	}
	
	@Override
	protected void load() throws Exception {
		
	}
	
	public Kel getKel() {
		return kel;
	}
	
	public void setKel(Kel k) {
		kel = k;
	}
	
	@Override
	public IErrorSource getErrorSource() {
		return HipieErrorSource.KEL;
	}
}
