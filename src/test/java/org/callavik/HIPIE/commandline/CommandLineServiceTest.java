/*
 * Runs the command line's jobs on contracts copied from src/repositories/HIPIE_Plugins and on
 * examples/hipie, then asserts on the files written and on the Trace text. setUp builds a
 * throwaway repository and a repositories.cfg pointing at it, keeping its text in settings so a
 * test can append lines such as SALT_DIR or HPCC_CONNECTIONS. It also redirects Trace's info and
 * error streams into two buffers, which tearDown restores. Jobs that exit the JVM go through
 * runApart, which starts a child JVM and returns its exit code and merged output. The import test
 * keeps its platform process in a field so tearDown can destroy it.
 */
package org.callavik.HIPIE.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.callavik.HIPIE.utils.Trace;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every job of the command line, run through CommandLineService.run on the contracts shipped in
 * src/repositories/HIPIE_Plugins and the examples in examples/hipie. A job that ends in
 * System.exit runs in its own JVM. The -import test starts the platform stand-in itself on a free
 * port.
 */
public class CommandLineServiceTest
{
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the files
     * written here never outlive a test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * repo is the folder "default" inside "repos"; the config names "repos" as BASEDIR and
     * "default" as the file repository's localdir.
     */
    private File repo;
    private File cfg;
    /**
     * The base config text, rewritten into cfg with extra lines by the tests that need more
     * settings.
     */
    private String settings;
    private PrintStream info;
    private PrintStream error;
    private ByteArrayOutputStream infoText = new ByteArrayOutputStream();
    private ByteArrayOutputStream errorText = new ByteArrayOutputStream();
    /**
     * Set only by the import test; tearDown destroys it when it is not null.
     */
    private Process platform;

    @Before
    public void setUp() throws Exception
    {
        // Each test starts with just AddCounter and UseDataset in the repository; tests that need
        // more contracts copy them in.
        repo = tmp.newFolder("repos", "default");
        for (String name : new String[] { "AddCounter.dud", "UseDataset.dud" })
            Files.copy(new File("src/repositories/HIPIE_Plugins", name).toPath(), new File(repo, name).toPath());
        // Backslashes are turned into forward slashes, so on Windows too the path goes into the
        // config text with '/'.
        String dir = repo.getParentFile().getAbsolutePath().replace("\\", "/");
        settings = "BASEDIR=" + dir + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"default\"}}\n";
        cfg = tmp.newFile("repositories.cfg");
        Files.writeString(cfg.toPath(), settings);
        info = Trace.infoout;
        error = Trace.errorout;
        // Info and errors get separate buffers, so a test can require that no error text appeared
        // while still reading the info text.
        Trace.infoout = new PrintStream(infoText, true);
        Trace.errorout = new PrintStream(errorText, true);
    }

    @After
    public void tearDown()
    {
        Trace.infoout = info;
        Trace.errorout = error;
        if (platform != null)
            platform.destroy();
    }

    private String path(File f)
    {
        return f.getAbsolutePath();
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the command line in its own JVM; returns its exit code followed by its output. */
    private String runApart(String... args) throws Exception
    {
        // Starts the same java binary with this JVM's class path, so the child runs
        // CommandLineService from the same classes as the test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), CommandLineService.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout gives one stream. Reading it to the end before waitFor keeps
        // the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code comes first on its own line, so a refused job's output starts with "1\n"
        // followed by its message.
        return p.waitFor() + "\n" + out;
    }

    @Test
    public void validatesAContract() throws Exception
    {
        // A valid contract must leave the error buffer empty.
        CommandLineService.run(new String[] { "-v", path(new File(repo, "AddCounter.dud")) });
        assertEquals("", errorText.toString());

        File bad = new File(tmp.getRoot(), "AddCounter.dud");
        // Dropping the semicolon after the counter field must give error 101 at (16,1), written as
        // path(line,column):error code:.
        Files.writeString(bad.toPath(), read(new File(repo, "AddCounter.dud")).replace("UNSIGNED8 counter;", "UNSIGNED8 counter"));
        CommandLineService.run(new String[] { "-v", path(bad) });
        assertTrue(errorText.toString(), errorText.toString().contains(path(bad) + "(16,1):error 101:"));
    }

    @Test
    public void verboseSaysAContractIsValid() throws Exception
    {
        // With -verbose, success is reported on the info stream.
        CommandLineService.run(new String[] { "-v", path(new File(repo, "AddCounter.dud")), "-verbose" });
        assertTrue(infoText.toString(), infoText.toString().contains(path(new File(repo, "AddCounter.dud")) + " is a valid DUD file."));
    }

    @Test
    public void helpPrintsTheUsage() throws Exception
    {
        CommandLineService.run(new String[] { "-help" });
        assertTrue(infoText.toString(), infoText.toString().contains("-ce FILE"));
    }

    @Test
    public void writesAContractsEclAndAppendsToIt() throws Exception
    {
        File out = new File(tmp.getRoot(), "out.ecl");
        String contract = path(new File(repo, "AddCounter.dud"));
        // Each -G sets one global as name=value: FirstNumber=5 becomes the counter's start in
        // "COUNTER + 5 - 1", and dsInput=people becomes the PROJECT's input.
        CommandLineService.run(new String[] { "-ce", contract, "-o", path(out), "-config", path(cfg), "-modname", "Numbered", "-G", "FirstNumber=5", "-G", "dsInput=people" });
        String ecl = read(out);
        assertTrue(ecl, ecl.contains("//Import:Numbered.AddCounter"));
        assertTrue(ecl, Pattern.compile("EXPORT Ins\\d+_dsOutput := PROJECT\\(people, TRANSFORM\\(\\{RECORDOF\\(LEFT\\); UNSIGNED8 counter\\}, SELF.counter := COUNTER \\+ 5 - 1;").matcher(ecl).find());
        // Action and function files are written beside the output, named with the prefixes
        // actions_ and functions_ on its file name.
        assertTrue(new File(tmp.getRoot(), "actions_out.ecl").exists());
        assertTrue(new File(tmp.getRoot(), "functions_out.ecl").exists());

        // A second run with FirstNumber=7 and -append must leave both counter expressions in the
        // file, showing it was added to rather than replaced.
        CommandLineService.run(new String[] { "-ce", contract, "-o", path(out), "-config", path(cfg), "-modname", "Numbered", "-G", "FirstNumber=7", "-append" });
        ecl = read(out);
        assertTrue(ecl, ecl.contains("COUNTER + 5 - 1") && ecl.contains("COUNTER + 7 - 1"));
    }

    @Test
    public void writesAContractsSaltEcl() throws Exception
    {
        // SALT_DIR points at stubs/salt and TEMP_DIR at a fresh folder; both are appended to the
        // base settings.
        Files.writeString(cfg.toPath(), settings + "SALT_DIR=" + path(new File("stubs/salt")).replace("\\", "/") + "\nTEMP_DIR="
                + path(tmp.newFolder("temp")).replace("\\", "/") + "\n");
        File out = new File(tmp.getRoot(), "profile.ecl");
        CommandLineService.run(new String[] { "-ce", "src/repositories/HIPIE_Plugins/ProfilePeople.dud", "-o", path(out), "-config", path(cfg) });
        String ecl = read(out);
        // The instance id is generated as "Ins" plus digits, so it is captured from the Import
        // line and reused in the later checks.
        Matcher m = Pattern.compile("//Import:ProfilePeople.Hygiene_(Ins\\d+)_SALT").matcher(ecl);
        assertTrue(ecl, m.find());
        String instance = m.group(1);
        assertTrue(ecl, ecl.contains("UNSIGNED age_populated := COUNT(GROUP, age <> (TYPEOF(age))'')"));
        assertTrue(ecl, ecl.contains("EXPORT In_" + instance + "_SALT := DATASET('~hipie::salt::ProfilePeople_" + instance + "_file_in',RECORDOF(ProfilePeople.ProfilePeople." + instance + "_people),THOR);"));
        assertTrue(read(new File(tmp.getRoot(), "actions_profile.ecl")).contains("OUTPUT(ProfilePeople.ProfilePeople." + instance + "_people,,'~hipie::salt::ProfilePeople_" + instance + "_file_in',THOR,OVERWRITE)"));
    }

    @Test
    public void twoSaltInstancesWriteTwoFiles() throws Exception
    {
        // ProfilePeople has to be in the repository, because here it is named only from the
        // composition's INSTANCE lines.
        Files.copy(new File("src/repositories/HIPIE_Plugins/ProfilePeople.dud").toPath(), new File(repo, "ProfilePeople.dud").toPath());
        Files.writeString(cfg.toPath(), settings + "SALT_DIR=" + path(new File("stubs/salt")).replace("\\", "/") + "\nTEMP_DIR="
                + path(tmp.newFolder("temp")).replace("\\", "/") + "\n");
        File cmp = new File(tmp.getRoot(), "TwoProfiles.cmp");
        // The same contract is instanced twice, as Ins001 and Ins002, and each instance must write
        // its own SALT input file.
        Files.writeString(cmp.toPath(), "ID TwoProfiles;\nNAME TwoProfiles;\nLABEL \"Two\";\nDESCRIPTION \"Two\";\nAUTHOR HIPIE;\nVERSION 1.0;\n"
                + "CATEGORY EXAMPLE;\nINSTANCE ProfilePeople(Ins001)\nEND\nINSTANCE ProfilePeople(Ins002)\nEND\n");
        File out = new File(tmp.getRoot(), "two.ecl");
        CommandLineService.run(new String[] { "-c", path(cmp), "-o", path(out), "-config", path(cfg) });
        String ecl = read(out);
        assertTrue(ecl, ecl.contains("OUTPUT(HIPIE.TwoProfiles.Ins001_people,,'~hipie::salt::TwoProfiles_Ins001_file_in',THOR,OVERWRITE)"));
        assertTrue(ecl, ecl.contains("OUTPUT(HIPIE.TwoProfiles.Ins002_people,,'~hipie::salt::TwoProfiles_Ins002_file_in',THOR,OVERWRITE)"));
    }

    @Test
    public void writesAKelContractsEcl() throws Exception
    {
        // People.kel is copied into the repository, while the contract is passed by its path.
        Files.copy(new File("src/repositories/HIPIE_Plugins/People.kel").toPath(), new File(repo, "People.kel").toPath());
        File out = new File(tmp.getRoot(), "older.ecl");
        CommandLineService.run(new String[] { "-ce", "src/repositories/HIPIE_Plugins/PeopleByAge.dud", "-o", path(out), "-config", path(cfg), "-G", "People=People",
                "-G", "Who=Person", "-G", "Field=Person.decade", "-G", "MinimumAge=70" });
        String ecl = read(out);
        assertTrue(ecl, ecl.contains("//Import:PeopleByAge.E_Person") && ecl.contains(" := people.flat;"));
        // MinimumAge=70 must appear as the constant __CN(70) in the Q_Older query.
        assertTrue(ecl, ecl.contains("EXPORT Q_Older := MODULE") && ecl.contains("_age_,>=,__CN(70)") && ecl.contains("ninteger _decade_;"));
        assertTrue(read(new File(tmp.getRoot(), "actions_older.ecl")).contains("OUTPUT(Q_Older.Res0,NAMED('Older_0'));"));
    }

    @Test
    public void checksKelInputsAgainstTheKelFiles() throws Exception
    {
        for (String name : new String[] { "People.kel", "PeopleByAge.dud" })
            Files.copy(new File("src/repositories/HIPIE_Plugins", name).toPath(), new File(repo, name).toPath());
        File cmp = new File(tmp.getRoot(), "OlderPeople.cmp");
        Files.writeString(cmp.toPath(), read(new File("examples/hipie/OlderPeople.cmp")));
        // The unchanged example composition must validate without errors against the copied KEL
        // files.
        CommandLineService.run(new String[] { "-vcomp", path(cmp), "-config", path(cfg) });
        assertEquals("", errorText.toString());

        // Swapping Person.decade for Person.city must give error 1014 at (8,0), because the
        // kelbase has no such attribute. trim drops the trailing line break.
        Files.writeString(cmp.toPath(), read(cmp).replace("Person.decade", "Person.city"));
        CommandLineService.run(new String[] { "-vcomp", path(cmp), "-config", path(cfg) });
        assertEquals(path(cmp) + "(8,0):error 1014:Attribute Person.city does not exist in kelbase People", errorText.toString().trim());
    }

    @Test
    public void validatesACompositionAgainstTheRepository() throws Exception
    {
        File cmp = new File(tmp.getRoot(), "NumberedPeople.cmp");
        // The LogicalFilename line, with its tab and newline, is removed so a required input
        // property is missing.
        Files.writeString(cmp.toPath(), read(new File("examples/hipie/NumberedPeople.cmp")).replace("\tLogicalFilename=\"demo::people\"\n", ""));
        CommandLineService.run(new String[] { "-vcomp", path(cmp), "-config", path(cfg) });
        assertEquals(path(cmp) + "(8,0):error 1014:Input property Logical file name is required.", errorText.toString().trim());
    }

    @Test
    public void writesACompositionsEcl() throws Exception
    {
        File out = new File(tmp.getRoot(), "np.ecl");
        // The composition is read straight from examples/hipie, while its contracts come from the
        // repository in cfg.
        CommandLineService.run(new String[] { "-c", "examples/hipie/NumberedPeople.cmp", "-config", path(cfg), "-o", path(out) });
        String ecl = read(out);
        assertTrue(ecl, ecl.contains("EXPORT Ins001_dsOutput := DATASET('~demo::people', {STRING name; UNSIGNED4 age}, THOR);"));
        assertTrue(ecl, ecl.contains("EXPORT Ins002_dsOutput := PROJECT(Ins001_dsOutput, TRANSFORM("));
        assertTrue(ecl, ecl.contains("COUNTER + 100 - 1"));
    }

    @Test
    public void importsACompositionToThePlatform() throws Exception
    {
        // Binding port 0 and closing the socket gives a port number to pass to the platform
        // process.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        File dir = tmp.newFolder("platform");
        // The platform runs in its own JVM with the test's class path and serves files from dir.
        platform = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "org.lanvira.ws.standin.PlatformStandIn", "--port", String.valueOf(port), "--dir", path(dir)).redirectErrorStream(true).start();
        // Reading the first line blocks until the platform prints its banner, so the import starts
        // only after the process is up.
        assertTrue(new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine().startsWith("Platform stand-in on"));
        // The connection "local" uses the same port for the server and for attributes, with user
        // "me".
        Files.writeString(cfg.toPath(), settings + "HPCC_CONNECTIONS={\"local\":{\"label\":\"local\",\"serverHost\":\"127.0.0.1\",\"serverPort\":" + port
                + ",\"attributesPort\":" + port + ",\"userName\":\"me\"}}\n");

        // -import takes a key from HPCC_CONNECTIONS.
        CommandLineService.run(new String[] { "-c", "examples/hipie/NumberedPeople.cmp", "-config", path(cfg), "-import", "local" });
        // The import must also write a lower-case .mod file under hipie in the repository, and the
        // check-in log must record user "me" with the attribute path.
        assertTrue(new File(repo, "hipie/numberedpeople.mod").exists());
        String ecl = read(new File(dir, "attributes/hipie/NumberedPeople.ecl"));
        assertTrue(ecl, ecl.contains("EXPORT Ins002_dsOutput := PROJECT(Ins001_dsOutput"));
        assertTrue(read(new File(dir, "attributes/checkins.log")).contains("\tme\thipie/NumberedPeople.ecl\t"));
    }

    @Test
    public void writesTheDatabombDdlFromCsvOrJson() throws Exception
    {
        File data = new File(tmp.getRoot(), "data.json");
        File ddl = new File(tmp.getRoot(), "ddl.json");
        // The CSV is converted to data.json with -csvo, and the dashboard definition goes to -o.
        CommandLineService.run(new String[] { "-databomb", "examples/hipie/SalesChart.dud", "-csv", "examples/hipie/sales.csv", "-csvo", path(data), "-o", path(ddl) });
        JSONArray rows = (JSONArray) ((JSONObject) JSONValue.parse(read(data))).get("sales");
        // Three rows are expected, and amounts are kept as strings such as "120".
        assertEquals(3, rows.size());
        assertEquals("120", ((JSONObject) rows.get(0)).get("amount"));
        JSONObject section = (JSONObject) ((JSONArray) JSONValue.parse(read(ddl))).get(0);
        JSONObject pie = (JSONObject) ((JSONArray) section.get("visualizations")).get(0);
        assertEquals("pie", pie.get("type"));
        assertEquals("sales", ((JSONObject) pie.get("source")).get("id"));
        assertEquals(Boolean.TRUE, ((JSONObject) ((JSONArray) section.get("datasources")).get(0)).get("databomb"));

        File ddl2 = new File(tmp.getRoot(), "ddl2.json");
        // Feeding the JSON written by the first run back with -json must give a byte-for-byte
        // identical definition.
        CommandLineService.run(new String[] { "-databomb", "examples/hipie/SalesChart.dud", "-json", path(data), "-o", path(ddl2) });
        assertEquals(read(ddl), read(ddl2));
    }

    @Test
    public void convertsCsvWithoutAHeaderToJson() throws Exception
    {
        File csv = new File(tmp.getRoot(), "people.csv");
        // There is no header row and ';' is the separator; the quoted field contains ';' and must
        // stay whole. Columns are then named field1, field2, field3.
        Files.writeString(csv.toPath(), "CA;\"New; York\";3\n");
        File out = new File(tmp.getRoot(), "people.json");
        CommandLineService.run(new String[] { "-csv", path(csv), "-o", path(out), "-separator", ";", "-header", "false" });
        // The rows sit under "people", which matches the CSV file's base name.
        JSONObject row = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(read(out))).get("people")).get(0);
        assertEquals("New; York", row.get("field2"));
        assertEquals("3", row.get("field3"));
    }

    @Test
    public void noInputIsRefused() throws Exception
    {
        // With no arguments at all the job must exit with 1 and the message asking for an input
        // file.
        String out = runApart();
        assertTrue(out, out.startsWith("1\nA validation file, contract ecl file, luci family file, csv file or composition file must be specified."));
    }

    @Test
    public void aDatabombWithoutAnOutputFileIsRefused() throws Exception
    {
        // A databomb job with -json input but no -o must be refused with exit code 1.
        String out = runApart("-databomb", "examples/hipie/SalesChart.dud", "-json", path(tmp.newFile("data.json")));
        assertTrue(out, out.startsWith("1\nAn output file must be specified for the generated ECL."));
    }

    @Test
    public void aBadOptionPrintsTheUsageAndExitsWithOne() throws Exception
    {
        String out = runApart("-bogus");
        // An unknown option is reported as error H200, and the usage text follows it.
        assertTrue(out, out.startsWith("1\nfilename(0,0):error H200:Error parsing args -bogus:"));
        assertTrue(out, out.contains("-ce FILE"));
    }

    @Test
    public void eclIdeErrorsArePrefixed() throws Exception
    {
        File bad = new File(tmp.getRoot(), "Bad.dud");
        Files.writeString(bad.toPath(), "NAME Bad;\nINPUTS\n  STRING x\nEND\n");
        // With -source eclide an uncaught failure is prefixed "unknown file(0,0):error 200:", the
        // exit code is 1, and no ECL file is left behind.
        String out = runApart("-source", "eclide", "-ce", path(bad), "-o", path(new File(tmp.getRoot(), "bad.ecl")));
        assertTrue(out, out.startsWith("1\n"));
        assertTrue(out, out.contains("\nunknown file(0,0):error 200:Uncaught Exception generating ECL for DUD file " + path(bad) + ":"));
        assertFalse(out, new File(tmp.getRoot(), "bad.ecl").exists());
    }

    @Test
    public void aCsvJsonThatCannotBeWrittenIsReported() throws Exception
    {
        // The output's parent folder does not exist, so writing the JSON fails and is reported
        // with exit code 1.
        String out = runApart("-csv", "examples/hipie/sales.csv", "-o", path(new File(tmp.getRoot(), "missing/sales.json")));
        assertTrue(out, out.startsWith("1\nUncaught Exception writing json generated from csv:"));
    }

    @Test
    public void aDatabombWithInputsSaysWhyItIsRefused() throws Exception
    {
        File dud = new File(tmp.getRoot(), "SalesIn.dud");
        // A header with an INPUTS section is put in front of SalesChart's text, so the databomb
        // job must refuse the contract for having inputs.
        Files.writeString(dud.toPath(), "ID 1;\nNAME SalesIn;\nLABEL x;\nAUTHOR x;\nDESCRIPTION x;\nCATEGORY CUSTOM;\nVERSION 1;\nINPUTS\n  INT n;\nEND\n"
                + read(new File("examples/hipie/SalesChart.dud")));
        String out = runApart("-databomb", path(dud), "-csv", "examples/hipie/sales.csv", "-csvo", path(new File(tmp.getRoot(), "data.json")),
                "-o", path(new File(tmp.getRoot(), "ddl.json")));
        assertTrue(out, out.startsWith("1\n"));
        assertTrue(out, out.contains("This contract has inputs."));
    }
}
