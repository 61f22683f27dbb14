/*
 * Host hook: while an upgrade runs, the setting mc.selfupgrade.api.anonymous tells the console to
 * let the deploy service's calls in without sign-in; it is cleared once the upgrade has ended.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public class ApiAnonymousListener implements UpgradeListener {

    private static final String KEY = "mc.selfupgrade.api.anonymous";

    @Override
    public void beforeUpgrade(SelfUpgradeRunner runner) {
        System.setProperty(KEY, "true");
    }

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        System.clearProperty(KEY);
    }
}
