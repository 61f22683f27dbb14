/*
 * The file operations that the upgrade needs on the server holding the appstore and the static
 * resources, one implementation per server type. close releases whatever connection it holds.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import java.io.File;

/**
 * 文件操作
 */
public interface ServerOperation extends AutoCloseable {

    enum Server {
        WINDOWS,

        LINUX,

        OPENRESTY
    }

    String unzip(String fileName, String srcPath, String dstPath) throws ServerOperationException;

    String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException;

    String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException;

    String upload2Server(File file, String dstPath) throws ServerOperationException;

    void mkdir(String dstPath);

    boolean existsDirectory(String dstPath);

    void clearTempDir(String dstPath);

    void download(String srcPath, String dstPath);

    Server type();

    @Override
    void close();
}
