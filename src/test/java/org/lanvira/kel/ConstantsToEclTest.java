/*
 * Compiles KEL programs in memory with Main.compile and checks the ECL produced for entity
 * constants and query parameters of each type. It also checks the cast inserted when an integer
 * field is compared with a string. PROGRAM declares four typed constants and two queries: one
 * projects the constants, one takes a parameter of each type. countUses counts the places where a
 * constant's literal is bound to a generated name and then assigned to a result field.
 */
package org.lanvira.kel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConstantsToEclTest
{
    /**
     * The LABEL constant holds an escaped quote, which must reach the ECL still escaped.
     */
    private static final String PROGRAM = String.join("\n",
            "Person := ENTITY(FLAT(UID, STRING name, DATE born), MODEL(*));",
            "USE people.flat(FLAT, Person);",
            "Person: CONST MAXAGE := 120, RATE := 1.5, LABEL := 'it\\'s', FLAG := TRUE;",
            "QUERY: Limits <= Person{name, m := Person.MAXAGE, r := Person.RATE, l := Person.LABEL, f := Person.FLAG};",
            "QUERY: Typed(INTEGER pi, REAL pr, STRING ps, BOOLEAN pb, DATE pd) <= pi, pr, ps, pb, pd;",
            "");

    /**
     * Matches text such as "__EE5 := 120; SELF._m_ := __EE5;": \1 requires the assignment to use
     * the same generated name, and the literal is quoted so that the dot of 1.5 is not a wildcard.
     */
    private static int countUses(String ecl, String field, String literal)
    {
        // the constant's value is defined where it is used, then assigned to the field
        Matcher m = Pattern.compile("(__EE\\d+) := " + Pattern.quote(literal) + ";\\s*SELF\\._" + field + "_ := \\1;").matcher(ecl);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    @Test
    public void constantsOfEachTypeCompileToEclLiteralsAndTypes()
    {
        CompilerOutputs out = Main.compile(new CompilerInputs(new String[] { "consts.kel" }, PROGRAM));
        // When errors come back they become the failure message.
        assertNull(out.getErrors() == null ? null : Arrays.toString(out.getErrors()), out.getErrors());
        String ecl = out.getOutput();

        // Limits' module and its delivery query each use every constant once
        assertEquals(2, countUses(ecl, "m", "120"));
        assertEquals(2, countUses(ecl, "r", "1.5"));
        // The literal is matched in its escaped ECL form, 'it\'s'.
        assertEquals(2, countUses(ecl, "l", "'it\\'s'"));
        assertEquals(2, countUses(ecl, "f", "TRUE"));

        // the result layout holds each constant's ECL type with its default value
        for (String field : new String[] { "INTEGER _m_ := 0;", "REAL _r_ := 0.0;", "STRING _l_ := '';", "BOOLEAN _f_ := FALSE;" })
            assertTrue(field, ecl.contains(field));

        // entity fields are nullable; the UID is not
        assertTrue(ecl.contains("uid UID := 0;"));
        assertTrue(ecl.contains("nstring _name_;"));
        assertTrue(ecl.contains("nkdate _born_;"));

        // query parameters: the module's parameter list and the delivery's stored defaults
        assertTrue(ecl.contains("Q_Typed(INTEGER __Ppi, REAL __Ppr, STRING __Pps, BOOLEAN __Ppb, kdate __Ppd) := MODULE"));
        for (String stored : new String[] { "INTEGER __Ppi := 0 : STORED('pi');", "REAL __Ppr := 0.0 : STORED('pr');",
                "STRING __Pps := '' : STORED('ps');", "BOOLEAN __Ppb := FALSE : STORED('pb');", "kdate __Ppd := 0 : STORED('pd');" })
            assertTrue(stored, ecl.contains(stored));
    }

    @Test
    public void integerComparedWithStringIsCastToString()
    {
        String ecl = KelTests.compileOk("Person := ENTITY(FLAT(UID, STRING name, INTEGER age), MODEL(*));",
                "USE people.flat(FLAT, Person);",
                "QUERY: ByAge <= Person(age = 'x');", "");
        // The regex requires age to be wrapped in __CAST(STRING, …) before the = with the constant
        // 'x'; (?s) lets the dots span lines.
        assertTrue(ecl, ecl.matches("(?s).*__EE\\d+\\(__T\\(__OP2\\(__CAST\\(STRING,__EE\\d+\\._age_\\),=,__CN\\('x'\\)\\)\\)\\);.*"));
    }
}
