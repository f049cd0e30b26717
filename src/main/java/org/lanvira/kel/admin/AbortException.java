package org.lanvira.kel.admin;

/**
 * Thrown to immediately terminate and alert downstream that a fatal error has occurred
 *
 */
public class AbortException extends Exception {

	/**
	 * Carries no detail; the error is already recorded in ErrorManager before this is thrown.
	 */
	public AbortException() {
		super("Execution was terminated by a fatal error");
	}

}
