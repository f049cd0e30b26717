package org.lanvira.kel.semantics;

/**
 * Interface to support queries, shells, etc. that can be submitted.
 */
public interface Submittable {
	/**
	 * Emits the element's submitted action. A reference-only shell emits nothing.
	 */
	public void submit();
}
