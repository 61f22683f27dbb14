/*
 * Wraps the MQDeployService deployMC call for two kinds of request: an upgrade request of type "u"
 * built from a DM and the running mode, and a log query of type "s" for one task id. invokeUpgrade
 * turns a null or unsuccessful reply into a KDException with code 609, and wraps the reply's data
 * in a DMResponse. getDMTaskLog never throws: it logs failures and reports them inside the logs
 * field of the object it returns.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * bos接口调用封装
 *
 */
public class BosServiceInvoker {

    private static final Logger logger = LoggerFactory.getLogger(BosServiceInvoker.class);

    public static DMResponse invokeUpgrade(DM dm, RunningMode runningMode) {
        Map<String, Object> params = genUpgradeParams(dm, runningMode);

        // The whole params map is the single argument, and its type entry selects the operation.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService",
                "deployMC", new Object[]{params});
        logger.info("upgrade DM content:{}", JSON.toJSONString(result));
        if (result == null) {
            ErrorCode error = new ErrorCode(String.valueOf(609),
                    ResManager.loadKDString("mservice执行升级出错:请求接口返回数据为空！", "BosServiceInvoker_0", "bos-mc-selfupgrade", new Object[0]));
            throw new KDException(error, new Object[0]);
        }
        // The reply must carry a success flag; when it is false, the call aborts with the full
        // reply serialized into the message.
        boolean isSuccess = (boolean) result.get("success");
        if (!isSuccess) {
            ErrorCode error = new ErrorCode(String.valueOf(609),
                    ResManager.loadKDString("mservice执行升级出错:", "BosServiceInvoker_1", "bos-mc-selfupgrade", new Object[0]) + JSON.toJSONString(result));
            throw new KDException(error, new Object[0]);
        }
        // The data entry is serialized and parsed again, so DMResponse receives a fastjson
        // JSONObject whatever map type the service returned.
        return new DMResponse(JSON.parseObject(JSON.toJSONString(result.get("data"))));
    }

    /**
     * 获取DM任务执行日志
     */
    public static JSONObject getDMTaskLog(String taskId) {
        // Delegates with removal of the task-id markers switched on.
        return getDMTaskLog(taskId, true);
    }

    public static JSONObject getDMTaskLog(String taskId, boolean isRemoveTaskId) {
        JSONObject res = new JSONObject();
        Map<String, Object> params = new HashMap<>();
        // Type "s" selects the log query; the nested parameters name the task and fix logid at
        // "0".
        params.put("type", "s");
        params.put("params", new HashMap<String, Object>() {
            private static final long serialVersionUID = -2315238674604365959L;

            {
                put("taskid", taskId);
                put("logid", "0");
            }
        });

        try {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
                    "MQDeployService", "deployMC", new Object[]{params});
            logger.info(String.format("升级ID[%s]返回数据：%s", taskId, result));
            // A null reply is turned into an exception so that it takes the same reporting path as
            // every other failure below.
            if (Objects.isNull(result)) {
                throw new Exception(ResManager.loadKDString("返回数据为空", "BosServiceInvoker_2", "bos-mc-selfupgrade", new Object[0]));
            }
            JSONObject resp = new JSONObject(result);
            Boolean success = resp.getBoolean("success");
            if (Objects.isNull(success) || !success) {
                throw new Exception(String.format(
                        ResManager.loadKDString("请求返回异常：%s", "BosServiceInvoker_3", "bos-mc-selfupgrade", new Object[0]), resp));
            }
            res = resp.getJSONObject("data");
            // 移除首部 taskId
            if (isRemoveTaskId) {
                String logs = res.getString("logs");
                // Every occurrence of "- taskId " is deleted from the text; for task 42, "- 42
                // start" becomes "start".
                res.put("logs", logs.replace("- " + taskId + " ", ""));
            }
            // The task id is added back on success so callers can match the result to its request.
            res.put("taskid", taskId);
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(details);
            String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            // On failure, logs holds the exception message (or the stack trace when the message is
            // empty) followed by the request parameters as JSON. res keeps whatever it held when
            // the error occurred, and is empty if the service call itself failed.
            res.put("logs", String.format(ResManager.loadKDString("日志获取异常：%1$s\n当前参数：%2$s", "BosServiceInvoker_4", "bos-mc-selfupgrade", new Object[0]), msg, JSONObject.toJSONString(params)));
        }
        return res;
    }

    // 生成升级参数
    private static Map<String, Object> genUpgradeParams(DM dm, RunningMode runningMode) {
        Map<String, Object> params = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        args.put("dmurl", dm.getDmUrl());
        args.put("ver", dm.getProductVersion());
        args.put("productName", dm.getProductName());
        args.put("isv", dm.getIsv());
        args.put("md5", dm.getSecret());
        // Every value is a string; category is always "0" and unzip is always "false".
        args.put("unzip", "false");
        args.put("productNumber", dm.getProductNumber());
        args.put("category", Integer.toString(0));
        // Only LOCAL mode adds isLocal; COMPATIBLE leaves the key out entirely.
        if (runningMode == RunningMode.LOCAL) {
            args.put("isLocal", "true");
        }
        params.put("type", "u");
        params.put("params", args);
        return params;
    }
}
