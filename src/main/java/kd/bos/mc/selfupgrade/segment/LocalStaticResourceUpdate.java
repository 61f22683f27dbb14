/*
 * Unpacks each static-resource archive in the webapp list onto its output location, with a
 * strategy chosen from the server type that ServerOperations reports. execute builds that strategy
 * through getImpl and returns its update result. Each strategy runs its whole loop inside
 * aroundWithTryCatch, so the first throwable from any webapp stops the remaining ones, is logged,
 * and becomes a false result instead of propagating. The webapp list is read once in the
 * constructor and shared by all three inner strategies.
 */
package kd.bos.mc.selfupgrade.segment;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.model.vo.Webapp;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.ZipUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 本地更新静态资源
 */
public class LocalStaticResourceUpdate extends StaticResourceUpdate {

    private static final Logger logger = LoggerFactory.getLogger(LocalStaticResourceUpdate.class);

    /**
     * Read once from the inherited parser; the strategies process it in order and stop at the
     * first failing entry.
     */
    private final List<Webapp> webapps;

    public LocalStaticResourceUpdate() {
        this.webapps = parser.getStaticResources();
    }

    @Override
    public boolean execute() {
        // A new strategy object is built on every call, so the server type is looked up again each
        // time.
        return getImpl().update();
    }

    private SelfSegment.InnerExecution getImpl() {
        ServerOperation.Server type = ServerOperations.serverType();
        InnerExecution result;
        switch (type) {
            case WINDOWS:
                result = new LocalWindowsImpl();
                break;
            case OPENRESTY:
                result = new LocalOpenrestyImpl();
                break;
            case LINUX:
                result = new LocalLinuxImpl();
                break;
            default:
                // Thrown outside aroundWithTryCatch, so an unhandled server type reaches the
                // caller of execute as an exception, not as false, and before any archive is
                // touched.
                throw new IllegalArgumentException("unknown server type " + type);
        }
        return result;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell reads it as one literal word; e.g. a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns true only when accept completes; any Throwable, Errors included, is logged to both
     * the logger and the user-facing log helper with its message appended, and yields false.
     */
    private boolean aroundWithTryCatch(ThrowableConsumer consumer) {
        boolean result = true;
        try {
            consumer.accept();
        } catch (Throwable throwable) {
            logger.error("static resource update failure.", throwable);
            loggerHelper.error(ResManager.loadKDString("静态资源更新失败，", "LocalStaticResourceUpdate_0",
                    "bos-mc-selfupgrade") + throwable.getMessage());
            result = false;
        }
        return result;
    }

    private class LocalWindowsImpl implements SelfSegment.InnerExecution {

        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                for (Webapp webapp : webapps) {
                    String localPath = webapp.getUrl();
                    loggerHelper.info(ResManager.loadKDString("文件本地路径：",
                            "LocalStaticResourceUpdate_1", "bos-mc-selfupgrade") + localPath);
                    loggerHelper.info(ResManager.loadKDString("文件输出路径：",
                            "LocalStaticResourceUpdate_2", "bos-mc-selfupgrade") + webapp.getOutputPath());
                    // Extracts the archive directly on this machine into the output path; nothing
                    // is uploaded in this strategy.
                    ZipUtils.unzip(new File(localPath), webapp.getOutputPath(), false);
                    loggerHelper.info(ResManager.loadKDString("文件",
                            "LocalStaticResourceUpdate_3", "bos-mc-selfupgrade")
                            + localPath + ResManager.loadKDString("更新成功。", "LocalStaticResourceUpdate_4",
                            "bos-mc-selfupgrade"));
                }
            });
        }
    }

    private class LocalOpenrestyImpl implements SelfSegment.InnerExecution {

        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                // try-with-resources keeps one server operation open for all webapps and closes it
                // after the loop, also when an entry throws.
                try (ServerOperation serverOperation = ServerOperations.getServerOperation()) {
                    for (Webapp webapp : webapps) {
                        String localPath = webapp.getUrl();
                        loggerHelper.info(ResManager.loadKDString("文件本地路径：",
                                "LocalStaticResourceUpdate_1", "bos-mc-selfupgrade") + localPath);
                        loggerHelper.info(ResManager.loadKDString("文件输出路径：",
                                "LocalStaticResourceUpdate_2", "bos-mc-selfupgrade") + webapp.getOutputPath());
                        loggerHelper.info(ResManager.loadKDString("正在上传文件至：",
                                "LocalStaticResourceUpdate_5", "bos-mc-selfupgrade") + webapp.getOutputPath());
                        serverOperation.upload2Server(new File(localPath), webapp.getOutputPath());
                        loggerHelper.info(ResManager.loadKDString("正在解压静态资源文件 ...",
                                "LocalStaticResourceUpdate_6", "bos-mc-selfupgrade"));
                        // Location of the uploaded archive on the server, built as output path
                        // plus the webapp name joined with a forward slash whatever the local
                        // platform.
                        String remoteWebappPath = webapp.getOutputPath() + "/" + webapp.getName();
                        serverOperation.unzip(StringUtils.getEmpty(), remoteWebappPath, webapp.getOutputPath());
                        loggerHelper.info(ResManager.loadKDString("文件",
                                "LocalStaticResourceUpdate_3", "bos-mc-selfupgrade") + remoteWebappPath +
                                ResManager.loadKDString("更新成功。", "LocalStaticResourceUpdate_4",
                                        "bos-mc-selfupgrade"));
                    }
                }
            });
        }
    }

    private class LocalLinuxImpl implements SelfSegment.InnerExecution {

        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                for (Webapp webapp : webapps) {
                    loggerHelper.info(String.format(ResManager.loadKDString("本地文件路径：%s",
                            "LocalStaticResourceUpdate_7", "bos-mc-selfupgrade"), webapp.getUrl()));
                    // A fresh SSH client is opened for each webapp and closed in both branches of
                    // the result check below.
                    SSH client = new SSH(selfParams.getStaticResourceMachineId());
                    loggerHelper.info(String.format(ResManager.loadKDString("准备上传静态资源文件，目录路径为：%s",
                            "LocalStaticResourceUpdate_8", "bos-mc-selfupgrade"), webapp.getOutputPath()));
                    LinuxHelper.uploadLocalPath2RemoteDirectory(client, webapp.getUrl(), webapp.getOutputPath());
                    loggerHelper.info(String.format(ResManager.loadKDString("已上传压缩文件，上传目标路径：%s",
                            "LocalStaticResourceUpdate_9", "bos-mc-selfupgrade"), webapp.getOutputPath()));
                    String targetDir = CommonUtils.getTruePath(webapp.getOutputPath());
                    String sourceDir = String.format("%s/%s", webapp.getOutputPath(), webapp.getName());
                    loggerHelper.info(String.format(ResManager.loadKDString("正在解压文件：%s",
                            "LocalStaticResourceUpdate_10", "bos-mc-selfupgrade"), sourceDir));
                    // -o overwrites existing files without prompting; both paths go through
                    // shellQuote so spaces or quotes in them cannot split the command.
                    String cmd = String.format("unzip -o %s -d %s", shellQuote(sourceDir), shellQuote(targetDir));
                    LinuxHelper.ShellResult shellResp = LinuxHelper.execShell(client, cmd);
                    // On a failed command the exception carries stderr and stdout;
                    // aroundWithTryCatch turns it into false, so later webapps are not processed.
                    if (!LinuxHelper.isResultOk(shellResp)) {
                        loggerHelper.error(String.format(ResManager.loadKDString("执行shell失败：%s.",
                                "LocalStaticResourceUpdate_11", "bos-mc-selfupgrade"),
                                shellResp.getStd_err()));
                        client.close();
                        throw new SelfUpgradeException("shell "
                                + cmd + ResManager.loadKDString(" 执行失败,", "LocalStaticResourceUpdate_12",
                                "bos-mc-selfupgrade")
                                + shellResp.getStd_err() + System.getProperty("line.separator")
                                + shellResp.getStd_out());
                    } else {
                        loggerHelper.info(String.format(ResManager.loadKDString("文件%s更新成功",
                                "LocalStaticResourceUpdate_13", "bos-mc-selfupgrade"), sourceDir));
                        client.close();
                    }
                }
            });
        }
    }

    /**
     * Lets the lambda bodies throw checked exceptions from unzip, upload and shell calls without
     * wrapping them.
     */
    @FunctionalInterface
    interface ThrowableConsumer {

        void accept() throws Throwable;
    }
}
