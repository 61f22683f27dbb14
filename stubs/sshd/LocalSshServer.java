/*
 * Stand-in for a Linux machine that the console reaches over SSH: an Apache MINA SSHD on this
 * machine, running each command through /bin/sh -c and serving sftp on the local file system.
 * Start: java -cp <classpath> sshd.LocalSshServer <port> <user> <password> &
 */
package sshd;

import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class LocalSshServer {

    /** Starts the server on the given port (0 for any free one) and returns it. */
    public static SshServer start(int port, String user, String password) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((name, secret, session) -> user.equals(name) && password.equals(secret));
        sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
        return sshd;
    }

    public static void main(String[] args) throws Exception {
        SshServer sshd = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SSH stand-in listening on port " + sshd.getPort());
        Thread.currentThread().join();
    }
}
