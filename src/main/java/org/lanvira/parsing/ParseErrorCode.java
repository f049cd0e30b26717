/*
 * Error codes for parse failures, each carrying the number getNumVal reports.
 */
package org.lanvira.parsing;

import org.lanvira.error.IErrorCode;

public enum ParseErrorCode implements IErrorCode
{
    ANTLR_SYNTAXERROR(101);

    private int numVal;

    ParseErrorCode(int numVal)
    {
        this.numVal = numVal;
    }

    public Integer getNumVal()
    {
        return numVal;
    }
}
