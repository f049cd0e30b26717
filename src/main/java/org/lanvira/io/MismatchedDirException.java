package org.lanvira.io;

import java.io.IOException;

/**
 * 
 * Designates that two directory trees do not match  
 *
 */

public class MismatchedDirException extends IOException{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException so it can leave FileVisitor callbacks uncaught.
	 */
	public MismatchedDirException(String message) {
		super(message);
	}
}
