package org.callavik.HIPIE.repo.git.ssh;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * SSH sessions for git transports that sign in with the repository's private key (and its
 * passphrase, when it has one) instead of the user's default keys. A key that is missing or refused
 * fails the transport with JSch's own message ("Auth fail", or the FileNotFoundException of the key
 * file), which GitService reads.
 */
public class HipieSshSessionFactory extends JschConfigSessionFactory {
    private String privateKeyPath;
    private String passphrase;

    public HipieSshSessionFactory(String privateKeyPath, String passphrase) {
        this.privateKeyPath = privateKeyPath;
        this.passphrase = passphrase;
    }

    @Override
    protected void configure(OpenSshConfig.Host host, Session session) {
        // Only the key is offered.
        session.setConfig("PreferredAuthentications", "publickey");
    }

    @Override
    protected JSch createDefaultJSch(FS fs) throws JSchException {
        JSch jsch = super.createDefaultJSch(fs);
        jsch.removeAllIdentity();
        if (passphrase == null || passphrase.isEmpty())
            jsch.addIdentity(privateKeyPath);
        else
            jsch.addIdentity(privateKeyPath, passphrase);
        return jsch;
    }
}
