/*
 * A RECORD container whose printing comes entirely from EclCont.
 */
package org.lanvira.kel.ecl;

public class EclRecord extends EclCont {
	public EclRecord (String label, EclVis vis, EclPar ... params) {
		super("RECORD",label,vis,params);
	}
}
