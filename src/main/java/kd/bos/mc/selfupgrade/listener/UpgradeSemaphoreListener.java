/*
 * Makes sure this process watches the cancel signals before the upgrade runs: loading
 * UpgradeShutdownHelper starts its listener, which stops an upgrade of this process through
 * SelfUpgradeManager. The upgrade's signal is removed once it has ended.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;
import kd.bos.mc.selfupgrade.util.UpgradeSemaphore;
import org.slf4j.Logger;

public class UpgradeSemaphoreListener implements UpgradeListener {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeSemaphoreListener.class);

    private final long updateId;

    public UpgradeSemaphoreListener(long updateId) {
        this.updateId = updateId;
    }

    @Override
    public void beforeUpgrade(SelfUpgradeRunner runner) {
        try {
            Class.forName("kd.bos.mc.selfupgrade.UpgradeShutdownHelper");
        } catch (ClassNotFoundException e) {
            logger.error("start cancel signal listener error.", e);
        }
    }

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        UpgradeSemaphore.removeCancelSignal(updateId);
    }
}
