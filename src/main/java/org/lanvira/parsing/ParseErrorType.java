/*
 * The error type Parsable.addParseError gives every error it records.
 */
package org.lanvira.parsing;

import org.lanvira.error.IErrorType;

public enum ParseErrorType implements IErrorType
{
    PARSE
}
