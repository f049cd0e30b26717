/*
 * Starts a git server once per class with scripts/git-server in a temporary folder. Its
 * GitlabStandIn data defines two users and one project, hipie/plugins, with hipie as master and
 * reader as reporter. Each test builds a service from a config that names one git repository
 * served over HTTP on the chosen port. Results are checked against the bare repository directly
 * with JGit, and commits from elsewhere are made through a separate clone. All tests share the one
 * bare repository, but each writes file names no other test uses.
 */
package org.callavik.HIPIE.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.callavik.HIPIE.HIPIEFactory;
import org.callavik.HIPIE.HIPIEService;
import org.callavik.HIPIE.repo.git.exceptions.NoPushPermissionsException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lanvira.error.ErrorBlock;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.gitlab.GitlabStandIn;

/**
 * Git repositories, from HIPIE's start, against the git server of scripts/git-server (a bare repository over
 * HTTP and SSH on this machine, with the GitLab stand-in answering the permission check).
 */
public class GitRepositoryTest
{
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server's working folder, which is also passed to stop. It stays null if setup fails
     * before it is assigned, which the stop method checks.
     */
    private static File server;
    /**
     * The first of four consecutive ports that were free when probed. Only this one is passed to
     * the script.
     */
    private static int port;
    private static File bare;

    @BeforeClass
    public static void startGitServer() throws Exception
    {
        server = temp.newFolder("server");
        // A second user who may read the project but not push to it.
        Files.writeString(new File(server, "gitlab.data").toPath(), "user hipie hipie-password hipie-token\n"
                + "user reader reader-password reader-token\nproject hipie/plugins 1 private master\n"
                + "branch hipie/plugins master unprotected\nmember hipie/plugins hipie master\n"
                + "member hipie/plugins reader reporter\n");
        port = freePorts();
        // The GitlabStandIn process is given a classpath of the jars or class folders holding it
        // and the Jackson classes, passed through STANDIN_CLASSPATH.
        String classpath = String.join(File.pathSeparator, codeSource(GitlabStandIn.class), codeSource(ObjectMapper.class),
                codeSource(JsonFactory.class), codeSource(JsonAutoDetect.class));
        ProcessBuilder start = new ProcessBuilder("scripts/git-server", "start", server.getAbsolutePath(), String.valueOf(port))
                .redirectErrorStream(true);
        start.environment().put("STANDIN_CLASSPATH", classpath);
        Process process = start.start();
        // Stderr is merged into stdout and read to the end before waitFor, so the script cannot
        // stall on a full pipe. The captured text is the assertion message if the exit code is not
        // 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        bare = new File(server, "repos/hipie/plugins.git");
        // JGit reads the server's host key from ~/.ssh/known_hosts.
        File home = temp.newFolder("home");
        new File(home, ".ssh").mkdirs();
        Files.copy(new File(server, "ssh/known_hosts").toPath(), new File(home, ".ssh/known_hosts").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Redirecting JGit's notion of the user home keeps known_hosts lookups inside the
        // temporary folder.
        FS.DETECTED.setUserHome(home);
    }

    @AfterClass
    public static void stopGitServer() throws Exception
    {
        // Waiting for the stop script lets the server shut down before the class rule deletes the
        // temporary folder it runs from.
        if (server != null)
            new ProcessBuilder("scripts/git-server", "stop", server.getAbsolutePath()).inheritIO().start().waitFor();
    }

    private static String codeSource(Class<?> c) throws Exception
    {
        // Returns the absolute path of the jar or class folder the class was loaded from.
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
    }

    /** The first of four free ports in a row. */
    private static int freePorts() throws Exception
    {
        // Starts at a random port in [20000, 40000) and steps by 4 until all four ports in a block
        // bind on loopback. The loop has no upper limit. For example, with first 31234, if 31236
        // is busy, the next block tried starts at 31238.
        for (int first = 20000 + (int) (Math.random() * 20000);; first += 4)
        {
            boolean free = true;
            // Each bind is only a probe and is closed at once, so a port can still be taken before
            // the server starts.
            for (int p = first; p < first + 4 && free; p++)
                try (ServerSocket s = new ServerSocket(p, 1, java.net.InetAddress.getLoopbackAddress()))
                {
                }
                catch (Exception e)
                {
                    free = false;
                }
            if (free)
                return first;
        }
    }

    private HIPIEService hipie(String name, String settings) throws Exception
    {
        File dir = temp.newFolder();
        // The settings string is spliced in raw, so it must be one or more JSON members without
        // braces. No localdir is given, and tests read the chosen folder through getLocaldir.
        String repositories = "{\"" + name + "\":{\"type\":\"git\",\"httprepourl\":\"http://127.0.0.1:" + port
                + "/hipie/plugins.git\",\"branch\":\"master\",\"checkpermissions\":true," + settings + "}}";
        return HIPIEFactory.getInstance().getService(FileRepositoryTest.config(dir, repositories));
    }

    /** The text of a file in the bare repository's master, or null. */
    private static String inBareRepository(String path) throws Exception
    {
        // Reads the bare repository directly, bypassing HIPIE, at whatever commit master points
        // to.
        try (Repository repo = new FileRepositoryBuilder().setGitDir(bare).build(); RevWalk walk = new RevWalk(repo))
        {
            RevCommit head = walk.parseCommit(repo.resolve("master"));
            TreeWalk tree = TreeWalk.forPath(repo, path, head.getTree());
            // TreeWalk.forPath returns null when the path is absent. Tree index 0 is the file's
            // blob.
            return tree == null ? null : new String(repo.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Commits a file in a clone of its own and pushes it to the bare repository. */
    private static void commitFromAnotherClone(String path, String text) throws Exception
    {
        File other = temp.newFolder();
        // Clones by file URI, so this commit bypasses HTTP and the permission check.
        try (Git clone = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call())
        {
            Files.writeString(new File(other, path).toPath(), text);
            clone.add().addFilepattern(path).call();
            clone.commit().setMessage("Another clone's commit").setAuthor("bob", "bob@127.0.0.1").call();
            clone.push().call();
        }
    }

    @Test
    public void overHttpASaveIsCommittedAndPushedAndAPullBringsAnotherClonesCommit() throws Exception
    {
        HIPIEService hipie = hipie("plugins", "\"user\":\"hipie\",\"password\":\"hipie-password\",\"passwordencrypted\":false");
        RepositoryManager manager = hipie.getRepositoryManager();
        IRepository repo = manager.getRepos().get("plugins");
        assertNotNull(manager.listRepositories().toString(), repo);
        assertEquals(RepositoryType.GIT, repo.getType());

        manager.saveFile("plugins", "alice/saved.dud", FileRepositoryTest.CONTRACT, true);
        // saveFile commits and pushes before it returns, so the bare repository holds the exact
        // text immediately.
        assertEquals(FileRepositoryTest.CONTRACT, inBareRepository("alice/saved.dud"));

        commitFromAnotherClone("other.dud", "NAME Other;\n");
        // refreshAll must pull with no errors, bringing the other clone's file into the local
        // folder.
        ErrorBlock errors = manager.refreshAll();
        assertEquals(errors.toECLErrorString(), 0, errors.size());
        assertEquals("NAME Other;\n", Files.readString(new File(repo.getLocaldir(), "other.dud").toPath()));
    }

    @Test
    public void aSaveBehindTheServerPullsAndPushesAgain() throws Exception
    {
        RepositoryManager manager = hipie("behind", "\"user\":\"hipie\",\"password\":\"hipie-password\",\"passwordencrypted\":false")
                .getRepositoryManager();
        // The other clone pushes first, so the service's clone is one commit behind. The save must
        // pull and push again, leaving both files on master.
        commitFromAnotherClone("ahead.dud", "NAME Ahead;\n");
        manager.saveFile("behind", "behind.dud", "NAME Behind;\n", true);
        assertEquals("NAME Ahead;\n", inBareRepository("ahead.dud"));
        assertEquals("NAME Behind;\n", inBareRepository("behind.dud"));
    }

    @Test
    public void aReadonlyRepositoryIsResetToTheServersBranch() throws Exception
    {
        RepositoryManager manager = hipie("readonly", "\"user\":\"hipie\",\"password\":\"hipie-password\",\"passwordencrypted\":false,"
                + "\"readonly\":true").getRepositoryManager();
        File local = new File(manager.getRepos().get("readonly").getLocaldir());
        // The local folder gets three changes: an edit to the tracked README, an untracked file,
        // and a save that must not reach the server.
        Files.writeString(new File(local, "README").toPath(), "changed here");
        Files.writeString(new File(local, "untracked.dud").toPath(), "NAME Untracked;\n");
        manager.saveFile("readonly", "local.dud", "NAME Local;\n", true);
        assertEquals(null, inBareRepository("local.dud"));

        // The refresh must restore README to the server's text and remove both untracked files,
        // including the one saved locally.
        ErrorBlock errors = manager.refreshAll();
        assertEquals(errors.toECLErrorString(), 0, errors.size());
        assertEquals(inBareRepository("README"), Files.readString(new File(local, "README").toPath()));
        assertTrue(!new File(local, "untracked.dud").exists() && !new File(local, "local.dud").exists());
    }

    @Test
    public void savedSettingsLoadAgainWithTheirSecretsEncrypted() throws Exception
    {
        RepositoryManager manager = hipie("kept", "\"user\":\"hipie\",\"password\":\"hipie-password\",\"passwordencrypted\":false")
                .getRepositoryManager();
        File saved = new File(temp.newFolder(), "saved.cfg");
        manager.saveRepositoryProperties(saved.getAbsolutePath());
        // The written properties must not contain the plain password. Reloading them with
        // load(path, true) must give no errors and the same localdir.
        assertTrue(!Files.readString(saved.toPath()).contains("hipie-password"));

        RepositoryManager reloaded = new RepositoryManager();
        ErrorBlock errors = reloaded.load(saved.getAbsolutePath(), true);
        assertEquals(errors.toECLErrorString(), 0, errors.size());
        assertEquals(manager.getRepos().get("kept").getLocaldir(), reloaded.getRepos().get("kept").getLocaldir());
    }

    @Test
    public void overSshWithAKeyASaveIsPushed() throws Exception
    {
        // Over SSH, the private key comes from the server's ssh folder, and hipie-token matches
        // the hipie user in gitlab.data for the permission check. The host key was trusted in
        // setup.
        HIPIEService hipie = hipie("overssh", "\"gitaccessmethod\":\"ssh\",\"privatetoken\":\"hipie-token\",\"privatetokenencrypted\":false,"
                + "\"privatekeylocation\":\"" + new File(server, "ssh/id_rsa").getAbsolutePath() + "\"");
        RepositoryManager manager = hipie.getRepositoryManager();
        assertNotNull(manager.listRepositories().toString(), manager.getRepos().get("overssh"));

        manager.saveFile("overssh", "bob/oversssh.dud", "NAME OverSsh;\n", true);
        assertEquals("NAME OverSsh;\n", inBareRepository("bob/oversssh.dud"));
    }

    @Test
    public void aReporterMayNotPush() throws Exception
    {
        // reader is only a reporter and checkpermissions is true. The save must throw
        // NoPushPermissionsException and leave nothing in the bare repository. Any other exception
        // fails the test.
        HIPIEService hipie = hipie("reader", "\"user\":\"reader\",\"password\":\"reader-password\",\"passwordencrypted\":false");
        RepositoryManager manager = hipie.getRepositoryManager();
        assertNotNull(manager.listRepositories().toString(), manager.getRepos().get("reader"));
        try
        {
            manager.saveFile("reader", "reader.dud", "NAME Reader;\n", true);
            fail("a reporter pushed");
        }
        catch (NoPushPermissionsException e)
        {
            assertTrue(inBareRepository("reader.dud") == null);
        }
    }
}
