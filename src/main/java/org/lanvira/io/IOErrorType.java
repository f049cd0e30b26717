/*
 * Supplies the single SYSTEM classification for I/O errors.
 */
package org.lanvira.io;

import org.lanvira.error.IErrorType;

public enum IOErrorType implements IErrorType {

	SYSTEM;
}
