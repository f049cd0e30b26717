/*
 * Runs the KEL compiler's jobs through Main in two ways. run resets Main, calls main with
 * command-line arguments and returns the formatted errors from the static ErrorManager. compile
 * passes text in memory through Main.compile with an import path. Before each test, people.kel and
 * its import lib/common.kel are written into a fresh temporary folder. Output files land beside
 * the source unless -D names a folder, and read fetches them by name.
 */
package org.lanvira.kel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.kel.admin.ErrorManager;

/**
 * The compiler's jobs, run through Main as its command line and its in-memory callers run them.
 */
public class MainJobsTest
{
    /**
     * A new folder per test, so files one test writes never reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // The README's people program, cut down; lib/common.kel is its import.
    private static final String PEOPLE = String.join("\n",
            "IMPORT lib.common;",
            "Person := ENTITY(FLAT(UID, STRING name, INTEGER age = years NULL(0), STRING city), MODEL(UID, name, age, {city}));",
            "USE people.flat(FLAT, Person {city = town});",
            "Person: age >= 65 => senior := TRUE;",
            "QUERY: Seniors <= Person(senior){name, age};",
            "QUERY: ByName(STRING _name) <= Person(_name){UID, name, city};",
            "");
    /**
     * The Company entity that IMPORT lib.common pulls into PEOPLE.
     */
    private static final String COMMON = "Company := ENTITY(FLAT(UID, STRING title));\nUSE companies.flat(FLAT, Company);\n";
    private static final String UNKNOWN_FIELD = "Person := ENTITY(FLAT(UID, STRING name));\nUSE people.flat(FLAT, Person);\nQUERY: Q <= Person{nme};\n";

    /**
     * Path of the written people.kel, used as the source argument and as the prefix of error
     * locations.
     */
    private String source;

    @Before
    public void writeProgram() throws IOException
    {
        source = write("people.kel", PEOPLE);
        write("lib/common.kel", COMMON);
    }

    /**
     * Parent folders are created so names like lib/common.kel work; the text is written as UTF-8
     * and the path returned.
     */
    private String write(String name, String text) throws IOException
    {
        File f = file(name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private File file(String name)
    {
        return new File(dir.getRoot(), name);
    }

    private String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Main's state is static, so reset comes first; only the errors are returned, and outputs are
     * checked through files.
     */
    private static List<String> run(String... args)
    {
        Main.reset();
        Main.main(args, true);
        return ErrorManager.errors.getFormattedErrors();
    }

    /**
     * The options come first, then -i with the temp folder and the name people.kel. Error
     * locations therefore read people.kel, and imports resolve in that folder whatever text is
     * given.
     */
    private CompilerOutputs compile(String text, String... options)
    {
        List<String> args = new java.util.ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("-i", dir.getRoot().getPath(), "people.kel"));
        return Main.compile(new CompilerInputs(args.toArray(new String[0]), text));
    }

    @Test
    public void compilesToOneEclFileNamedAfterTheSource() throws IOException
    {
        assertEquals(Collections.emptyList(), run(source));
        String ecl = read("people.ecl");
        assertTrue(ecl, ecl.contains("E_Person := MODULE") && ecl.contains("Q_Seniors := MODULE"));
        // the name index read joins back to the UID index, which carries the entity's property too
        assertTrue(ecl, ecl.matches("(?s).*IDX_Person_UID_Layout := RECORD\n  uid UID := (__EE\\d+)\\.UID;\n(  \\1\\._\\w+_;\n){3}  \\1\\._senior_;\nEND;.*"));
    }

    @Test
    public void modFormatWritesOneModFileWithImportMarkers() throws IOException
    {
        // The -m value becomes the prefix in the //IMPORT marker, my.mod.E_Person.
        assertEquals(Collections.emptyList(), run("-m", "my.mod", source));
        String mod = read("people.mod");
        assertTrue(mod, mod.startsWith("//IMPORT:my.mod.E_Person\n") && mod.contains("EXPORT E_Person := MODULE"));
    }

    @Test
    public void outputDirectoryTakesOneEclFilePerModuleOrTheModFile()
    {
        assertEquals(Collections.emptyList(), run("-D", file("std").getPath(), source));
        assertTrue(file("std/E_Person.ecl").isFile() && file("std/Q_Seniors.ecl").isFile());
        assertEquals(Collections.emptyList(), run("-D", file("mod").getPath(), "-m", "my.mod", source));
        // With -m the output folder holds only people.mod, not one file per module.
        assertArrayEquals(new String[] { "people.mod" }, file("mod").list());
    }

    @Test
    public void importsAreFoundOnTheSearchPathWhicheverSeparatorJoinsIt()
    {
        // Moving lib under inc breaks the lookup beside the source; the error points at 1,8, the
        // import name, and spells the path with the platform separator.
        assertTrue(file("inc").mkdir() && file("lib").renameTo(file("inc/lib")));
        assertEquals(Arrays.asList(source + ":1,8:error K1404 - import file '" + "lib" + File.separator + "common.kel' not found"), run(source));
        // The first entry of the list does not exist and is passed over; the import is found in
        // the second.
        assertEquals(Collections.emptyList(), run("-i", file("none").getPath() + ";" + file("inc").getPath(), source));
    }

    @Test
    public void syntaxCheckWritesNothingAndReportsErrorsWithTheirLocation() throws IOException
    {
        String bad = write("bad.kel", "Person := ENTITY(FLAT(UID, STRING name));\nUSE people.flat(FLAT, Person);\nQUERY: Q <= Person{name,};\n");
        List<String> errors = run("--syntaxcheck", bad);
        assertEquals(1, errors.size());
        // 3,25 is the closing brace after the trailing comma.
        assertTrue(errors.get(0), errors.get(0).startsWith(bad + ":3,25:error K2002 - unexpected input '}'"));
        assertFalse(file("bad.ecl").exists());
    }

    @Test
    public void findImportsWritesEachImportAsAnEmptyModuleAndFillsTheIdeCache() throws IOException
    {
        assertEquals(Collections.emptyList(), run("--findimports", "--ide", file("cache").getPath(), source));
        // The \r is stripped so the check also passes where lines end in CRLF; the ECL holds only
        // the import marker.
        assertEquals("//IMPORT:lib.common\n", read("people.ecl").replace("\r", ""));
        // The import gets a __nosave__ file in the cache, and the source is copied under MOD byte
        // for byte, including PEOPLE's final line break.
        assertTrue(file("cache/lib/common.__nosave__").isFile());
        assertEquals(PEOPLE, read("cache/MOD/people.kel"));
    }

    @Test
    public void ideSkipsAnAttributeItAskedNotToSaveOnce() throws IOException
    {
        // Marks the source itself as not to be saved on the next IDE run.
        write("cache/MOD/people.__nosave__", "");
        run("--ide", file("cache").getPath(), source);
        // The first run writes no ECL and removes the marker; the second run writes people.ecl and
        // removes the whole cache folder.
        assertFalse(file("people.ecl").exists() || file("cache/MOD/people.__nosave__").exists());
        assertEquals(Collections.emptyList(), run("--ide", file("cache").getPath(), source));
        assertTrue(file("people.ecl").isFile() && !file("cache").exists());
    }

    @Test
    public void submitWritesTheBwrAttributeOfTheQueries() throws IOException
    {
        assertEquals(Collections.emptyList(), run("--submit", "--attr", "my-rules", source));
        String bwr = read("people.ecl");
        // The hyphen of my-rules becomes an underscore in BWR_my_rules_Submit, and each query
        // result is output under a name such as Seniors_0.
        assertTrue(bwr, bwr.startsWith("//IMPORT:MOD.BWR_my_rules_Submit\n") && bwr.contains("OUTPUT(Q_Seniors.Res0,NAMED('Seniors_0'));"));
    }

    @Test
    public void codeGenerationOptionsChangeTheEcl()
    {
        // persist 1 persists the Result stage, not Annotated, with the given expiry; noESCR keeps
        // expandSelectCreateRow out of the ECL.
        String ecl = compile(PEOPLE, "--persist", "1", "--persistexpire", "3", "--codegen", "noESCR").getOutput();
        assertTrue(ecl, ecl.contains("PERSIST('~temp::KEL::MOD::Person::Result',EXPIRE(3))"));
        assertFalse(ecl, ecl.contains("::Annotated'") || ecl.contains("expandSelectCreateRow"));
        // persist takes 0, 1 or 2, so 3 is refused with K1202; the message ends in a space.
        String[] errors = compile(PEOPLE, "--persist", "3").getErrors();
        assertEquals(Arrays.asList("<none>:0,0:error K1202 - command line error: invalid value for persist - valid values are 0, 1 and 2 "), Arrays.asList(errors));
    }

    @Test
    public void optionStatementsOfTheSourceApplyButNotThoseOfItsImports() throws IOException
    {
        // The import's persist 0 would drop PERSIST, but the Annotated PERSIST with EXPIRE(3)
        // shows that only the source's option was applied.
        write("lib/common.kel", "#OPTION(persist, 0);\n" + COMMON);
        String ecl = compile("#OPTION(persistexpire, 3);\n" + PEOPLE).getOutput();
        assertTrue(ecl, ecl.contains("PERSIST('~temp::KEL::MOD::Person::Annotated',EXPIRE(3))"));
    }

    @Test
    public void loggersWriteTheParseTreeAndSymbolsToTheLogFile() throws IOException
    {
        // The logger names are comma-separated; the log file starts with the parse tree and later
        // lists the symbols.
        assertEquals(Collections.emptyList(), run("--loggers", "parse,symbol", "--logfile", file("k.log").getPath(), source));
        String log = read("k.log");
        assertTrue(log, log.startsWith("(program (statement (importStatement IMPORT") && log.contains("Symbol [name=Person,"));
    }

    @Test
    public void helpPrintsTheUsage()
    {
        // System.out is captured and restored in finally, so later tests print normally even if
        // run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        System.setOut(new PrintStream(usage));
        try {
            assertEquals(Collections.emptyList(), run("-?"));
        } finally {
            System.setOut(out);
        }
        assertTrue(usage.toString(), usage.toString().contains("--loggers <loggerslist>"));
    }

    @Test
    public void wrongSourceCountsAndSemanticErrorsAreReported() throws IOException
    {
        assertEquals(Arrays.asList("<none>:0,0:error K1201 - no input file provided"), run());
        assertEquals(Arrays.asList("<none>:0,0:error K1200 - more than one input file was provided"), run(source, source));
        String unknown = write("unknown.kel", UNKNOWN_FIELD);
        assertEquals(Arrays.asList(unknown + ":3,20:error K3012 - unable to find a definition for nme"), run(unknown));
        // --salterrorformat prints the same error as "(line):code:message (Col n)".
        assertEquals(Arrays.asList("(3):3012:unable to find a definition for nme (Col 20)"), run("--salterrorformat", unknown));
    }

    @Test
    public void compileReturnsModTextOrErrorsWithTheStateResetBetweenCalls()
    {
        // The first call fails and the second, with clean text, succeeds, so errors from one
        // compile do not carry into the next.
        assertEquals(Arrays.asList("people.kel:3,20:error K3012 - unable to find a definition for nme"), Arrays.asList(compile(UNKNOWN_FIELD, "--persist", "0").getErrors()));
        CompilerOutputs out = compile(PEOPLE);
        assertNull(out.getErrors());
        // The in-memory result is in mod form, headed by an import marker under the module MOD,
        // and persists by default.
        assertTrue(out.getOutput(), out.getOutput().startsWith("//IMPORT:MOD.E_Person\n") && out.getOutput().contains("PERSIST("));
    }

    @Test
    public void octalEscapesAreReadAsOctal()
    {
        // '\101\102C' reads octal 101 as 65 and 102 as 66, so the constant becomes 'ABC'.
        String ecl = compile(UNKNOWN_FIELD.replace("Person{nme}", "Person(name = '\\101\\102C')")).getOutput();
        assertTrue(ecl, ecl.contains("__CN('ABC')"));
    }

    @Test
    public void mainModelOfSubmodelsOnlyIsReportedWithItsMessage()
    {
        // The model holds only the {label} sub-model, so the error points at 1,35 inside MODEL.
        String[] errors = compile("Tag := ENTITY(FLAT(STRING label), MODEL({label}));\nUSE tags.flat(FLAT, Tag);\nQUERY: Tags <= Tag;\n").getErrors();
        assertEquals(Arrays.asList("people.kel:1,35:error K3063 - invalid entity model - the main model must contain at least one field outside of sub-models"), Arrays.asList(errors));
    }

    @Test
    public void selfScopeWithoutAnEntityIsReported()
    {
        String[] errors = compile(PEOPLE + "QUERY: Oldest <= {m := Person.age$SELF:Max};\n").getErrors();
        assertEquals(Arrays.asList("people.kel:7,40:error K3019 - expression must resolve to set type (entity, entity sub-model or project)"), Arrays.asList(errors));
    }

    @Test
    public void missingSourceReportsK1400WithTheFileName()
    {
        String absent = file("absent.kel").getPath();
        assertEquals(Arrays.asList("<none>:0,0:error K1400 - file not found '" + absent + "'"), run(absent));
    }

    @Test
    public void kelLiteRefusesAProgramPastItsLineLimit()
    {
        // 100 lines of text; the line break that ends the last one opens a 101st, as the lexer counts
        String program = "Person := ENTITY(FLAT(UID, STRING name));\nUSE people.flat(FLAT, Person);\n"
                + String.join("", Collections.nCopies(97, "//\n")) + "QUERY: Q <= Person{name};\n";
        assertEquals(Arrays.asList("<none>:0,0:error K1405 - exceeded the line limit for KEL Lite (100 lines)"), Arrays.asList(compile(program).getErrors()));
    }

    @Test
    public void dateFunctionsBindNullableDatesAndTheFormatSet()
    {
        // born is a DATE passed to ISVALIDDATE; dob is a STRING converted with a set of input
        // formats.
        CompilerOutputs out = compile("Person := ENTITY(FLAT(UID, STRING dob, DATE born));\nUSE people.flat(FLAT, Person);\n"
                + "QUERY: Q <= Person{UID, ok := ISVALIDDATE(born), d := CONVERTDATEFORMATMULTIPLE(dob, ['%Y%m%d', '%m/%d/%Y'], '%Y%m%d')};\n");
        assertNull(Arrays.toString(out.getErrors()), out.getErrors());
        assertTrue(out.getOutput(), out.getOutput().contains("KEL.Routines.ConvertDateFormatMultiple("));
    }

    @Test
    public void persistBeyondTheIntRangeIsAnOptionError()
    {
        // 99999999999 exceeds the int maximum 2147483647, so parsing fails and its number-format
        // message is reported inside K1202.
        assertEquals(Arrays.asList("<none>:0,0:error K1202 - command line error: For input string: \"99999999999\" "),
                Arrays.asList(compile(PEOPLE, "--persistexpire", "99999999999").getErrors()));
    }

    @Test
    public void submitOfADottedSourceNamesTheBwrWithUnderscores() throws IOException
    {
        // The output keeps the dotted name my.rules.ecl, while the dots become underscores in the
        // BWR attribute, BWR_my_rules_Submit.
        assertEquals(Collections.emptyList(), run("--submit", write("my.rules.kel", PEOPLE)));
        assertTrue(read("my.rules.ecl"), read("my.rules.ecl").startsWith("//IMPORT:MOD.BWR_my_rules_Submit\n"));
    }
}
