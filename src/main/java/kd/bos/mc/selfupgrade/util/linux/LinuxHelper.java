/*
 * Runs work on a Linux machine over an SSH session: execShell runs one command on an exec channel
 * and collects its exit status, stdout and stderr; uploadLocalPath2RemoteDirectory copies a local
 * file, or a directory's contents recursively, into a remote directory over sftp, creating the
 * remote directories it needs. Channel failures are SelfUpgradeExceptions.
 */
package kd.bos.mc.selfupgrade.util.linux;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.SelfUpgradeException;

public class LinuxHelper {

    public static ShellResult execShell(SSH ssh, String cmd) {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) ssh.session.openChannel("exec");
            channel.setCommand(cmd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect();
            // The session thread writes all output before it marks the channel closed.
            while (!channel.isClosed()) {
                Thread.sleep(50);
            }
            return new ShellResult(channel.getExitStatus(), new String(out.toByteArray(), StandardCharsets.UTF_8),
                    new String(err.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new SelfUpgradeException(String.format(ResManager.loadKDString("执行shell失败：%s", "LinuxHelper_0",
                    "bos-mc-selfupgrade", new Object[0]), cmd), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    public static boolean isResultOk(ShellResult result) {
        return result.getExist_status() == 0;
    }

    public static void uploadLocalPath2RemoteDirectory(SSH ssh, String localPath, String remoteDir) {
        ChannelSftp sftp = null;
        try {
            sftp = (ChannelSftp) ssh.session.openChannel("sftp");
            sftp.connect();
            upload(sftp, new File(localPath), remoteDir);
        } catch (Exception e) {
            throw new SelfUpgradeException(String.format(ResManager.loadKDString("上传%s至%s失败：%s", "LinuxHelper_1",
                    "bos-mc-selfupgrade", new Object[0]), localPath, remoteDir, e.getMessage()), e);
        } finally {
            if (sftp != null) {
                sftp.disconnect();
            }
        }
    }

    /**
     * A file goes into dir under its own name; a directory's children go into dir, sub-directories
     * into dir/name.
     */
    private static void upload(ChannelSftp sftp, File file, String dir) throws IOException, SftpException {
        File[] children = file.isFile() ? new File[]{file} : file.listFiles();
        if (children == null) {
            throw new FileNotFoundException(file.getPath());
        }
        mkdirs(sftp, dir);
        for (File child : children) {
            if (child.isFile()) {
                sftp.put(child.getPath(), dir + "/" + child.getName());
            } else {
                upload(sftp, child, dir + "/" + child.getName());
            }
        }
    }

    private static void mkdirs(ChannelSftp sftp, String dir) throws SftpException {
        String path = dir.startsWith("/") ? "" : ".";
        for (String part : dir.split("/+")) {
            if (part.isEmpty()) {
                continue;
            }
            path = path + "/" + part;
            try {
                sftp.stat(path);
            } catch (SftpException e) {
                sftp.mkdir(path);
            }
        }
    }

    public static class ShellResult {

        private final int exist_status;
        private final String std_out;
        private final String std_err;

        ShellResult(int exist_status, String std_out, String std_err) {
            this.exist_status = exist_status;
            this.std_out = std_out;
            this.std_err = std_err;
        }

        public int getExist_status() {
            return exist_status;
        }

        public String getStd_out() {
            return std_out;
        }

        public String getStd_err() {
            return std_err;
        }
    }
}
