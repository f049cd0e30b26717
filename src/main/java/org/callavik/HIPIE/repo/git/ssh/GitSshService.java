/*
 * Makes JGit transport commands authenticate over SSH with a repository's private key. The shared
 * instance's populateUserCredentials builds a session factory from the key location and
 * passphrase, wraps it in a callback, and registers that callback on the command, so JGit applies
 * it to each transport it opens when the command runs.
 */
package org.callavik.HIPIE.repo.git.ssh;

import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.callavik.HIPIE.repo.GitRepoConfig;
import org.callavik.HIPIE.repo.GitService;

public class GitSshService extends GitService {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static GitSshService gitSshService = new GitSshService();
    
    protected GitSshService() {
    }

    public static GitSshService getInstance() {
        return gitSshService;
    }

    @Override
    public void populateUserCredentials(
            TransportCommand<?, ?> transportCommand, GitRepoConfig repoConfig) {
        // Add the SSH transport configuration using the repo's private key
        SshSessionFactory sshFactory = new HipieSshSessionFactory(repoConfig.getPrivateKeyLocation(), repoConfig.getPrivateKeyPassPhrase());
        TransportConfigCallback transportConfigCallback = new HipieTransportConfigCallback( sshFactory );
        transportCommand.setTransportConfigCallback( transportConfigCallback );        
    }

    public class HipieTransportConfigCallback implements TransportConfigCallback {

        private SshSessionFactory sshFactory;

        private HipieTransportConfigCallback(SshSessionFactory sshSessionFactory) {
            sshFactory = sshSessionFactory;
        }

        @Override
        public void configure( Transport transport ) {
            // The cast requires an SSH transport; any other transport type fails here with
            // ClassCastException.
            SshTransport sshTransport = (SshTransport)transport;
            sshTransport.setSshSessionFactory( sshFactory );
        }
    }
    
}
