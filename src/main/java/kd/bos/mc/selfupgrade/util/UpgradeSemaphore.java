/*
 * The cancel signals of upgrades: one ZooKeeper node per update id under the cancel path.
 */
package kd.bos.mc.selfupgrade.util;

import kd.bos.mc.selfupgrade.SelfUpgradeException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;

public class UpgradeSemaphore {

    private static final String CANCEL_PATH = "/mc/selfupgrade/cancel";

    public static String getCancelPath() {
        return CANCEL_PATH;
    }

    /**
     * A signal that is already there is written again, so its watchers see it updated.
     */
    public static void setCancelSignal(long updateId) {
        String path = ZKPaths.makePath(CANCEL_PATH, String.valueOf(updateId));
        CuratorFramework client = ZookeeperHolder.getClient();
        try {
            if (client.checkExists().forPath(path) == null) {
                client.create().creatingParentsIfNeeded().forPath(path);
            } else {
                client.setData().forPath(path, new byte[0]);
            }
        } catch (Exception e) {
            throw new SelfUpgradeException("set cancel signal error.", e);
        }
    }

    public static void removeCancelSignal(long updateId) {
        String path = ZKPaths.makePath(CANCEL_PATH, String.valueOf(updateId));
        CuratorFramework client = ZookeeperHolder.getClient();
        try {
            if (client.checkExists().forPath(path) != null) {
                client.delete().quietly().forPath(path);
            }
        } catch (Exception e) {
            throw new SelfUpgradeException("remove cancel signal error.", e);
        }
    }
}
