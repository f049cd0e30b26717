package org.lanvira.kel.semantics;

import org.lanvira.kel.ecl.EclCont;

/**
 * Result is a component of the semantic tree that can be prepared and referenced
 * by label. Clients of the interface should use it when adding named results to
 * output attributes.
 *
 */
public interface Result {
	/**
	 * Called with the container the result's definitions are emitted into.
	 */
	public void prepare(EclCont within);
	/**
	 * Name by which the result is referenced inside that container.
	 */
	public String getLabelName(EclCont within);
}
