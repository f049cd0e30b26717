/*
 * Tests a file-type repository through the same repositories.cfg that a HIPIEService is built
 * from. A saved contract lands in the owner's folder under a lowercased .dud name, a second
 * service finds it by name, and a relative path that climbs out of the folder is refused. The
 * config helper is also used by the git and HPCC repository tests in this package.
 */
package org.callavik.HIPIE.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.callavik.HIPIE.Contract;
import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file repository, from HIPIE's start (HIPIEService built from a repositories.cfg).
 */
public class FileRepositoryTest
{
    static final String CONTRACT = "NAME Saved;\nLABEL \"Saved one\"\nVERSION 1.0;\n"
            + "INPUTS\n  STRING title: DEFAULT(\"x\");\nEND\n"
            + "OUTPUTS\n  DATASET result(base): DATABOMB\n    STRING name;\n  END\nEND\n"
            + "GENERATES INLINE\n%^eresult% := DATASET([{'a'}], {STRING name});\nENDGENERATES\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A repositories.cfg as HIPIE's command line reads it (-config), with the given REPOSITORIES. */
    static File config(File dir, String repositories) throws Exception
    {
        // Writes BASEDIR (created here) and TEMP_DIR (not created), the REPOSITORIES JSON text as
        // given, and an empty HPCC_CONNECTIONS object.
        Properties props = new Properties();
        new File(dir, "repos").mkdirs();
        props.setProperty("BASEDIR", new File(dir, "repos").getAbsolutePath());
        props.setProperty("TEMP_DIR", new File(dir, "temp").getAbsolutePath());
        props.setProperty("REPOSITORIES", repositories);
        props.setProperty("HPCC_CONNECTIONS", "{}");
        File cfg = new File(dir, "repositories.cfg");
        try (FileOutputStream out = new FileOutputStream(cfg))
        {
            props.store(out, null);
        }
        return cfg;
    }

    @Test
    public void savedContractIsFoundThroughTheContractBrowser() throws Exception
    {
        // The repository's localdir is repos/default under the BASEDIR that config writes.
        File plugins = temp.newFolder("repos", "default");
        File cfg = config(temp.getRoot(), "{\"default\":{\"type\":\"file\",\"localdir\":\"" + plugins.getAbsolutePath() + "\"}}");
        HIPIEService hipie = HIPIEFactory.getInstance().getService(cfg);
        IRepository repo = hipie.getRepositoryManager().getDefaultRepository();
        assertEquals(RepositoryType.FILE, repo.getType());

        Contract contract = new Contract("Saved", CONTRACT);
        contract.setRepository(repo);
        hipie.saveContractAs("alice", contract, "Saved");
        // The file goes under the owner's folder with the contract name lowercased, so "Saved" for
        // alice becomes alice/saved.dud.
        assertTrue(new File(plugins, "alice/saved.dud").exists());

        // A second service, built from the same file's path, must find the contract through its
        // contract browser.
        HIPIEService again = HIPIEFactory.getInstance().getService(cfg.getAbsolutePath(), true);
        Contract found = again.getContractBrowser().getContract("Saved", "default", null);
        assertNotNull(found);
        // CONTRACT gives LABEL with no trailing semicolon, and the value comes back without its
        // quotes.
        assertEquals("Saved one", found.getProperty("LABEL", "", ","));
    }

    @Test
    public void refusesAPathOutsideItsFolder() throws Exception
    {
        File plugins = temp.newFolder("repos", "default");
        RepositoryManager manager = new RepositoryManager(config(temp.getRoot(),
                "{\"default\":{\"type\":\"file\",\"localdir\":\"" + plugins.getAbsolutePath() + "\"}}").getAbsolutePath(), true);
        try
        {
            // "../outside.dud" would resolve into repos beside the default folder. The refusal
            // must surface as an exception whose message says "outside the repository".
            manager.saveFile("default", "../outside.dud", CONTRACT, true);
            fail("saved outside the repository");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("outside the repository"));
        }
        // Nothing may be written either at the escaped target or inside the repository folder.
        assertTrue(!new File(temp.getRoot(), "repos/outside.dud").exists());
        assertEquals(0, Files.list(plugins.toPath()).count());
    }
}
