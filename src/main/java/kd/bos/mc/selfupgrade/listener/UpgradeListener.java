/*
 * Called by the runner once the upgrade is registered and before its stages run, and once it has
 * ended with its final status.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public interface UpgradeListener {

    default void beforeUpgrade(SelfUpgradeRunner runner) {
    }

    default void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
    }
}
