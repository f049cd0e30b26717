/*
 * Runs PlatformStandIn in a child JVM on two ports, seeded with an attributes folder that holds an
 * ECL attribute and a .dud contract. Each test points a legacy_hpcc repository at it from a fresh
 * config. The tests check four things: the .dud contract is downloaded while the .ecl attribute is
 * not, saves are written back into the attributes folder, a save over an attribute changed on the
 * platform is refused, and a password given only encrypted survives into the save properties. The
 * attributes folder is the platform's store, and tests read and change it directly.
 */
package org.callavik.HIPIE.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;

import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.utils.Utility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.lanvira.ws.standin.PlatformStandIn;

/**
 * The legacy platform repository, from HIPIE's start, against the platform stand-in's attribute service.
 */
public class HPCCRepositoryTest
{
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * The PlatformStandIn child process, destroyed after the class.
     */
    private static Process platform;
    private static File attributes;
    private static int espPort;
    private static int attrPort;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
        File dir = temp.newFolder("platform");
        attributes = new File(dir, "attributes");
        new File(attributes, "demo").mkdirs();
        Files.writeString(new File(attributes, "demo/notes.ecl").toPath(), "EXPORT notes := 1;\n");
        Files.writeString(new File(attributes, "demo/Tide.dud").toPath(), "NAME Tide;\n");
        // Port 0 lets the OS pick a free port, and holding both sockets at once keeps the two
        // ports distinct. Both are closed before the child binds them, so a small race remains.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0))
        {
            espPort = a.getLocalPort();
            attrPort = b.getLocalPort();
        }
        // Uses the same java binary and classpath as the test JVM. The two --port values come in
        // ESP then attribute order, matching espport and attrport in the config.
        platform = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), PlatformStandIn.class.getName(), "--port", String.valueOf(espPort),
                "--port", String.valueOf(attrPort), "--dir", dir.getAbsolutePath()).redirectErrorStream(true).start();
        // It says so once both ports listen.
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(platform.getInputStream()));
        // readLine returns null if the child exits before printing, which fails the setup.
        for (int started = 0; started < 2; started++)
            assertNotNull("the platform stand-in did not start", out.readLine());
    }

    @AfterClass
    public static void stopPlatform()
    {
        // Ends the child without waiting for it to exit.
        if (platform != null)
            platform.destroy();
    }

    private RepositoryManager start() throws Exception
    {
        // The default credential is a plain password.
        return start("\"password\":\"secret\"");
    }

    /**
     * The credential is raw JSON members spliced into the repository entry.
     */
    private RepositoryManager start(String credential) throws Exception
    {
        // Rewritten on every start, so a change to people.dud made by an earlier test does not
        // carry over.
        Files.writeString(new File(attributes, "demo/people.dud").toPath(), "NAME People;\n");
        File dir = temp.newFolder();
        HIPIEService hipie = HIPIEFactory.getInstance().getService(FileRepositoryTest.config(dir,
                "{\"legacy\":{\"type\":\"legacy_hpcc\",\"serverhost\":\"127.0.0.1\",\"espport\":" + espPort + ",\"attrport\":" + attrPort
                        + ",\"username\":\"me\"," + credential + ",\"localdir\":\"" + new File(dir, "repos/legacy").getAbsolutePath() + "\"}}"));
        RepositoryManager manager = hipie.getRepositoryManager();
        assertNotNull(manager.listRepositories().toString(), manager.getRepos().get("legacy"));
        return manager;
    }

    @Test
    public void downloadsTheContractsAndSavesBack() throws Exception
    {
        RepositoryManager manager = start();
        IRepository repo = manager.getRepos().get("legacy");
        assertEquals(RepositoryType.LEGACY_HPCC, repo.getType());
        // The .dud contract is downloaded and the .ecl attribute is not.
        assertEquals("NAME People;\n", Files.readString(new File(repo.getLocaldir(), "demo/people.dud").toPath()));
        assertTrue(!new File(repo.getLocaldir(), "demo/notes.ecl").exists());

        // Each save writes through to the attribute's file, both for an existing contract and for
        // a new one.
        manager.saveFile("legacy", "demo/people.dud", "NAME People;\nLABEL \"Changed\"\n", true);
        assertEquals("NAME People;\nLABEL \"Changed\"\n", Files.readString(new File(attributes, "demo/people.dud").toPath()));
        manager.saveFile("legacy", "demo/added.dud", "NAME Added;\n", true);
        assertEquals("NAME Added;\n", Files.readString(new File(attributes, "demo/added.dud").toPath()));
        // HIPIE saves under the lowercased name; the platform's names ignore case
        manager.saveFile("legacy", "demo/tide.dud", "NAME Tide;\nLABEL \"Changed\"\n", true);
        assertEquals("NAME Tide;\nLABEL \"Changed\"\n", Files.readString(new File(attributes, "demo/Tide.dud").toPath()));
    }

    @Test
    public void refusesToOverwriteAnAttributeChangedOnThePlatform() throws Exception
    {
        RepositoryManager manager = start();
        // Changing the attribute after the download makes the local copy stale.
        Files.writeString(new File(attributes, "demo/people.dud").toPath(), "NAME People;\nLABEL \"Theirs\"\n");
        try
        {
            manager.saveFile("legacy", "demo/people.dud", "NAME People;\nLABEL \"Mine\"\n", true);
            fail("overwrote a changed attribute");
        }
        catch (Exception e)
        {
            // The refusal surfaces as an exception caused by ConcurrentModificationException, and
            // the platform keeps its own text.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConcurrentModificationException);
        }
        assertEquals("NAME People;\nLABEL \"Theirs\"\n", Files.readString(new File(attributes, "demo/people.dud").toPath()));
    }

    @Test
    public void aPasswordGivenOnlyEncryptedIsKeptOnSave() throws Exception
    {
        // The config carries only "coded", the encrypted password. The save properties must hold
        // it under ENCRYPTEDPASSWORD in a form that decrypts back to "secret".
        RepositoryManager manager = start("\"coded\":\"" + Utility.encrypt("secret") + "\"");
        assertEquals("secret", Utility.decrypt((String) manager.getRepos().get("legacy").getSaveProperties().get(HPCCRepository.ENCRYPTEDPASSWORD)));
    }
}
