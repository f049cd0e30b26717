/*
 * Tests HIPIEService calls against three fixtures whose PERMISSIONS differ: Counter anyone sees
 * and alice and analysts edit, Sales only alice and analysts see, and TwoCounts in TeamRepo anyone
 * sees and alice edits. With the AUTH users carol (ANALYSTS), root (ADMIN) and dave (OTHERS), each
 * test checks who may list, read, save, copy, delete or run an item. Other tests cover ECL, DDL
 * and HTML output, resources, KEL files, workunit states read from the platform, deletion from a
 * legacy platform repository, certificate checking and writing the configuration back. Every test
 * gets fresh repositories from setUp; the platform is shared by the class.
 */
package org.callavik.HIPIE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.axis.AxisProperties;
import org.callavik.HIPIE.dude.resource.ResourceElement;
import org.callavik.HIPIE.utils.HPCCConnection;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HIPIEService's library calls as HIPIEFactory builds the service from a repositories.cfg: two file
 * repositories ("default" and the mixed-case "TeamRepo"), the stub user/group service from the AUTH
 * setting (carol in the group ANALYSTS, root the admin) and the platform stand-in.
 */
public class HIPIEServiceTest
{
    /**
     * Header lines each fixture needs besides its id, name, label and description.
     */
    private static final String HEAD = "VERSION 1.0;\nCATEGORY TEST;\nAUTHOR tester;\n";

    /** Anyone sees it; alice and the group analysts edit it. */
    private static final String COUNTER = "ID counter;\nNAME Counter;\nLABEL \"Counter\";\nDESCRIPTION \"Names a row\";\n" + HEAD
            + "PERMISSIONS\n  VIEW:PUBLIC;\n  EDIT:USER(\"alice\"),GROUP(\"analysts\");\nEND\n"
            + "INPUTS\n  STRING Title: LABEL(\"Title\");\nEND\nOUTPUTS\n  DATASET Result;\nEND\n"
            + "GENERATES INLINE\n%^eResult% := DATASET([{'%Title%'}], {STRING Title});\nENDGENERATES\n";

    /** Only alice and the group analysts see it. */
    private static final String SALES = "ID sales;\nNAME Sales;\nLABEL \"Sales\";\nDESCRIPTION \"Sums sales\";\n" + HEAD
            + "PERMISSIONS\n  VIEW:USER(\"alice\"),GROUP(\"analysts\");\n  EDIT:USER(\"alice\");\nEND\n"
            + "INPUTS\n  STRING title: LABEL(\"Title\"), DEFAULT(\"Sales\");\n  INT minimum: DEFAULT(10);\nEND\n"
            + "OUTPUTS\n  DATASET summary: DATABOMB\n    STRING state;\n    REAL total;\n  END\nEND\n"
            + "VISUALIZE Dashboard: TITLE(\"Sales\");\n  PIE salesPie(summary{state,total}): LABEL(state), VALUE(total);\nEND\n"
            + "GENERATES INLINE\n%^esummary% := DATASET([{'CA', %minimum%}], {STRING state; REAL total});\nENDGENERATES\n"
            + "RESOURCES\n  LOGICALFILE lf: FILENAME(\"~thor::sales\"), URL(\"http://127.0.0.1:8010\"), CLUSTER(\"thor\"), DALIIP(\"127.0.0.1\");\n"
            + "  IMAGE flagCA: FONT(\"flags\"), VALUE(\"CA\");\nEND\n";

    /** A composition of TeamRepo: anyone sees it, alice edits it. */
    private static final String TWOCOUNTS = "ID twocounts;\nNAME TwoCounts;\nLABEL \"Two counts\";\nDESCRIPTION \"Counters\";\n" + HEAD
            + "PERMISSIONS\n  VIEW:PUBLIC;\n  EDIT:USER(\"alice\");\nEND\nINSTANCE Counter(Ins001)\n  Title=\"first\"\nEND\n";

    @ClassRule
    public static TemporaryFolder platformDir = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int platformPort;
    private File cfg;
    private File teamRepo;
    private HIPIEService hs;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        // Started once for the class; its port goes into each configuration written below.
        platformPort = PlatformForTests.start(platformDir.getRoot(), 10);
    }

    @Before
    public void setUp() throws Exception
    {
        File repos = tmp.newFolder("repos");
        File def = new File(repos, "default");
        teamRepo = new File(repos, "TeamRepo");
        def.mkdir();
        teamRepo.mkdir();
        Files.writeString(new File(def, "counter.dud").toPath(), COUNTER);
        Files.writeString(new File(def, "sales.dud").toPath(), SALES);
        // One KEL file, so getKel and getKelbase have something to find.
        Files.writeString(new File(def, "people.kel").toPath(), "Person := ENTITY(FLAT(UID, STRING name));\n");
        Files.writeString(new File(teamRepo, "twocounts.cmp").toPath(), TWOCOUNTS);
        // Backslashes become forward slashes because the path is put inside JSON strings, where a
        // backslash would start an escape.
        String dir = repos.getAbsolutePath().replace("\\", "/");
        cfg = tmp.newFile("repositories.cfg");
        Files.writeString(cfg.toPath(), "BASEDIR=" + dir + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + dir
                + "/default\"},\"TeamRepo\":{\"type\":\"file\",\"localdir\":\"" + dir + "/TeamRepo\"}}\n"
                + "HPCC_CONNECTIONS={\"local\":{\"label\":\"local\",\"serverHost\":\"127.0.0.1\",\"serverPort\":" + platformPort
                + ",\"userName\":\"me\"}}\n"
                + "AUTH={\"UserGroupAdminRole\":\"ADMIN\",\"UserGroupStubRolePermissions\":\"ANALYSTS:VIEW,ADMIN:EDIT\","
                + "\"UserGroupStubUserRoles\":\"carol:ANALYSTS,root:ADMIN,dave:OTHERS\"}\n");
        // Built through the factory so the AUTH setting supplies the users: carol's ANALYSTS role
        // has VIEW, root's ADMIN is the admin role, and dave's OTHERS has no permissions.
        hs = HIPIEFactory.getInstance().getService(cfg);
    }

    /**
     * Canonical names, sorted so the comparison does not depend on the order contracts are listed
     * in.
     */
    private static List<String> names(List<ContractElement> ces)
    {
        List<String> names = new ArrayList<>();
        for (ContractElement ce : ces)
        {
            names.add(ce.getCanonicalName());
        }
        names.sort(null);
        return names;
    }

    @Test
    public void compositionsSavedCopiedAndDeletedAsTheirPermissionsSay() throws Exception
    {
        // Anyone may view TwoCounts, so dave can read it, but saving needs EDIT and fails with an
        // AccessControlException naming him.
        Composition cmp = hs.getComposition("dave", "twocounts");
        try
        {
            hs.saveComposition("dave", cmp);
            fail("dave saved a composition that only alice may edit");
        }
        catch (AccessControlException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("dave"));
        }
        // Saved by alice, who may edit, the file now holds the new value, written unquoted.
        cmp.getContractInstance("Ins001").setProperty("Title", "changed");
        hs.saveComposition("alice", cmp);
        assertTrue(Files.readString(new File(teamRepo, "twocounts.cmp").toPath()).contains("Title=changed"));

        // A new composition is placed in the repository named, mixed case kept.
        Composition fresh = hs.createComposition("Fresh", "TeamRepo");
        assertEquals("TeamRepo", fresh.getRepository().getName());
        // saved under its lowercased file name, which the copy carries
        Composition copy = hs.saveCompositionAs("alice", cmp, "CopyCounts");
        // Saved by a bare name, the copy goes into a folder named after the user, with a
        // lower-cased file name plus .cmp, while NAME keeps the given case.
        File copyFile = new File(teamRepo, "alice/copycounts.cmp");
        assertEquals(copyFile.getAbsolutePath(), copy.getFileName());
        assertTrue(Files.readString(copyFile.toPath()).contains("NAME CopyCounts;"));
        // Alice sees both TeamRepo compositions.
        assertEquals("[CopyCounts, TwoCounts]", new TreeSet<>(hs.getCompositions("alice", null, "TeamRepo", null, null).keySet()).toString());

        // Dave's delete returns one error and leaves the file; alice's returns none and removes
        // it.
        assertEquals(1, hs.deleteComposition("dave", copy).size());
        assertTrue(copyFile.exists());
        assertEquals(0, hs.deleteComposition("alice", copy).size());
        assertFalse(copyFile.exists());
        // With no filters the listing covers every repository, and only TwoCounts is left.
        assertEquals("[TwoCounts]", hs.getCompositions("alice").keySet().toString());

        // Given an absolute path, the copy goes to that folder instead of the user folder, its
        // file name again lower-cased.
        Composition rootCopy = hs.saveCompositionAs("alice", cmp, new File(teamRepo, "RootCopy").getAbsolutePath());
        assertTrue(new File(teamRepo, "rootcopy.cmp").exists());
        assertEquals(0, hs.deleteComposition("alice", rootCopy).size());
    }

    @Test
    public void compositionDeletedFromTheLegacyPlatformRepository() throws Exception
    {
        // The composition is put as an attribute file in the comps folder of the platform's
        // attributes.
        File module = new File(platformDir.getRoot(), "attributes/comps");
        module.mkdirs();
        File attribute = new File(module, "Legacy.cmp");
        Files.writeString(attribute.toPath(), TWOCOUNTS.replace("twocounts", "legacy").replace("TwoCounts", "Legacy"));
        String dir = new File(tmp.getRoot(), "repos").getAbsolutePath().replace("\\", "/");
        File legacyCfg = tmp.newFile("legacy.cfg");
        // A repository of type legacy_hpcc reaches the platform on its one port for both services;
        // its localdir holds the local copies.
        Files.writeString(legacyCfg.toPath(), "BASEDIR=" + dir + "\nREPOSITORIES={\"default\":{\"type\":\"file\",\"localdir\":\"" + dir
                + "/default\"},\"Platform\":{\"type\":\"legacy_hpcc\",\"serverhost\":\"127.0.0.1\",\"espport\":" + platformPort
                + ",\"attrport\":" + platformPort + ",\"username\":\"me\",\"password\":\"pw\",\"ishttps\":false,\"localdir\":\"" + dir
                + "/Platform\"}}\n");
        HIPIEService legacy = HIPIEFactory.getInstance().getService(legacyCfg);
        Composition cmp = legacy.getComposition("tester", "legacy");
        File local = new File(cmp.getFileName());
        // Reading the composition brings the attribute into Platform/comps/Legacy.cmp under
        // localdir, file-name case kept.
        assertEquals(new File(dir, "Platform/comps/Legacy.cmp").getAbsolutePath(), local.getAbsolutePath());
        assertTrue(local.exists());

        // Deleting removes both the local copy and the platform's attribute, after which nothing
        // is listed.
        assertEquals(0, legacy.deleteComposition("tester", cmp).size());
        assertFalse(local.exists());
        assertFalse(attribute.exists());
        assertEquals(0, legacy.getCompositions("tester").size());
    }

    @Test
    public void templatesAndCompositionsByPlugIn() throws Exception
    {
        Composition cmp = hs.getComposition("alice", "twocounts");
        // Templates are kept apart from compositions: the template list holds only the new
        // template, the composition list still only TwoCounts, and the template's TEMPLATE
        // property is its name.
        hs.saveCompositionAsTemplate("alice", cmp, "counttemplate");
        assertEquals("[counttemplate]", hs.getCompositionTemplates("alice").keySet().toString());
        assertEquals("[TwoCounts]", hs.getCompositions("alice").keySet().toString());
        Composition template = hs.getCompositionTemplate("alice", "counttemplate");
        assertEquals("counttemplate", template.getProperty("TEMPLATE", "", ""));

        // The plug-in name is the repository-qualified contract name: TwoCounts uses Counter, no
        // composition uses Sales.
        List<Composition> byPlugIn = hs.getCompositionsByPlugInName("alice", "default.Counter");
        assertEquals(1, byPlugIn.size());
        assertEquals("TwoCounts", byPlugIn.get(0).getName());
        assertEquals(0, hs.getCompositionsByPlugInName("alice", "default.Sales").size());
    }

    /** Sets the state of a workunit kept by the platform stand-in (a run that never ends). */
    private static void setState(String wuid, String state) throws Exception
    {
        // Rewrites the workunit's JSON file in the platform's folder: every state and submitted
        // field is replaced, the time with Long.MAX_VALUE / 2.
        File wu = new File(platformDir.getRoot(), "workunits/" + wuid + ".json");
        Files.writeString(wu.toPath(), Files.readString(wu.toPath()).replaceAll("\"state\":\"\\w+\"", "\"state\":\"" + state + "\"")
                .replaceAll("\"submitted\":\\d+", "\"submitted\":" + Long.MAX_VALUE / 2));
    }

    @Test
    public void runningAndFailedCompositionsFromThePlatform() throws Exception
    {
        Composition cmp = hs.getComposition("tester", "twocounts");
        // Run for tester on the local connection; right after the run its workunit is not listed
        // as running.
        CompositionInstance ci = hs.runComposition(cmp, hs.getHpccManager().getConnection("local"), "tester");
        assertEquals(ci.getRunErrors().toString(), 0, ci.getRunErrors().size());
        assertEquals(0, hs.getRunningCompositions("tester").size());

        // Marked running, the workunit is listed for its own user tester only; alice sees no
        // running compositions.
        setState(ci.getWorkunitId(), "running");
        List<CompositionInstance> running = hs.getRunningCompositions("tester");
        assertEquals(1, running.size());
        assertEquals(ci.getWorkunitId(), running.get(0).getWorkunitId());
        assertEquals(0, hs.getRunningCompositions("alice").size());
        assertEquals(0, hs.getFailedCompositions("tester").size());

        // Marked failed, it leaves the running list and appears in the failed one.
        setState(ci.getWorkunitId(), "failed");
        assertEquals(0, hs.getRunningCompositions("tester").size());
        assertEquals(ci.getWorkunitId(), hs.getFailedCompositions("tester").get(0).getWorkunitId());
    }

    @Test
    public void contractsSeenAndSavedAsTheirPermissionsSay() throws Exception
    {
        // Dave sees only the public Counter; carol, through analysts, also sees Sales; root gets
        // Sales when filtering by sales in default.
        assertEquals("[default.Counter]", names(hs.getContracts("dave", null, null)).toString());
        assertEquals("[default.Counter, default.Sales]", names(hs.getContracts("carol", null, null)).toString());
        assertEquals("[default.Sales]", names(hs.getContracts("root", "sales", "default")).toString());
        try
        {
            // A contract the user may not view throws an AccessControlException naming the
            // contract, not a null.
            hs.getContract("dave", "sales");
            fail("dave got a contract that only alice and analysts see");
        }
        catch (AccessControlException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("Sales"));
        }
        Contract sales = hs.getContract("carol", "sales");
        try
        {
            // Carol may view Sales but not edit it; Counter she may edit through the analysts
            // group.
            hs.saveContract("carol", sales);
            fail("carol saved a contract that only alice may edit");
        }
        catch (AccessControlException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("carol"));
        }
        Contract counter = hs.getContract("carol", "counter");
        // The changed property is written into the contract's own file.
        counter.setProp("DESCRIPTION", "Edited");
        hs.saveContract("carol", counter);
        File counterFile = new File(counter.getFileName());
        assertTrue(Files.readString(counterFile.toPath()).contains("DESCRIPTION Edited;"));

        // Saved by a bare name, the copy is listed after refreshData as default.alice.salescopy,
        // and carol sees it alongside Sales.
        Contract copy = hs.saveContractAs("alice", sales, "salescopy");
        assertTrue(new File(copy.getFileName()).getPath(), new File(copy.getFileName()).exists());
        hs.refreshData();
        assertEquals("[default.Sales, default.alice.salescopy]", names(hs.getContracts("carol", "sales", null)).toString());
        // Given an absolute path, the copy is written beside Counter's file.
        Contract rootCopy = hs.saveContractAs("alice", sales, new File(new File(counter.getFileName()).getParentFile(), "RootSales").getAbsolutePath());
        assertTrue(new File(rootCopy.getFileName()).getPath(), new File(rootCopy.getFileName()).exists());
    }

    @Test
    public void contractECLDDLAndInputForm() throws Exception
    {
        Contract sales = hs.getContract("alice", "sales");
        // The option overrides the input's DEFAULT, so 42 instead of 10 reaches the generated ECL;
        // the module name becomes the import aliased HIPIE.
        Map<String, String> options = new HashMap<>();
        options.put("minimum", "42");
        String ecl = hs.getContractECL("SalesMod", sales, "alice", options).getModuleECL();
        assertTrue(ecl, ecl.contains("IMPORT SalesMod as HIPIE;"));
        assertTrue(ecl, ecl.contains("EXPORT Sales := MODULE"));
        assertTrue(ecl, ecl.contains("DATASET([{'CA', 42}]"));

        // The DDL carries the pie's id from VISUALIZE and the DATABOMB flag of its output.
        String ddl = hs.getContractDDL("alice", sales);
        assertTrue(ddl, ddl.contains("\"id\":\"salesPie\"") && ddl.contains("\"databomb\":true"));

        // The contract's form includes script and fills the title input with its DEFAULT, Sales.
        String form = hs.getHtml(sales);
        assertTrue(form, form.contains("<script>"));
        assertTrue(form, form.contains("id=\"title\" name=\"title\" type=\"text\"  value=\"Sales\""));
        assertTrue(form, form.contains("id=\"minimum\""));
        ContractInstance ci = sales.createContractInstance();
        ci.setProperty("title", "Mine");
        // For an instance, false as the second argument leaves out both the script and the errors
        // block and shows the instance's value; true adds the errors block.
        String bare = hs.getHtml(ci, false, false);
        assertFalse(bare, bare.contains("<script>"));
        assertFalse(bare, bare.contains("id='errors'"));
        assertTrue(bare, bare.contains("value=\"Mine\""));
        String validated = hs.getHtml(ci, true, false);
        assertFalse(validated, validated.contains("<script>"));
        assertTrue(validated, validated.contains("id='errors'"));
    }

    @Test
    public void resourcesAndKel() throws Exception
    {
        List<String> found = new ArrayList<>();
        // Carol finds Sales's logical file through the analysts group; dave, who cannot see Sales,
        // finds none.
        for (ResourceElement re : hs.getResourcesByType("carol", "LOGICALFILE"))
        {
            found.add(re.getName());
        }
        assertEquals("[lf]", found.toString());
        assertEquals(0, hs.getResourcesByType("dave", "LOGICALFILE").size());

        HashMap<String, String> options = new HashMap<>();
        // The VALUE option matches CA although given as ca; ny matches no contract.
        options.put("VALUE", "ca");
        assertEquals(1, hs.getContractsByResource("alice", "IMAGE", "flagCA", options).size());
        options.put("VALUE", "ny");
        assertEquals(0, hs.getContractsByResource("alice", "IMAGE", "flagCA", options).size());

        // A KEL is found by its file name without the extension, and the kelbase includes its
        // Person entity.
        assertNotNull(hs.getKel("alice", "people"));
        assertEquals("people", hs.getKel("alice", "people").getName());
        assertTrue(hs.getKelbase().toString(), hs.getKelbase().toString().contains("Person"));
        File places = new File(hs.getRepositoryManager().getDefaultRepository().getLocaldir(), "places.kel");
        // Written after the service was built, the file is not found by the plain lookup; the call
        // ending in true finds it and adds Place to the kelbase.
        Files.writeString(places.toPath(), "Place := ENTITY(FLAT(UID, STRING city));\n");
        assertEquals(null, hs.getKel("alice", "places"));
        assertEquals("places", hs.getKel("alice", "places", null, null, true).getName());
        assertTrue(hs.getKelbase().toString(), hs.getKelbase().toString().contains("Place"));
    }

    @Test
    public void aConnectionThatChecksCertificatesPutsBackTheCheckingSocketFactory() throws Exception
    {
        // A connection allowing invalid certificates gets its platform first, then one that does
        // not; afterwards Axis's secure socket factory property must be the checking
        // JSSESocketFactory.
        HPCCConnection lax = new HPCCConnection();
        lax.setServerHost("127.0.0.1");
        lax.setServerPort(platformPort);
        lax.setAllowInvalidCerts("true");
        lax.getPlatform();
        HPCCConnection strict = new HPCCConnection();
        strict.setServerHost("127.0.0.1");
        strict.setServerPort(platformPort);
        strict.getPlatform();
        assertEquals("org.apache.axis.components.net.JSSESocketFactory", AxisProperties.getProperty("axis.socketSecureFactory"));
    }

    @Test
    public void aNameMatchesWholeOrAfterADotButNotTheTailOfAnotherName() throws Exception
    {
        File def = new File(hs.getRepositoryManager().getDefaultRepository().getLocaldir());
        // New items whose names end with existing names; exact lookups must still return the
        // originals, not these.
        Files.writeString(new File(def, "mysales.dud").toPath(), SALES.replace("ID sales;\nNAME Sales;", "ID mysales;\nNAME MySales;"));
        Files.writeString(new File(def, "otherpeople.kel").toPath(), "Other := ENTITY(FLAT(UID, STRING name));\n");
        Files.writeString(new File(teamRepo, "moretwocounts.cmp").toPath(),
                TWOCOUNTS.replace("ID twocounts;\nNAME TwoCounts;", "ID moretwocounts;\nNAME MoreTwoCounts;"));

        assertEquals("Sales", hs.getContract("alice", "sales", null, null, true).getName());
        assertEquals("TwoCounts", hs.getComposition("alice", "twocounts", null, null, true, false).getName());
        assertEquals("people", hs.getKel("alice", "people", null, null, true).getName());
    }

    @Test
    public void propertiesWrittenBackWithTheirBackup() throws Exception
    {
        // The configuration as read at setUp, to compare with the backup saveProperties leaves.
        String before = Files.readString(cfg.toPath());
        File extra = tmp.newFolder("extra");
        HashMap<String, Object> props = new HashMap<>();
        props.put("type", "file");
        props.put("localdir", extra.getAbsolutePath());
        hs.getRepositoryManager().addRepository("Extra", props);
        // The rewritten file adds the new repository and keeps HPCC_CONNECTIONS, and the previous
        // contents go to a .bak file beside it.
        hs.saveProperties();
        String after = Files.readString(cfg.toPath());
        assertTrue(after, after.contains("Extra"));
        assertTrue(after, after.contains("HPCC_CONNECTIONS"));
        assertEquals(before, Files.readString(new File(cfg.getPath() + ".bak").toPath()));
    }

    @Test
    public void fileExistsTakesANameWithOrWithoutItsExtension() throws Exception
    {
        // Reads the configuration under config/test; fileExists needs the exact file name with its
        // extension, so neither AddCounter nor the tail Counter.dud is matched.
        HIPIEService hs = new HIPIEService("config/test/repositories.cfg");
        assertTrue(hs.fileExists(hs.getRepositoryManager().getDefaultRepository(), "AddCounter.dud"));
        assertFalse(hs.fileExists(hs.getRepositoryManager().getDefaultRepository(), "AddCounter"));
        assertFalse(hs.fileExists(hs.getRepositoryManager().getDefaultRepository(), "Counter.dud"));
    }
}
