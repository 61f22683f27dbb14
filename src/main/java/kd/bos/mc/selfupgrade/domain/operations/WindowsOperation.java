/*
 * Carries out the file-server operations on this machine's own file system, for a patch warehouse
 * given as a local or file:// path. Paths are normalised first: the file:// prefix is dropped and
 * separators become "/", except for a UNC path (\\host\share), which is kept as given. Operations
 * that give no reply text return an empty string; I/O failures become ServerOperationException,
 * except in clearTempDir, which only logs them.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.ZipUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class WindowsOperation implements ServerOperation {

    private static final Logger logger = LoggerFactory.getLogger(WindowsOperation.class);

    /**
     * An empty fileName gives the path itself, e.g. for an archive passed as srcPath.
     */
    @Override
    public String unzip(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        try {
            ZipUtils.unzip(file(srcPath, fileName), local(dstPath), false);
        } catch (IOException e) {
            throw new ServerOperationException("unzip error.", e);
        }
        return StringUtils.getEmpty();
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        try {
            FileUtils.copyFile(file(srcPath, fileName), file(dstPath, fileName));
        } catch (IOException e) {
            throw new ServerOperationException("copy error.", e);
        }
        return StringUtils.getEmpty();
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        try {
            FileUtils.moveFile(file(srcPath, fileName), file(dstPath, fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ServerOperationException("mv error.", e);
        }
        return StringUtils.getEmpty();
    }

    /**
     * A file is copied into dstPath under its own name; for a directory only its contents are
     * copied.
     */
    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {
        try {
            if (file.isFile()) {
                FileUtils.copyFileToDirectory(file, new File(local(dstPath)));
            } else {
                FileUtils.copyDirectory(file, new File(local(dstPath)));
            }
        } catch (IOException e) {
            throw new ServerOperationException("upload2Server error.", e);
        }
        return StringUtils.getEmpty();
    }

    @Override
    public void mkdir(String dstPath) {
        try {
            FileUtils.forceMkdir(new File(local(dstPath)));
        } catch (IOException e) {
            throw new ServerOperationException("mkdir error.", e);
        }
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        return new File(local(dstPath)).isDirectory();
    }

    @Override
    public void clearTempDir(String dstPath) {
        logger.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
        File temp = new File(local(dstPath), "temp");
        try {
            if (temp.isDirectory()) {
                FileUtils.cleanDirectory(temp);
            }
        } catch (IOException e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void download(String srcPath, String dstPath) {
        File dst = new File(local(dstPath)).getAbsoluteFile();
        try {
            CommonUtils.download(srcPath, dst.getParent(), dst.getName(), true);
        } catch (Exception e) {
            throw new IllegalArgumentException(ResManager.loadKDString("地址配置错误", "WindowsOperation_0", "bos-mc-selfupgrade", new Object[0]), e);
        }
    }

    @Override
    public Server type() {
        return Server.WINDOWS;
    }

    @Override
    public void close() {
        // 本地操作，无连接
    }

    private static File file(String dir, String name) {
        return StringUtils.isEmpty(name) ? new File(local(dir)) : new File(local(dir), name);
    }

    private static String local(String path) {
        String truePath = CommonUtils.getTruePath(path);
        return truePath.startsWith("\\\\") ? truePath : CommonUtils.getCorrectPath(truePath, "/");
    }
}
