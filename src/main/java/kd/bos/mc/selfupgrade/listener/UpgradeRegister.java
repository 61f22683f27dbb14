/*
 * Registers the upgrade with SelfUpgradeManager while it runs.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.framework.SelfUpgradeManager;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

/**
 * Ties one runner to SelfUpgradeManager for the span between the two listener calls.
 */
public class UpgradeRegister implements UpgradeListener {

    private final SelfUpgradeRunner runner;

    public UpgradeRegister(SelfUpgradeRunner runner) {
        this.runner = runner;
    }

    @Override
    public void beforeUpgrade(SelfUpgradeRunner runner) {
        // Registers the runner given to the constructor; the runner argument of this call is not
        // used.
        SelfUpgradeManager.register(this.runner);
    }

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        // Unregisters by the captured runner's update id, so the same upgrade is both registered
        // and unregistered.
        SelfUpgradeManager.unregister(this.runner.getUpdateId());
    }
}
