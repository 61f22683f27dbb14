/*
 * One stage of an upgrade that the runner executes; its log lines go to the stage's log helper.
 */
package kd.bos.mc.selfupgrade.segment;

import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;

public abstract class SelfSegment {

    protected UpgradeLoggerHelper loggerHelper;

    public void setLoggerHelper(UpgradeLoggerHelper loggerHelper) {
        this.loggerHelper = loggerHelper;
    }

    /**
     * @return true when the stage succeeded
     */
    public abstract boolean execute();

    public interface InnerExecution {
        boolean update();
    }
}
