/*
 * Holds one compiler error as its number, its optional source location and its message parameters.
 * The message text is built from the number and parameters only when asked for. Equality and
 * hashing cover all three fields, which lets ErrorManager recognise a repeated report.
 */
package org.lanvira.kel.admin;

import java.util.Arrays;

/**
 * Stores an error number, location, and parameters
 *
 */
public class Error {
	int errorNumber;
	SourceLocation errorLocation;
	Object[] errorParameters;
	
	public Error(int error, SourceLocation location, Object... parameters) {
		errorNumber = error;
		errorLocation = location;
		errorParameters = parameters;
	}
	
	public int getErrorNumber() {
		return errorNumber;
	}
	
	public SourceLocation getErrorLocation() {
		return errorLocation;
	}
	
	/**
	 * The text is rebuilt from the number and parameters on every call.
	 */
	public String getErrorMessage() {
		return Errors.errorToMessage(errorNumber, errorParameters);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((errorLocation == null) ? 0 : errorLocation.hashCode());
		result = prime * result + errorNumber;
		// Parameters are hashed element by element, matching the element-wise comparison in
		// equals.
		result = prime * result + Arrays.hashCode(errorParameters);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Error other = (Error) obj;
		// Two errors with no location count as the same location.
		if (errorLocation == null) {
			if (other.errorLocation != null)
				return false;
		} else if (!errorLocation.equals(other.errorLocation))
			return false;
		if (errorNumber != other.errorNumber)
			return false;
		if (!Arrays.equals(errorParameters, other.errorParameters))
			return false;
		return true;
	}
}
