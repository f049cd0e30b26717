/*
 * KelService.getKelFromText parses KEL text into a Kel model that can be queried per entity,
 * association, attribute, USE statement, query and import, and that prints back as text. Parse
 * errors come back as HError values with line, column and the offending line. addKel stores a Kel
 * under a name, and a second Kel added under the same name replaces matching items while keeping
 * the others.
 */
package org.lanvira.kelbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.lanvira.error.HError;
import org.junit.Test;

public class KelServiceTest
{
    /**
     * The text ends with a newline, and readsWhatTheTextDeclares expects toString to return it
     * unchanged.
     */
    private static final String PEOPLE =
        "IMPORT lib.common;\n"
        + "Person := ENTITY(FLAT(UID, STRING name, INTEGER age = years NULL(0)), MODEL(UID, name, age));\n"
        + "Company := ENTITY(FLAT(UID, STRING title), MODEL(*));\n"
        + "Employment := ASSOCIATION(FLAT(Person who, Company employer, INTEGER since));\n"
        + "USE people.flat(FLAT, Person {name = full_name});\n"
        + "USE jobs.flat(FLAT, Employment);\n"
        + "Person: age >= 65 => senior := TRUE;\n"
        + "Person: CONST MAXAGE := 120;\n"
        + "QUERY: ByName(STRING _name) <= Person(_name){name, age};\n"
        + "SHELL: Names <= Person{UID, name};\n";

    @Test
    public void readsWhatTheTextDeclares() throws Exception
    {
        Kel kel = new KelService().getKelFromText(PEOPLE);

        assertTrue(kel.getParseErrors().isEmpty());
        // Employment is an ASSOCIATION and is not among the two entities.
        assertEquals(2, kel.getEntities().size());
        assertNotNull(kel.getEntity("Company"));
        // The one association can be reached from both entities it references, Person and Company.
        assertEquals(1, kel.getAssociations("Person").size());
        assertEquals("Employment", kel.getAssociations("Company").iterator().next().getName());
        // Only the senior property counts as Person's attribute; the CONST MAXAGE does not.
        assertEquals(1, kel.getAttributes("Person").size());
        assertEquals("Person", kel.getAttribute("Person.senior").getEntity());
        assertEquals(2, kel.getUseStatements().size());
        assertEquals("ByName", kel.getQueries().iterator().next().getName());
        assertEquals("lib.common", kel.getImports().iterator().next().toString());
        assertEquals(PEOPLE, kel.toString());
    }

    @Test
    public void syntaxErrorComesBackWithItsPlace() throws Exception
    {
        String text = "Person := ENTITY(FLAT(UID, name), MODEL(*));\n"
            + "\n"
            + "Person: age >= 65 => senior TRUE;\n";
        Kel kel = new KelService().getKelFromText(text);

        assertEquals(1, kel.getParseErrors().size());
        HError error = kel.getParseErrors().iterator().next();
        assertEquals(Integer.valueOf(3), error.getLineNum());
        assertEquals(Integer.valueOf(28), error.getColNum());
        // The extra information quotes the offending line with a leading '>'.
        assertTrue(error.getAdditionalInfo().contains(">Person: age >= 65 => senior TRUE;"));
    }

    @Test
    public void addingAKelAgainReplacesItsItems() throws Exception
    {
        KelService service = new KelService();
        service.addKel("GLOBAL", service.getKelFromText(PEOPLE));
        // Person is redefined under the same name: it replaces the earlier Person, and Company is
        // kept, so there are still two entities and Person prints as the new bare form without its
        // ';'.
        service.addKel("GLOBAL", service.getKelFromText("Person := ENTITY(FLAT(UID), MODEL(*));\n"));

        Kel global = service.getKel("GLOBAL");
        assertEquals(2, global.getEntities().size());
        assertEquals("Person := ENTITY(FLAT(UID), MODEL(*))", global.getEntity("Person").toString());
    }
}
