/*
 * Enumerates the upgrade stages, each with a string code used for lookup, a localized description
 * and a progress percentage. get and getDescription(String) map a code back to its stage by a
 * linear scan of all constants, and both return null when nothing matches.
 */
package kd.bos.mc.selfupgrade;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang.StringUtils;

/**
 * 升级过程码
 *
 */
public enum ProcessCode implements Serializable {

    /**
     * Percentages do not rise in declaration order: COMMON_CONF_UPDATE shares 10 with
     * STATIC_RESOURCE, although it is declared after the 100 of AFTER_DC_UPDATE.
     */
    UPGRADE_VALIDATE("upgradeValidate",
            ResManager.loadKDString("升级校验", "ProcessCode_0", "bos-mc-selfupgrade", new Object[0]), 0),
    APPSTORE_UPDATE("appstoreUpdate",
            ResManager.loadKDString("应用仓库更新", "ProcessCode_1", "bos-mc-selfupgrade", new Object[0]), 5),
    STATIC_RESOURCE("staticResourse",
            ResManager.loadKDString("静态资源更新", "ProcessCode_2", "bos-mc-selfupgrade", new Object[0]), 10),
    SELF_RESTART("selfRestart",
            ResManager.loadKDString("自升级重启", "ProcessCode_3", "bos-mc-selfupgrade", new Object[0]), 15),
    DATACENTER_UPDATE("datacentersUpdate",
            ResManager.loadKDString("数据中心升级", "ProcessCode_4", "bos-mc-selfupgrade", new Object[0]), 90),
    AFTER_DC_UPDATE("afterDCUpdate",
            ResManager.loadKDString("元数据重建", "ProcessCode_5", "bos-mc-selfupgrade", new Object[0]), 100),
    COMMON_CONF_UPDATE("commonConfUpdate",
            ResManager.loadKDString("公共配置项更新", "ProcessCode_6", "bos-mc-selfupgrade", new Object[0]), 10),;

    /**
     * Match key for get and getDescription(String); the comparison is case-sensitive.
     */
    private final String processCode;

    private final String description;

    private final int percent;

    ProcessCode(String processCode, String description, int percent) {
        this.processCode = processCode;
        this.description = description;
        this.percent = percent;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        return description;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Ignores the constant it is called on and searches all values; a null code matches nothing
     * and yields null.
     */
    public String getDescription(String processCode) {
        for (ProcessCode value : ProcessCode.values()) {
            if (value.processCode.equals(processCode)) {
                return value.getDescription();
            }
        }
        return null;
    }

    public static ProcessCode get(String processCode) {
        // Null and empty codes return null without scanning.
        if (StringUtils.isEmpty(processCode)) {
            return null;
        }
        for (ProcessCode value : ProcessCode.values()) {
            if (value.processCode.equals(processCode)) {
                return value;
            }
        }
        return null;
    }
}
