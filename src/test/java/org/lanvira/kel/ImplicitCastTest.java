package org.lanvira.kel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ImplicitCastTest
{
    @Test
    public void integerComparedWithStringIsCastToString()
    {
        String program = String.join("\n",
                "Person := ENTITY(FLAT(UID, STRING name, INTEGER age), MODEL(*));",
                "USE people.flat(FLAT, Person);",
                "QUERY: ByAge <= Person(age = 'x');",
                "");
        CompilerOutputs out = Main.compile(new CompilerInputs(new String[] { "cast.kel" }, program));
        assertNull(out.getErrors() == null ? null : Arrays.toString(out.getErrors()), out.getErrors());
        assertTrue(out.getOutput(), out.getOutput().matches("(?s).*__EE\\d+\\(__T\\(__OP2\\(__CAST\\(STRING,__EE\\d+\\._age_\\),=,__CN\\('x'\\)\\)\\)\\);.*"));
    }
}
