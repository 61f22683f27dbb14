/*
 * Runs one self-upgrade on its pool thread. It writes the status record, lets the listeners
 * register the upgrade, releases the launcher's latch, then runs the stages of ProcessCode in
 * order, keeping the status, segment and DM logs as it goes. A stage that throws or fails ends the
 * upgrade in FAILURE with the error in that stage's log; a shutdown ends it CANCELED.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.listener.UpgradeListener;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.mc.selfupgrade.parser.ProfileParser;
import kd.bos.mc.selfupgrade.parser.ProfileParserFactory;
import kd.bos.mc.selfupgrade.segment.LocalStaticResourceUpdate;
import kd.bos.mc.selfupgrade.segment.SelfSegment;
import kd.bos.mc.selfupgrade.util.CommonUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * One instance drives one upgrade. shutdown may be called from another thread while run executes
 * on the pool thread.
 */
public class SelfUpgradeRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SelfUpgradeRunner.class);

    /**
     * Delay between reads of a deploy task's log while the task is still running, 1 s.
     */
    private static final long TASK_POLL_MILLIS = 1000;

    private final long updateId;
    private final Map<String, Object> args;
    private final CountDownLatch latch;
    private final List<UpgradeListener> listeners = new ArrayList<>();
    /**
     * The single status record that is persisted after each change. Its segment list fixes the
     * order in which stages run.
     */
    private final UpgradeStatus status = new UpgradeStatus();
    private final SelfParamsHelper selfParams = SelfParamsHelper.getInstance();
    /**
     * Both fields are volatile because shutdown reads and writes them from another thread than
     * run.
     */
    private volatile boolean canceled;
    private volatile Thread thread;
    /**
     * Set by the UPGRADE_VALIDATE stage and read by the appstore, data-center and common-config
     * stages. Those stages depend on validation having run earlier in the loop, which breaks on
     * any failure.
     */
    private ProfileParser parser;

    /**
     * Nothing is persisted here. The status starts RUNNING at progress 0, with one segment per
     * ProcessCode in declaration order.
     */
    public SelfUpgradeRunner(long updateId, Map<String, Object> args, CountDownLatch latch) {
        this.updateId = updateId;
        this.args = args;
        this.latch = latch;
        status.setId(updateId);
        status.setStatus(UpgradeStatus.Status.RUNNING);
        status.setProgress(0);
        for (ProcessCode code : ProcessCode.values()) {
            status.getSegmentStatuses().add(new SegmentStatus(code));
        }
    }

    /**
     * Listeners go into a plain list that run reads, so they must be added before the runner
     * starts; one added later misses beforeUpgrade.
     */
    public void addListener(UpgradeListener listener) {
        listeners.add(listener);
    }

    public long getUpdateId() {
        return updateId;
    }

    /**
     * Stops the upgrade: the stage that runs is interrupted and no later stage starts.
     */
    public void shutdown() {
        // The flag is set before the interrupt so that runSegment's catch sees it and records
        // CANCELED, not FAILURE. The thread is copied to a local because run clears the field when
        // it ends. A shutdown before run starts only sets the flag, and the first stage's
        // checkCanceled then ends the upgrade.
        canceled = true;
        Thread running = thread;
        if (running != null) {
            running.interrupt();
        }
    }

    @Override
    public void run() {
        // Kept so that shutdown knows which thread to interrupt.
        thread = Thread.currentThread();
        try {
            UpgradeStatusLogger.create(status);
            listeners.forEach(listener -> listener.beforeUpgrade(this));
        } catch (Exception e) {
            logger.error("start self upgrade error.", e);
            status.setStatus(UpgradeStatus.Status.FAILURE);
        } finally {
            // Counted down in finally so the launcher waiting on the latch is released even when
            // creating the record or a listener fails.
            latch.countDown();
        }
        // A failed start skips every stage and goes straight to writing the final status.
        if (status.getStatus() == UpgradeStatus.Status.RUNNING) {
            for (SegmentStatus segment : status.getSegmentStatuses()) {
                // The first stage that fails or is canceled stops the loop, so no later stage
                // runs.
                if (!runSegment(segment)) {
                    break;
                }
                // Progress never goes down: at progress 40, a stage with percent 30 leaves it at
                // 40.
                status.setProgress(Math.max(status.getProgress(), segment.getProcessCode().getPercent()));
            }
        }
        // Still RUNNING here means every stage succeeded.
        if (status.getStatus() == UpgradeStatus.Status.RUNNING) {
            status.setStatus(UpgradeStatus.Status.SUCCESS);
            status.setProgress(100);
        }
        try {
            UpgradeStatusLogger.updateStatus(updateId, status);
        } finally {
            // afterUpgrade runs even if writing the final status throws. Clearing thread keeps a
            // late shutdown from interrupting whatever task the pool thread runs next.
            listeners.forEach(listener -> listener.afterUpgrade(this, status.getStatus()));
            thread = null;
        }
    }

    /**
     * Returns true on success and false on any exception, cancellation included. The status is
     * persisted with the segment RUNNING before work starts, and again in finally.
     */
    private boolean runSegment(SegmentStatus segment) {
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(updateId, segment.getProcessCode());
        segment.setStatus(SegmentStatus.Status.RUNNING);
        UpgradeStatusLogger.updateStatus(updateId, status);
        try {
            // Checked both before and after the stage, so a shutdown during a stage that ignores
            // interrupts still ends the upgrade CANCELED.
            checkCanceled();
            loggerHelper.info(segment.getProcessCode().getDescription());
            execute(segment, loggerHelper);
            checkCanceled();
            segment.setStatus(SegmentStatus.Status.SUCCESS);
            return true;
        } catch (Exception e) {
            // A shutdown's interrupt is cleared so that the logs below can still be written.
            Thread.interrupted();
            logger.error("self upgrade segment error.", e);
            segment.setStatus(SegmentStatus.Status.FAILURE);
            // The cancel flag, not the exception type, decides the outcome: a canceled run is
            // CANCELED and its DM log entries are marked terminated.
            if (canceled) {
                loggerHelper.error("upgrade canceled.");
                status.setStatus(UpgradeStatus.Status.CANCELED);
                DMLoggerHelper.updateStatusToTerminate(updateId);
            } else {
                // String.valueOf turns a null message into "null" instead of failing inside the
                // catch.
                loggerHelper.error(String.valueOf(e.getMessage()));
                status.setStatus(UpgradeStatus.Status.FAILURE);
            }
            return false;
        } finally {
            UpgradeStatusLogger.updateStatus(updateId, status);
        }
    }

    private void execute(SegmentStatus segment, UpgradeLoggerHelper loggerHelper) throws Exception {
        switch (segment.getProcessCode()) {
            case UPGRADE_VALIDATE:
                // A result whose success is false becomes an exception carrying its message, so
                // the stage ends in FAILURE and the parser is never created.
                JSONObject result = new SelfUpgradeValidateFactory(args).staticResourceConfigValidate();
                if (!result.getBooleanValue("success")) {
                    throw new SelfUpgradeException(result.getString("message"));
                }
                parser = ProfileParserFactory.create();
                break;
            case APPSTORE_UPDATE:
                updateAppstore(loggerHelper);
                break;
            case STATIC_RESOURCE:
                // The stage succeeds without doing anything when skipWebapp is true.
                if (!CommonUtils.skipWebapp()) {
                    SelfSegment staticResourceUpdate = new LocalStaticResourceUpdate();
                    staticResourceUpdate.setLoggerHelper(loggerHelper);
                    if (!staticResourceUpdate.execute()) {
                        throw new SelfUpgradeException("static resource update failure.");
                    }
                }
                break;
            case DATACENTER_UPDATE:
                updateDataCenters(segment, loggerHelper);
                break;
            case AFTER_DC_UPDATE:
                // A false result from repair is turned into an exception so the stage fails.
                if (!new ScriptRepairer().repair()) {
                    throw new SelfUpgradeException("repair missing tables failure.");
                }
                break;
            case COMMON_CONF_UPDATE:
                // Records each parsed DM's product version through SelfParamsHelper.
                for (DM dm : parser.getDMs()) {
                    selfParams.updateVersion(dm.getProductNumber(), dm.getProductVersion());
                }
                break;
            default:
                // SELF_RESTART: the console restarts itself on the new version; nothing runs here.
                break;
        }
    }

    /**
     * Copies every DM package from the patch warehouse into the appstore.
     */
    private void updateAppstore(UpgradeLoggerHelper loggerHelper) {
        // Both paths come from the module settings. The operation is closed by try-with-resources,
        // which ends any connection it holds.
        String warehousePath = selfParams.getPatchWarehousePath();
        String appstorePath = selfParams.getAppstorePath();
        try (ServerOperation operation = ServerOperations.getServerOperation()) {
            if (!operation.existsDirectory(appstorePath)) {
                operation.mkdir(appstorePath);
            }
            for (DM dm : parser.getDMs()) {
                // Only the last segment of the DM URL is used, e.g. ".../pkg.zip" copies pkg.zip
                // from the warehouse directory.
                String fileName = FilenameUtils.getName(dm.getDmUrl());
                loggerHelper.info(fileName + " -> " + appstorePath);
                operation.copy(fileName, warehousePath, appstorePath);
            }
            // Runs only after all copies have succeeded; a failed copy throws before reaching it.
            operation.clearTempDir(appstorePath);
        }
    }

    /**
     * Upgrades the DMs batch by batch, one task at a time, waiting for each task to end.
     */
    private void updateDataCenters(SegmentStatus segment, UpgradeLoggerHelper loggerHelper) throws InterruptedException {
        // Progress is sized to the number of DMs and advanced once per finished task.
        List<DM> dms = parser.getDMs();
        ProgressControl progress = new ProgressControl(dms.size());
        RunningMode runningMode = RunningMode.parse(args.get("runningMode"));
        // Batches run in the order DMSorter returns them, and the DMs in each batch one after
        // another.
        for (List<DM> batch : new DMSorter().sort(dms)) {
            for (DM dm : batch) {
                long taskId = BosServiceInvoker.invokeUpgrade(dm, runningMode).getTaskId();
                loggerHelper.info(dm.getName() + " task " + taskId);
                DMLoggerHelper.start(updateId, taskId, dm);
                JSONObject log = BosServiceInvoker.getDMTaskLog(String.valueOf(taskId), false);
                // A sleep interrupted by shutdown throws InterruptedException, which runSegment
                // treats as a cancellation. A null status also ends the loop.
                while (DMLoggerHelper.RUNNING.equals(log.getString("status"))) {
                    Thread.sleep(TASK_POLL_MILLIS);
                    log = BosServiceInvoker.getDMTaskLog(String.valueOf(taskId), false);
                }
                DMLoggerHelper.finish(updateId, taskId, log.getString("status"), log.getString("logs"));
                // Any final status other than "success", null included, fails the stage with the
                // task's logs in the message.
                if (!"success".equals(log.getString("status"))) {
                    throw new SelfUpgradeException(dm.getName() + " upgrade failure: " + log.getString("logs"));
                }
                segment.setProgress(progress.countDown().getProgress());
                // Persisted after each DM so that status readers see progress within the stage.
                UpgradeStatusLogger.updateStatus(updateId, status);
            }
        }
    }

    /**
     * Throws rather than returning, so runSegment's catch handles a cancel like any other stage
     * error.
     */
    private void checkCanceled() {
        if (canceled) {
            throw new SelfUpgradeException("upgrade canceled.");
        }
    }
}
