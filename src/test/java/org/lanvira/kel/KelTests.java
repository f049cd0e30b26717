/*
 * Helpers shared by the KEL tests. compile joins lines with line breaks and passes them as the
 * source test.kel. compileOk fails the test when any error comes back, and returns the ECL
 * otherwise. assertError checks that there are errors and that their text contains a given code.
 */
package org.lanvira.kel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

/**
 * KEL text compiled through the compiler's in-memory entry point, as HIPIE calls it.
 */
public class KelTests
{
    public static CompilerOutputs compile(String... lines)
    {
        return Main.compile(new CompilerInputs(new String[] { "test.kel" }, String.join("\n", lines)));
    }

    public static String compileOk(String... lines)
    {
        CompilerOutputs out = compile(lines);
        // The error list doubles as the failure message; when there are none, the message is null.
        assertNull(out.getErrors() == null ? null : Arrays.toString(out.getErrors()), out.getErrors());
        return out.getOutput();
    }

    public static void assertError(CompilerOutputs out, String code)
    {
        assertNotNull("errors expected", out.getErrors());
        // The match is on a substring of the joined list, so a short code also matches longer ones
        // that begin with it.
        assertTrue(Arrays.toString(out.getErrors()), Arrays.toString(out.getErrors()).contains(code));
    }
}
