/*
 * Host hook: after a successful upgrade the console's route key, the setting mc.routekey, becomes
 * the new version (of cosmic_mc, else cosmic_bos), so that requests are routed to the upgraded services.
 */
package kd.bos.mc.selfupgrade.listener;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeRunner;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public class RouteKeyUpdateListener implements UpgradeListener {

    @Override
    public void afterUpgrade(SelfUpgradeRunner runner, UpgradeStatus.Status status) {
        String version = SelfParamsHelper.getInstance().getVersion();
        if (status == UpgradeStatus.Status.SUCCESS && version != null) {
            System.setProperty("mc.routekey", version);
        }
    }
}
