/*
 * Stand-in for a Linux machine that the console reaches over SSH: an Apache MINA SSHD on this
 * machine, running each command through /bin/sh -c and serving sftp on the local file system.
 * Start: java -cp <classpath> sshd.LocalSshServer <port> <user> <password> &
 */
package sshd;

import java.util.Collections;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class LocalSshServer {

    public static void main(String[] args) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(Integer.parseInt(args[0]));
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> args[1].equals(user) && args[2].equals(password));
        sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.start();
        System.out.println("SSH stand-in listening on port " + sshd.getPort());
        Thread.currentThread().join();
    }
}
