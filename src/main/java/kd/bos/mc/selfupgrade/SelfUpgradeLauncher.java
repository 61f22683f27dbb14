/*
 * Starts a self-upgrade on a pooled thread and hands back its update id. run creates the runner
 * with a one-count latch and registers five listeners in a fixed order. It then submits the runner
 * and waits until the latch is counted down. Interruption and other errors become
 * SelfUpgradeException.
 */
package kd.bos.mc.selfupgrade;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.mc.selfupgrade.listener.ApiAnonymousListener;
import kd.bos.mc.selfupgrade.listener.ConfigUpdaterListener;
import kd.bos.mc.selfupgrade.listener.RouteKeyUpdateListener;
import kd.bos.mc.selfupgrade.listener.UpgradeRegister;
import kd.bos.mc.selfupgrade.listener.UpgradeSemaphoreListener;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

/**
 *
 * @desc runner调度器
 */
public class SelfUpgradeLauncher {

    private static final Logger logger = LoggerFactory.getLogger(SelfUpgradeLauncher.class);

    public long run(Map<String, Object> args) throws SelfUpgradeException {
        long updateId = UpdateIdUtils.genUpdateId();
        // The runner holds this latch, and run returns only after it is counted down; await has no
        // timeout.
        CountDownLatch latch = new CountDownLatch(1);
        try {
            SelfUpgradeRunner runner = new SelfUpgradeRunner(updateId, args, latch);
            // 注册监听器
            runner.addListener(new ApiAnonymousListener());
            runner.addListener(new RouteKeyUpdateListener());
            runner.addListener(new ConfigUpdaterListener());
            runner.addListener(new UpgradeSemaphoreListener(updateId));
            // UpgradeRegister is the only listener given the runner itself.
            runner.addListener(new UpgradeRegister(runner));

            // The task is submitted under the name selfUpgrade-<updateId>, so pool threads can be
            // told apart per upgrade.
            ThreadPools.executeOnceIncludeRequestContext("selfUpgrade-" + updateId, runner);
            latch.await();
            return updateId;
        } catch (InterruptedException e) {
            logger.error("thread is interrupted.", e);
            throw new SelfUpgradeException("thread is interrupted", e);
        } catch (Exception e) {
            // A SelfUpgradeException is rethrown unchanged so that it is not wrapped twice.
            if (e instanceof SelfUpgradeException) {
                throw e;
            }
            logger.error("execute self upgrade error.", e);
            throw new SelfUpgradeException("execute self upgrade error.", e);
        }
    }
}
