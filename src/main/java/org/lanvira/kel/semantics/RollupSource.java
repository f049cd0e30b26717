/*
 * Interface for an input to a rollup: it supplies its ECL value and layout for a container, flags
 * for locality, counts and duplicates, and per-field values.
 */
package org.lanvira.kel.semantics;

import org.lanvira.kel.ecl.EclCont;
import org.lanvira.kel.ecl.EclExp;

public interface RollupSource {
	public EclExp getValue(EclCont cont);
	public String getLayout(EclCont cont);
	public boolean isLocal();
	public boolean hasCount();
	public boolean hasNoDups();
	public boolean needsFullRollup();
	public boolean isDefaultTransferOK(boolean left, boolean right, Field f);
	public EclExp getFieldValue(EclCont cont, EclCont defCont, String dest, boolean left, boolean right, Field f);
	public String getLabel();
}
