package org.lanvira.kel.admin;

import java.io.IOException;

/**
 * An IOException on a named file; the cause is the original IOException.
 */
public class KELIOException extends IOException {
	private static final long serialVersionUID = 1L;

	String fileName;

	public KELIOException(IOException cause, String fileName) {
		super(cause.getMessage(), cause);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
