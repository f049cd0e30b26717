/*
 * Tests the composition life cycle through a HIPIEService configured by a repositories.cfg written
 * before each test: one file repository holding the Counter contract and a connection to a
 * PlatformForTests server started once for the class. Each test writes composition text to a
 * temporary file outside the repository, reads it, and then validates it, generates ECL, writes it
 * back or runs it. Counter takes a STRING Title and emits a one-row Result dataset, so the
 * generated ECL shows each instance's Title under an export named after the instance, such as
 * Ins001_Result.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.callavik.HIPIE.error.HipieErrorCode;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.error.ErrorBlock;
import org.callavik.HIPIE.utils.HPCCLogicalFile;

/**
 * Compositions as the command line reads them: a HIPIEService over a file repository holding a
 * small contract, and a composition file outside it; runs go to the platform stand-in.
 */
public class CompositionTest
{
    /**
     * Title has no DEFAULT, so an instance that omits it fails validation; %^eResult% and %Title%
     * are filled in per instance during generation.
     */
    private static final String COUNTER = "ID counter;\nNAME Counter;\nLABEL \"Counter\";\n"
            + "DESCRIPTION \"Names a row\";\nAUTHOR tester;\nVERSION 1.0;\nCATEGORY TEST;\n"
            + "INPUTS\n  STRING Title;\nEND\nOUTPUTS\n  DATASET Result;\nEND\n"
            + "GENERATES INLINE\n%^eResult% := DATASET([{'%Title%'}], {STRING Title});\nENDGENERATES\n";

    /**
     * Header of the composition under test; each test appends its INPUTS and INSTANCE blocks.
     */
    private static final String HEADER = "ID twocounts;\nNAME TwoCounts;\nLABEL \"Two counts\";\n"
            + "DESCRIPTION \"Two counters\";\nAUTHOR tester;\nVERSION 1.0;\nCATEGORY TEST;\n";

    @ClassRule
    public static TemporaryFolder platformDir = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int platformPort;
    private HIPIEService hs;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        // Started once for the class; its port goes into every test's configuration.
        platformPort = PlatformForTests.start(platformDir.getRoot(), 10);
    }

    @Before
    public void setUp() throws Exception
    {
        // The repository sits at repos/default: BASEDIR is its parent and the repository's
        // localdir the default subfolder.
        File repo = tmp.newFolder("repos", "default");
        Files.writeString(new File(repo, "counter.dud").toPath(), COUNTER);
        File cfg = tmp.newFile("repositories.cfg");
        // Backslashes become forward slashes because the path is put inside a JSON string, where a
        // backslash would start an escape.
        String dir = repo.getParentFile().getAbsolutePath().replace("\\", "/");
        Files.writeString(cfg.toPath(), "BASEDIR=" + dir + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\""
                + dir + "/default\"}}\nHPCC_CONNECTIONS={\"local\":{\"label\":\"local\",\"serverHost\":\"127.0.0.1\",\"serverPort\":"
                + platformPort + ",\"userName\":\"me\"}}\n");
        // Built per test, so each test sees only the files its own setUp wrote.
        hs = new HIPIEService(cfg.getAbsolutePath());
    }

    private Composition read(String text) throws Exception
    {
        // The composition file lies outside the repository; createComposition only ties it to the
        // default repository, and setFileName with read loads the text.
        File cmpfile = tmp.newFile();
        Files.writeString(cmpfile.toPath(), text);
        Composition cmp = hs.createComposition("test", "default");
        cmp.setFileName(cmpfile.getAbsolutePath());
        cmp.read();
        return cmp;
    }

    private String generate(Composition cmp) throws Exception
    {
        // The ECL is generated for the user tester into a string output, then collected against
        // the default repository.
        CompositionInstance ci = new CompositionInstance(cmp, "tester");
        HIPIEOutputString out = new HIPIEOutputString();
        out.setUsername("tester");
        ci.generateECL(out);
        return out.getAllECL(hs.getRepositoryManager().getDefaultRepository());
    }

    @Test
    public void readsValidatesGeneratesAndWritesBack() throws Exception
    {
        // Ins001 sets Title and Ins002 does not: parsing succeeds, instances are kept in
        // declaration order, and validation gives exactly one REQUIRED_PROPERTY error naming
        // Title.
        Composition cmp = read(HEADER + "INSTANCE Counter(Ins001)\n  Title=\"first\"\nEND\nINSTANCE Counter(Ins002)\nEND\n");
        assertEquals(0, cmp.getParseErrors().getErrors().size());
        assertEquals("[Ins001, Ins002]", cmp.getContractInstances().keySet().toString());

        ErrorBlock err = cmp.validate().getErrors();
        assertEquals(err.toString(), 1, err.size());
        assertEquals(1, err.getErrors(HipieErrorCode.REQUIRED_PROPERTY).size());
        assertTrue(err.toString(), err.toString().contains("Title"));

        // With the missing value set, validation is clean and each instance's own Title appears in
        // its export.
        cmp.getContractInstance("Ins002").setProperty("Title", "second");
        assertEquals(0, cmp.validate().getErrors().size());
        String ecl = generate(cmp);
        assertTrue(ecl, ecl.contains("EXPORT TwoCounts := MODULE"));
        assertTrue(ecl, ecl.contains("EXPORT Ins001_Result := DATASET([{'first'}]"));
        assertTrue(ecl, ecl.contains("EXPORT Ins002_Result := DATASET([{'second'}]"));

        // Written back and read again, the text is identical, the compositions are equal and the
        // changed property survives.
        Composition again = read(cmp.toString());
        assertEquals(0, again.getParseErrors().getErrors().size());
        assertEquals(cmp.toString(), again.toString());
        assertEquals(cmp, again);
        assertEquals("second", again.getContractInstance("Ins002").getProperty("Title"));
    }

    @Test
    public void globalInputReachesTheInstances() throws Exception
    {
        // The global input has the default shared, and the instance takes it through the
        // ^GLOBAL|Title reference.
        Composition cmp = read(HEADER + "INPUTS\n  STRING Title: DEFAULT(\"shared\");\nEND\n"
                + "INSTANCE Counter(Ins001)\n  Title=\"^GLOBAL|Title\"\nEND\n");
        ErrorBlock err = cmp.getParseErrors();
        err.addAll(cmp.validate());
        assertEquals(err.toString(), 0, err.getErrors().size());
        String ecl = generate(cmp);
        // The global becomes a stored definition GLOBAL_TITLE with its default upper-cased to
        // SHARED, and the instance receives the reference tester.GLOBAL_TITLE, prefixed with the
        // user name given to generation.
        assertTrue(ecl, ecl.contains("EXPORT STRING GLOBAL_TITLE := 'SHARED' : STORED('GLOBAL_TITLE');"));
        assertTrue(ecl, ecl.contains("EXPORT Ins001_Result := DATASET([{'tester.GLOBAL_TITLE'}]"));
    }

    @Test
    public void inputsOfAnOptionalGroupMayBeLeftOut() throws Exception
    {
        // A contract derived from COUNTER: renamed Optional, its Title input replaced by an
        // OPTIONAL group holding Note, and its generated body no longer using Title; refreshData
        // rereads the repository so the composition can find it.
        Files.writeString(new File(tmp.getRoot(), "repos/default/optional.dud").toPath(), COUNTER.replace("Counter", "Optional")
                .replace("counter", "optional").replace("  STRING Title;\n", "  GROUP extra: OPTIONAL\n    STRING Note;\n  END\n").replace("%Title%", "x"));
        hs.refreshData();
        // An instance that gives none of the group's inputs validates without errors.
        ErrorBlock err = read(HEADER + "INSTANCE Optional(Ins001)\nEND\n").validate().getErrors();
        assertEquals(err.toString(), 0, err.size());
    }

    @Test
    public void instancesReadingEachOtherAreRefused() throws Exception
    {
        // Each instance takes its Title from the other's Result, so generation must fail with a
        // message naming both instances of the cycle.
        Composition cmp = read(HEADER + "INSTANCE Counter(Ins001)\n  Title=\"^Ins002|Result\"\nEND\n"
                + "INSTANCE Counter(Ins002)\n  Title=\"^Ins001|Result\"\nEND\n");
        try
        {
            generate(cmp);
            fail("generated a composition whose instances read from each other");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("[Ins001, Ins002]"));
        }
    }

    @Test
    public void runKeepsItsWorkunitAndIsFoundAgain() throws Exception
    {
        Composition cmp = read(HEADER + "INSTANCE Counter(Ins001)\n  Title=\"first\"\nEND\n");
        // Runs on the local connection configured in setUp, for the user tester.
        CompositionInstance ci = hs.runComposition(cmp, hs.getHpccManager().getConnection("local"), "tester");
        assertEquals(ci.getCompileErrors() + " " + ci.getRunErrors(), 0, ci.getCompileErrors().size() + ci.getRunErrors().size());
        assertNotNull(ci.getWorkunitId());
        // The composition tracks the run under its workunit id.
        assertEquals("[" + ci.getWorkunitId() + "]", cmp.getCompositionInstances().keySet().toString());

        // Refreshing rebuilds the map from the platform: a new object for the same workunit, with
        // its user and composition id read back.
        cmp.refreshCompositionInstances(true);
        CompositionInstance found = cmp.getCompositionInstances().get(ci.getWorkunitId());
        assertNotSame(ci, found);
        assertEquals(1, cmp.getCompositionInstances().size());
        assertEquals("tester", found.getCurrentUsername());
        assertEquals("twocounts", found.getCompositionId());

        // the platform's workunit list and files, as HPCCManager and HPCCConnection read them
        HPCCManager hpcc = hs.getHpccManager();
        // Workunits are grouped by user, and the most recent status of the composition is the
        // run's state.
        assertTrue(hpcc.getWorkunits(true).get("tester").contains(ci.getWorkunit()));
        assertEquals(ci.getWorkunit().getState(), hpcc.getMostRecentStatus("twocounts", null, false));
        // Writes a logical file description into the platform's files folder; getFilenames lists
        // it for the ~demo prefix on cluster thor with its record count.
        new File(platformDir.getRoot(), "files").mkdirs();
        Files.writeString(new File(platformDir.getRoot(), "files/people.json").toPath(),
                "{\"name\":\"demo::people\",\"cluster\":\"thor\",\"recordCount\":3}");
        HPCCLogicalFile people = hpcc.getConnection("local").getFilenames("~demo", "thor").get(0);
        assertEquals("demo::people", people.getFileName());
        assertEquals(Long.valueOf(3), people.getRecordCount());
    }
}
