/*
 * Static entry points for self-upgrade that delegate to the launcher, the status and log helpers,
 * the BOS log query, the profile parser and the validation factory. Starting an upgrade returns
 * the new update id, which callers then pass to the status, log, record and cancel methods.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.parser.ProfileParserFactory;

/**
 * 升级入口
 *
 */
public class SelfUpgradeController {

    /**
     * 升级服务入口
     *
     * @param json 请求json
     * @return 任务ID
     */
    public static long startUpgrade(JSONObject json) {
        // The request JSON is converted to a plain map and handled by the map overload.
        Map<String, Object> args = json.toJavaObject(Map.class);
        return startUpgrade(args);
    }

    public static long startUpgrade(Map<String, Object> args) {
        // A new launcher is made for each call; run blocks until the upgrade thread releases it,
        // then returns the update id.
        SelfUpgradeLauncher launcher = new SelfUpgradeLauncher();
        return launcher.run(args);
    }

    /**
     * 获取升级任务状态日志
     */
    public static JSONObject getStatusLog(long updateId) {
        return UpgradeStatusLogger.getLog(updateId);
    }

    public static JSONObject getRunningLog() {
        return UpgradeStatusLogger.getRecentRunningLog();
    }

    /**
     * 取消升级
     */
    public static void cancelUpgrade(long updateId) {
        UpgradeShutdownHelper.shutdown(updateId);
    }

    /**
     * 升级工作台
     */
    public static JSONArray listUpgradeRecord(int start, int limit) {
        return UpgradeStatusLogger.listUpdateRecord(start, limit);
    }

    /**
     * Total record count, used together with listUpgradeRecord for paging.
     */
    public static int getUpgradeRecordCount() { return UpgradeStatusLogger.getUpdateRecordCount(); }

    /**
     * 自升级-获取指定阶段日志
     *
     */
    public static JSONArray getSegmentLog(long updateId, String processCode) {
        return UpgradeLoggerHelper.getFormatLog(updateId, processCode);
    }

    /**
     * 自升级-获取DM列表
     */
    public static JSONArray listDMLog(long updateId) {
        return DMLoggerHelper.getFormatLog(updateId);
    }

    /**
     * 自升级-获取DM详细日志
     */
    public static JSONObject getDMContentLog(long updateId, long taskId) {
        return DMLoggerHelper.getFormatContentLog(updateId, taskId);
    }

    /**
     * 自升级-获取DM执行日志
     */
    public static JSONObject getDMLog(long taskId) {
        // The numeric task id is passed as text, and the leading task-id markers are stripped from
        // the logs.
        return BosServiceInvoker.getDMTaskLog(String.valueOf(taskId));
    }

    /**
     * 自升级-获取补丁说明
     */
    public static JSONObject getPatchDescription() {
        return ProfileParserFactory.create().getWrappedDescription();
    }

    /**
     * 自升级-升级开始前静态资源校验
     *
     */
    public static JSONObject upgradeValidate(JSONObject args) {
        SelfUpgradeValidateFactory factory = new SelfUpgradeValidateFactory(args);
        // Only the static resource configuration check runs here.
        return factory.staticResourceConfigValidate();
    }

}
