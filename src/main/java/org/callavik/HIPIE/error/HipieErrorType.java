/*
 * Categories of HIPIE error, used as the IErrorType of an HError.
 */
package org.callavik.HIPIE.error;

import org.lanvira.error.IErrorType;

public enum HipieErrorType implements IErrorType
{
	PARSE,
	VALIDATE,
	HPCC,
	SYSTEM,
	UNKNOWN,
	SECURITY
}
