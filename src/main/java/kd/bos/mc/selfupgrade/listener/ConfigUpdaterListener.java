/*
 * Host hook: after a successful upgrade the console's settings mc.version.<product> take the
 * product versions that the upgrade wrote.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public class ConfigUpdaterListener implements UpgradeListener {

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        if (status == UpgradeStatus.Status.SUCCESS) {
            SelfParamsHelper.getInstance().getVersions().forEach((product, version) ->
                    System.setProperty("mc.version." + product, version));
        }
    }
}
