package org.lanvira.kel.semantics;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.lanvira.kel.CompilerInputs;
import org.lanvira.kel.Main;

public class EntityConstantTest
{
    private static String[] errorsOf(String constants)
    {
        String program = String.join("\n",
                "Person := ENTITY(FLAT(UID, STRING name), MODEL(*));",
                "USE people.flat(FLAT, Person);",
                "Person: CONST " + constants + ";",
                "QUERY: Q <= Person{name, b := Person.B};",
                "");
        return Main.compile(new CompilerInputs(new String[] { "const.kel" }, program)).getErrors();
    }

    @Test
    public void constantUsedByAQueryMustBeConstantValue()
    {
        assertArrayEquals(new String[] { "const.kel:3,15:error K3081 - Expression does not evaluate to a constant value" },
                errorsOf("B := 1 + 1"));
    }

    @Test
    public void constantReferringToItselfReportsK3050()
    {
        assertArrayEquals(new String[] { "const.kel:3,15:error K3050 - the definition of B creates a direct or indirect circular reference" },
                errorsOf("B := Person.B"));
    }
}
