/*
 * Supplies the single I/O error code, exposing its numeric value through IErrorCode.
 */
package org.lanvira.io;

import org.lanvira.error.IErrorCode;

public enum IOErrorCode implements IErrorCode {

	UNCAUGHT_EXCEPTION(100);
	
	private int numVal;
	IOErrorCode(int numVal) {
		this.numVal = numVal;
	}
	
	@Override
	public Integer getNumVal() {
		return this.numVal;
	}
}
