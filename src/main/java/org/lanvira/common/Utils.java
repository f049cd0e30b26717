/*
 * Static helpers that turn a throwable into its printed stack trace and pause the current thread.
 */
package org.lanvira.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{
    /**
     * The exception's text with its whole stack trace.
     */
    public static String convertExceptionToString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void sleep(long millis) throws InterruptedException
    {
        // An interruption reaches the caller as InterruptedException rather than being swallowed.
        Thread.sleep(millis);
    }
}
