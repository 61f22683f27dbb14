/*
 * Carries out the file-server operations as shell commands on a Linux machine over an SSH session,
 * with every path single-quoted for the shell. A command that exits non-zero becomes a
 * ServerOperationException carrying its stderr; commands reply with their stdout. Uploads go over
 * sftp, downloads run curl on the remote machine, and close ends the SSH session.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class LinuxOperation implements ServerOperation {

    private static final Logger logger = LoggerFactory.getLogger(LinuxOperation.class);

    private final SSH ssh;

    public LinuxOperation(SSH ssh) {
        this.ssh = ssh;
    }

    /**
     * An empty fileName means srcPath is the archive itself.
     */
    @Override
    public String unzip(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return run("unzip -o " + quote(join(srcPath, fileName)) + " -d " + quote(dstPath));
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return run(String.format("mkdir -p %s && cp -f %s %s", quote(dstPath), quote(join(srcPath, fileName)),
                quote(join(dstPath, fileName))));
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return run(String.format("mkdir -p %s && mv -f %s %s", quote(dstPath), quote(join(srcPath, fileName)),
                quote(join(dstPath, fileName))));
    }

    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {
        try {
            LinuxHelper.uploadLocalPath2RemoteDirectory(ssh, file.getPath(), dstPath);
        } catch (SelfUpgradeException e) {
            throw new ServerOperationException("upload2Server error.", e);
        }
        return StringUtils.getEmpty();
    }

    @Override
    public void mkdir(String dstPath) {
        run("mkdir -p " + quote(dstPath));
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        return LinuxHelper.isResultOk(LinuxHelper.execShell(ssh, "test -d " + quote(dstPath)));
    }

    /**
     * Removes what dstPath/temp/ holds; a failure is only logged.
     */
    @Override
    public void clearTempDir(String dstPath) {
        logger.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
        try {
            run("rm -rf " + quote(dstPath + "/temp/") + "*");
        } catch (ServerOperationException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            run("curl -fsSL --create-dirs -o " + quote(dstPath) + " " + quote(srcPath));
        } catch (ServerOperationException e) {
            throw new IllegalArgumentException(ResManager.loadKDString("地址配置错误", "LinuxOperation_0", "bos-mc-selfupgrade", new Object[0]), e);
        }
    }

    @Override
    public Server type() {
        return Server.LINUX;
    }

    @Override
    public void close() {
        ssh.close();
    }

    private String run(String cmd) {
        LinuxHelper.ShellResult result = LinuxHelper.execShell(ssh, cmd);
        if (!LinuxHelper.isResultOk(result)) {
            throw new ServerOperationException(String.format(ResManager.loadKDString("执行shell失败：%s，%s", "LinuxOperation_1",
                    "bos-mc-selfupgrade", new Object[0]), cmd, result.getStd_err()), null);
        }
        return result.getStd_out();
    }

    private static String join(String dir, String name) {
        return StringUtils.isEmpty(name) ? dir : CommonUtils.getPathString(dir) + name;
    }

    /**
     * Wraps the value in single quotes, each inner quote becoming '\'' so the shell reads one word.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
