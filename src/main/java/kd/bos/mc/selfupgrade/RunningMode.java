/*
 * Upgrade running mode; LOCAL makes BosServiceInvoker add isLocal to the upgrade request.
 */
package kd.bos.mc.selfupgrade;

public enum RunningMode {
    LOCAL,

    COMPATIBLE;

    public static RunningMode parse(Object runningMode) {
        // Any input other than a String equal to "compatible" ignoring case, including null, gives
        // LOCAL.
        RunningMode result = RunningMode.LOCAL;
        if (runningMode instanceof String) {
            result = COMPATIBLE.toString()
                    .equalsIgnoreCase((String) runningMode) ?
                    RunningMode.COMPATIBLE :
                    RunningMode.LOCAL;
        }
        return result;
    }
}
