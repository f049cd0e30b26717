/*
 * Checks that an SSH clone fails with a clear message when the configured private key file does
 * not exist. First it confirms that GitRepoConfig gives back the stored passphrase in plain text.
 * settings builds the map GitRepoConfig reads. Its key path points into the temporary folder, at a
 * file that is never created.
 */
package org.callavik.HIPIE.repo.git.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;

import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.GitRepository;
import org.callavik.HIPIE.utils.Utility;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Git over SSH signs in with the key and the (encrypted) passphrase of the repository's settings.
 */
public class GitSshServiceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The URL points at port 1 on the loopback address, and the key path names a file the test
     * never writes, so the clone has no key to load. The passphrase goes in as given, so the
     * caller decides whether it is encrypted.
     */
    private HashMap<String, Object> settings(String passphrase)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(GitRepository.GIT_ACCESS_METHOD, "ssh");
        map.put(GitRepository.HTTP_REPO_URL, "http://127.0.0.1:1/group/project.git");
        map.put(GitRepository.LOCALDIR, new File(tmp.getRoot(), "clone").getPath());
        map.put(GitRepository.PRIVATE_TOKEN, Utility.encrypt("token"));
        map.put(GitRepository.PRIVATE_KEY_LOCATION, new File(tmp.getRoot(), "no_such_key").getPath());
        map.put(GitRepository.PRIVATE_KEY_PASSPHRASE, passphrase);
        return map;
    }

    @Test
    public void aMissingKeyIsReportedAsSuch() throws Exception
    {
        GitRepoConfig config = new GitRepoConfig(settings(Utility.encrypt("phrase")));
        // The setting was stored through Utility.encrypt, so the getter has to decrypt it to
        // return the plain text.
        assertEquals("phrase", config.getPrivateKeyPassPhrase());
        try {
            GitSshService.getInstance().cloneRepoIfNeeded(config);
            fail("cloned without a key");
        } catch (Exception e) {
            // The message doubles as the assertion text, so a different failure shows what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("private key is not available"));
        }
    }
}
