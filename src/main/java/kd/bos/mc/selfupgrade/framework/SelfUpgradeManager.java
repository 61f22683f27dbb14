/*
 * The upgrades running in this process, by update id, so that a cancel signal can stop them.
 */
package kd.bos.mc.selfupgrade.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;

public class SelfUpgradeManager {

    private static final Map<Long, SelfUpgradeRunner> RUNNERS = new ConcurrentHashMap<>();

    public static void register(SelfUpgradeRunner runner) {
        RUNNERS.put(runner.getUpdateId(), runner);
    }

    public static void unregister(long updateId) {
        RUNNERS.remove(updateId);
    }

    public static boolean exists(long updateId) {
        return RUNNERS.containsKey(updateId);
    }

    public static void shutdown(Long updateId) {
        SelfUpgradeRunner runner = RUNNERS.get(updateId);
        if (runner != null) {
            runner.shutdown();
        }
    }
}
