package org.lanvira.io;

/**
 * 
 * Designates that a specified file is *not* part of a specific directory  
 *
 */

public class IncorrectSubpathException extends Exception{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of validateAndDetermineFilePath must handle it.
	 */
	public IncorrectSubpathException(String message) {
		super(message);
	}
	

}
