/*
 * Checks ErrorBlock's duplicate handling, its ECL error text and its filters by type and code. An
 * error added twice with the same file and position is kept once, while the same error in another
 * file is kept separately.
 */
package org.lanvira.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.callavik.HIPIE.error.HipieErrorType;
import org.junit.Test;

public class ErrorBlockTest
{
    @Test
    public void eclErrorTextListsErrorsOnlyOneALine()
    {
        ErrorBlock eb = new ErrorBlock();
        eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "bad token",
                null, 3, 7, "a.dud"));
        eb.add(new HError(HError.ErrorLevel.WARNING, HipieErrorType.VALIDATE, HipieErrorCode.INFO, "just a warning"));
        // the same error twice is kept once
        eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "bad token",
                null, 3, 7, "a.dud"));

        assertEquals(2, eb.size());
        // Only the ERROR entry is written, on a line ending in \n; the warning is left out.
        assertEquals("a.dud(3,7):error 101:bad token\n", eb.toECLErrorString());
        assertEquals(1, eb.getWarnings(HipieErrorType.VALIDATE).size());
        // The INFO-coded entry is a warning, so asking for errors with that code finds nothing.
        assertTrue(eb.getErrors(HipieErrorCode.INFO).isEmpty());
    }

    @Test
    public void theSameErrorInTwoFilesIsKeptTwice()
    {
        ErrorBlock eb = new ErrorBlock();
        eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "missing ;",
                null, 3, 7, "a.dud"));
        eb.add(new HError(HError.ErrorLevel.ERROR, HipieErrorType.PARSE, HipieErrorCode.ANTLR_SYNTAXERROR, "missing ;",
                null, 3, 7, "b.dud"));

        // The file name takes part in deciding whether two errors are the same, so both stay.
        assertEquals(2, eb.size());
    }
}
