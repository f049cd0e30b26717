package org.lanvira.kel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReferenceNullTest
{
    @Test
    public void referenceFieldWithNullOtherThanZeroReportsK3065()
    {
        String program = String.join("\n",
                "Company := ENTITY(FLAT(UID, STRING name), MODEL(*));",
                "Person := ENTITY(FLAT(UID, STRING name, Company employer NULL(5)), MODEL(*));",
                "USE people.flat(FLAT, Person), co.flat(FLAT, Company);",
                "QUERY: P <= Person;",
                "");
        CompilerOutputs out = Main.compile(new CompilerInputs(new String[] { "refnull.kel" }, program));
        assertNull(out.getOutput());
        assertArrayEquals(new String[] { "refnull.kel:2,49:error K3065 - ENTITY reference NULL value must remain zero" },
                out.getErrors());
    }
}
