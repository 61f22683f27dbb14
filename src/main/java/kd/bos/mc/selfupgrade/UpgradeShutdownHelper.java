/*
 * Carries a cancel signal for a running self-upgrade through ZooKeeper nodes keyed by update id.
 * shutdown only writes the signal; a child listener started in the static initializer reacts to
 * each added or updated node. If the upgrade runs in this process, it is stopped and its
 * monitoring record is marked terminated. If it is only the most recent running record, that
 * record is repaired under a distributed lock. Otherwise the signal is simply removed.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dlock.DLock;
import kd.bos.mc.selfupgrade.framework.SelfUpgradeManager;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.util.UpgradeSemaphore;
import kd.bos.mc.selfupgrade.util.ZookeeperHolder;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;

/**
 * 异常关停补偿帮助类
 */
class UpgradeShutdownHelper {

    private final static Logger logger = LoggerFactory.getLogger(UpgradeShutdownHelper.class);

    /**
     * Taken from the thread that loads the class, and restored on the listener thread, because
     * callbacks run on a separate pool without a request context.
     */
    private static final RequestContext REQUEST_CONTEXT ;
    static {
        REQUEST_CONTEXT = RequestContext.get();

        // 升级记录取消信号监听
        final String cancelPath = UpgradeSemaphore.getCancelPath();
        final CuratorFramework client = ZookeeperHolder.getClient();
        try {
            // Node data is not cached; only the child path is used. In NORMAL start mode, children
            // that already exist are also reported as CHILD_ADDED, so old signals get handled when
            // the process starts.
            PathChildrenCache pathChildrenCache = new PathChildrenCache(client, cancelPath, false);
            // A single-thread executor handles events one at a time, in order.
            pathChildrenCache.getListenable().addListener(new CancelSignalListener(),
                    ThreadPools.newExecutorService("CancelSignalCallBack", 1));
            pathChildrenCache.start(PathChildrenCache.StartMode.NORMAL);
        } catch (Exception e) {
            logger.error("start distribute upgrade state listener error.", e);
        }
    }

    /**
     * False when there is no running record or no id. The ids are compared with equals, because
     * boxed Longs compared with == would check identity.
     */
    public static boolean isRecentRunningId(Long updateId) {
        Long recentRunningId = recentRunningId();
        if(recentRunningId == null || updateId == null) return false;
        return recentRunningId.equals(updateId);
    }

    /**
     * Returns null when the latest running log is empty; otherwise it returns that log's "id".
     */
    public static Long recentRunningId() {
        Long recentUpdateId = null;
        JSONObject recentRunningLog = UpgradeStatusLogger.getRecentRunningLog();
        if(!recentRunningLog.isEmpty()) {
            recentUpdateId = recentRunningLog.getLong("id");
        }
        return recentUpdateId;

    }


    /**
     * Only writes the signal. The stop itself happens in whichever process's listener owns the
     * upgrade, which may be this one.
     */
    public static void shutdown(long updateId) {
        UpgradeSemaphore.setCancelSignal(updateId);
    }

    /**
     * The order is stop the upgrade, mark the monitoring record terminated, then remove the
     * signal. ProcessImpl leaves the status record alone.
     */
    private static void processShutdown(Long updateId) {
        SelfUpgradeManager.shutdown(updateId);

        ProcessImpl impl = new ProcessImpl(updateId);
        impl.updateDMRecord();

        UpgradeSemaphore.removeCancelSignal(updateId);
    }

    /**
     * tryLock does not block: if another node holds the lock, nothing is done and the signal
     * stays. The recent-id check is repeated under the lock because the record may have changed
     * during the listener's delay. try-with-resources releases the lock.
     */
    private static void tryRepairRecord(Long updateId) {

        try (DLock dLock = DLock.create("mc_self_upgrade").fastMode()) {
            if (dLock.tryLock() && isRecentRunningId(updateId)) {
                repairRecentRecord(updateId);
                UpgradeSemaphore.removeCancelSignal(updateId);
            }
        }
    }

    /**
     * Sets the status record to failure, then marks the monitoring record terminated.
     */
    private static void repairRecentRecord(long updateId) {
        DBImpl impl = new DBImpl(updateId);
        impl.updateStatusRecord();
        impl.updateDMRecord();
    }

    private interface PostShutdown{
        // 更新状态记录
        void updateStatusRecord();
        // 更新监控记录
        void updateDMRecord();
    }

    /**
     * Shares the monitoring update, which is the same for both post-shutdown paths.
     */
    private abstract static class AbstractPostShutdown implements PostShutdown{
        final long updateId;

        AbstractPostShutdown(long updateId) {
            this.updateId = updateId;
        }

        @Override
        public void updateDMRecord() {
            DMLoggerHelper.updateStatusToTerminate(updateId);
        }
    }


    /**
     * Reads the stored log once, when it is created, so updateStatusRecord works from that
     * snapshot.
     */
    private static class DBImpl extends AbstractPostShutdown {

        final JSONObject originLog;

        DBImpl(long updateId) {
            super(updateId);
            originLog = UpgradeStatusLogger.getLog(updateId);
        }

        @Override
        public void updateStatusRecord() {
            /*
             1. 状态改为失败;
             2. 进度不变;
             3. 数据中心更新的 segment 状态改为 失败
             */

            Integer progress = originLog.getInteger("progress");
            // Progress is copied unchanged and stays null if the stored log has none.
            UpgradeStatus upgradeStatus = new UpgradeStatus();
            upgradeStatus.setStatus(UpgradeStatus.Status.FAILURE);
            upgradeStatus.setProgress(progress);
            upgradeStatus.setId(updateId);

            List<SegmentStatus> segmentStatus = getSegmentStatus();

            for (SegmentStatus status : segmentStatus) {
                // 数据中心更新的segment，改为失败
                if(status.getProcessCode() == ProcessCode.DATACENTER_UPDATE) {
                    status.setStatus(SegmentStatus.Status.FAILURE);
                }
            }
            upgradeStatus.setSegmentStatuses(segmentStatus);

            UpgradeStatusLogger.updateStatus(updateId, upgradeStatus);
        }

        /**
         * "segments" is stored as a JSON array string; missing or empty gives an empty list. Each
         * element must be a JSON object, or the cast fails.
         */
        private List<SegmentStatus> getSegmentStatus() {
            String segments = originLog.getString("segments");

            if(StringUtils.isEmpty(segments)) {
                return new ArrayList<>(0);
            }

            JSONArray array = (JSONArray) JSON.parse(segments);

            List<SegmentStatus> result = new ArrayList<>(4);
            for (Object o : array) {
                JSONObject object = (JSONObject) o;

                SegmentStatus segmentStatus = JSON.toJavaObject(object, SegmentStatus.class);
                result.add(segmentStatus);
            }
            return result;
        }
    }

    /**
     * Used when the upgrade runs in this process, where only the monitoring record is updated.
     */
    private static class ProcessImpl extends AbstractPostShutdown {
        ProcessImpl(long updateId) {
            super(updateId);
        }

        @Override
        public void updateStatusRecord() {
            // Do Nothing.
        }
    }

    /**
     * CHILD_REMOVED and other events are ignored, so removing a signal does not trigger handling
     * again.
     */
    private static class CancelSignalListener implements PathChildrenCacheListener {
        @Override
        public void childEvent(CuratorFramework curatorFramework, PathChildrenCacheEvent pathChildrenCacheEvent) throws Exception {
            RequestContextCreator.restoreForThreadPool(REQUEST_CONTEXT);
            PathChildrenCacheEvent.Type type = pathChildrenCacheEvent.getType();
            if (type == PathChildrenCacheEvent.Type.CHILD_ADDED
                    || type == PathChildrenCacheEvent.Type.CHILD_UPDATED) {
                String path = pathChildrenCacheEvent.getData().getPath();
                // The id is the last path segment: a node ".../123" gives "123". A non-numeric
                // name makes parseLong throw out of the callback.
                String updateId = path.substring(path.lastIndexOf('/') + 1);
                if (StringUtils.isNotEmpty(updateId)) {
                    long currentId = Long.parseLong(updateId);

                    //  1. 进程内是否有此次升级，有的话直接shutdown掉
                    if (SelfUpgradeManager.exists(currentId)) {
                        // The upgrade runs in this JVM: it is stopped directly, without the lock
                        // or the delay.
                        processShutdown(currentId);
                    }

                    //  2. 最近运行中的升级记录即为此次升级，则修复该记录
                    else if (UpgradeShutdownHelper.isRecentRunningId(currentId)) {
                        // 免疫极短的延时
                        Thread.sleep(2000);
                        // 对最近的升级记录进行修复
                        tryRepairRecord(currentId);
                    }
                    // 其它情况，直接移除信号即可
                    else {
                        // The signal matches neither a local upgrade nor the latest running
                        // record, so it is just removed.
                        UpgradeSemaphore.removeCancelSignal(currentId);
                    }
                }
            }
        }
    }

}
