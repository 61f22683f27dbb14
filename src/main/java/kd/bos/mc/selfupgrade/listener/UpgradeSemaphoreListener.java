/*
 * Watches the cancel path in ZooKeeper while the upgrade runs; a cancel signal named by its update
 * id stops it through SelfUpgradeManager. The signal is removed once the upgrade has ended.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.framework.SelfUpgradeManager;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.util.UpgradeSemaphore;
import kd.bos.mc.selfupgrade.util.ZookeeperHolder;

import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;

public class UpgradeSemaphoreListener implements UpgradeListener {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeSemaphoreListener.class);

    private final long updateId;
    private PathChildrenCache cache;

    public UpgradeSemaphoreListener(long updateId) {
        this.updateId = updateId;
    }

    @Override
    public void beforeUpgrade(SelfUpgradeRunner runner) {
        cache = new PathChildrenCache(ZookeeperHolder.getClient(), UpgradeSemaphore.getCancelPath(), false);
        cache.getListenable().addListener((client, event) -> {
            if ((event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED
                    || event.getType() == PathChildrenCacheEvent.Type.CHILD_UPDATED)
                    && String.valueOf(updateId).equals(ZKPaths.getNodeFromPath(event.getData().getPath()))
                    && SelfUpgradeManager.exists(updateId)) {
                SelfUpgradeManager.shutdown(updateId);
            }
        });
        try {
            cache.start(PathChildrenCache.StartMode.NORMAL);
        } catch (Exception e) {
            logger.error("start cancel signal listener error.", e);
        }
    }

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        try {
            cache.close();
        } catch (Exception e) {
            logger.error("close cancel signal listener error.", e);
        }
        UpgradeSemaphore.removeCancelSignal(updateId);
    }
}
