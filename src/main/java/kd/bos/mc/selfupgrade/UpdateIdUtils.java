/*
 * Gives each upgrade its id: a 19-digit number led by the current time.
 */
package kd.bos.mc.selfupgrade;

import kd.bos.mc.selfupgrade.util.CommonUtils;

public class UpdateIdUtils {

    public static long genUpdateId() {
        return CommonUtils.createRandomID();
    }
}
