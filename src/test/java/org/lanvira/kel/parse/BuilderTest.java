/*
 * Parses KEL text through Builder from an in-memory UTF-8 stream and checks what the parse leaves
 * behind: the static ErrorManager error list, the builder's symbol table and its imports. The
 * tests read static state, so the static resets in reset() run before each test. The first test
 * feeds one line of each statement kind and fails only on parse errors. The second test checks the
 * number, row and file of a single syntax error.
 */
package org.lanvira.kel.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.Error;
import org.lanvira.kel.admin.ErrorManager;
import org.lanvira.kel.admin.SourceFile;
import org.lanvira.kel.semantics.EntityDeclaration;

public class BuilderTest
{
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards; the Builder takes this
     * folder as its root, so files written there can be imported.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void reset()
    {
        CompilerProperties.reset();
        ErrorManager.reset();
        SourceFile.reset();
    }

    /**
     * The text is parsed under the file name "people.kel", which is why the error location in
     * syntaxErrorIsReportedWithItsLine reports that name and not a path under the temporary
     * folder.
     */
    private Builder build(String text) throws Exception
    {
        Builder builder = new Builder(dir.getRoot().getPath());
        builder.parseStream(Builder.getSourceStream("people.kel",
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        return builder;
    }

    @Test
    public void everyStatementKindParses() throws Exception
    {
        // IMPORT lib.common must find lib/common.kel under the builder root; Place is declared
        // only in that file, so Person's "Place home" field and the Place binding checked below
        // depend on the import being read.
        new File(dir.getRoot(), "lib").mkdir();
        Files.write(new File(dir.getRoot(), "lib/common.kel").toPath(),
                "Place := ENTITY(FLAT(UID, STRING town), MODEL(*));\n".getBytes(StandardCharsets.UTF_8));
        // The lines cover options, an import, a mapped field with a NULL default, an association
        // with a constructed UID, USE with PREFIX, a filter and a field mapping, property and
        // CONST rules (hex 0FFx and binary 101b literals), GENERATE, parameterised and template
        // (#low) queries, a $SELF aggregate and a SHELL.
        String text = "#OPTION(showresults);\n"
                + "#OPTION(persist, 0);\n"
                + "#OPTION(codegen, 'nolookupjoins');\n"
                + "IMPORT lib.common;\n"
                + "Person := ENTITY(FLAT(UID, STRING name, INTEGER age = years NULL(0), Place home),\n"
                + "                 MODEL(UID, name, age, homes = {home}));\n"
                + "Pair := ASSOCIATION(FLAT(Person first, Person second = UID(a, b)));\n"
                + "USE people.flat(FLAT, Person PREFIX(p_) (years > 0) {name = full_name, age = 0});\n"
                + "Person: age >= 65 => senior := TRUE, decade := age DIV 10;\n"
                + "Person: CONST MAXAGE := 0FFx - 101b;\n"
                + "GENERATE Person.age > 100 => Place(Person.UID, 'old');\n"
                + "QUERY: ByName(STRING _name) <= Person(_name){name, n := COUNT(homes)};\n"
                + "QUERY: Ages <= {m := Person.age$SELF:max, r := -1.5, s := [1, 2], t := COUNT(Person(#low))};\n"
                + "SHELL: Names <= Person{UID, name};\n";

        Builder builder = build(text);

        // Only error numbers 2000 through 2008 inclusive fail the test (2001 is the syntax error
        // of the next test). Any other number is tolerated, so this test checks parsing and not
        // meaning.
        for (Error e : ErrorManager.errors.getErrors())
            assertTrue(e.getErrorMessage(), e.getErrorNumber() < 2000 || e.getErrorNumber() > 2008);
        assertTrue(builder.getSymTable().GetBinding("Place") instanceof EntityDeclaration);
        // Pair is declared with ASSOCIATION, yet it is still bound as an EntityDeclaration.
        assertTrue(builder.getSymTable().GetBinding("Pair") instanceof EntityDeclaration);
        assertEquals(1, builder.getImports().size());
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() throws Exception
    {
        build("Person := ENTITY(FLAT(UID, name), MODEL(*));\n"
                + "\n"
                + "Person: age >= 65 => senior TRUE;\n");

        Error[] errors = ErrorManager.errors.getErrors();
        assertEquals(1, errors.length);
        assertEquals(2001, errors[0].getErrorNumber());
        assertEquals(3, errors[0].getErrorLocation().getRow());
        assertEquals("people.kel", errors[0].getErrorLocation().getFile().getPath());
    }
}
