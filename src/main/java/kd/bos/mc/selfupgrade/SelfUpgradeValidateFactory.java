/*
 * Checks, before an upgrade, that the static resource directory is set and, on a Linux target,
 * writable. The constructor fixes the step list first, and staticResourceConfigValidate reads it
 * later. The check looks at the path, then the machine id, then creates and deletes a probe
 * directory over SSH. The answer is a JSON object with success and message keys.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class SelfUpgradeValidateFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SelfUpgradeValidateFactory.class);

    SelfParamsHelper params = SelfParamsHelper.getInstance();
    /**
     * Worked out once per instance, when it is created, so a later change to the server
     * configuration does not reach an existing validator.
     */
    ServerOperation.Server serverType = ServerOperations.serverType();
    List<String> steps;

    public SelfUpgradeValidateFactory(Map<String, Object> args) {
        initSteps(args);
    }

    /**
     * 静态资源配置合理性校验
     *
     * @return 校验结果，包含 success 与 message
     */
    public JSONObject staticResourceConfigValidate() {
        JSONObject result = getResult();
        // The result starts as success with an empty message, so every branch that skips a check
        // still reports success.
        setResult(result, true, "");

        // 所选步骤中无静态资源或跳过webapp时不校验
        if (!steps.contains("mc.upgrade.staticresource") || CommonUtils.skipWebapp()) {
            return result;
        }

        String staticResourcePath = params.getStaticResourcePath();

        // 静态资源路径空校验
        if (StringUtils.isEmpty(staticResourcePath)) {
            setResult(result, false, ResManager.loadKDString("MC静态资源路径不允许为空", "SelfUpgradeValidateFactory_0", "bos-mc-selfupgrade", new Object[0]));
            return result;
        }

        // Only Linux targets get the permission probe; other server types pass as soon as the path
        // is non-empty.
        if (ServerOperation.Server.LINUX == serverType) {
            long staticResourceMachineId;
            try {
                // 静态资源目录机器id
                staticResourceMachineId = params.getStaticResourceMachineId();
            } catch (Exception ex) {
                setResult(result, false, ResManager.loadKDString("MC静态资源机器不允许为空", "SelfUpgradeValidateFactory_1", "bos-mc-selfupgrade", new Object[0]));
                return result;
            }
            // 静态资源目录权限校验
            SSH client = new SSH(staticResourceMachineId);
            // The probe name is appended straight to the path, so "/data/static/" gives
            // "/data/static/validate_test". Single-quoting keeps spaces or quotes in the path as
            // one mkdir argument.
            String cmd = "mkdir -p " + shellQuote(staticResourcePath + "validate_test");
            LinuxHelper.ShellResult shell = LinuxHelper.execShell(client, cmd);
            // On a non-zero exit the raw stderr becomes the message, unless it mentions
            // "Permission denied", which is swapped for a localized text naming the path. The SSH
            // client is closed before returning.
            if (shell.getExist_status() != 0) {
                String errorMsg = shell.getStd_err();

                if (errorMsg.contains("Permission denied")) {
                    errorMsg = String.format(ResManager.loadKDString("权限被拒绝，无法在%s下创建目录", "SelfUpgradeValidateFactory_2", "bos-mc-selfupgrade", new Object[0]), staticResourcePath);
                }

                setResult(result, false, errorMsg);
                client.close();
                return result;
            }

            // 删除验证临时目录
            cmd = "rm -rf " + shellQuote(staticResourcePath + "validate_test");
            shell = LinuxHelper.execShell(client, cmd);

            // A failed delete of the probe is only logged; the result stays successful.
            if (shell.getExist_status() != 0) {
                String errorMsg = "delete validateTempDir error: " + shell.getStd_err();
                LOG.error(errorMsg);
            }
            client.close();
        }
        return result;
    }

    /**
     * The "steps" value is cast without a check, so a non-List value fails here. A missing, null
     * or empty list is replaced by a new list. The three step keys are then appended in every
     * case, after any that the caller gave.
     */
    private void initSteps(Map<String, Object> args) {
        // 参与升级的步骤
        this.steps = (List<String>) args.getOrDefault("steps", new ArrayList<>(0));

        if (steps == null || steps.isEmpty()) {
            this.steps = new ArrayList<>(3);
        }
        steps.add("mc.upgrade.appstore");
        steps.add("mc.upgrade.datacenter");
        steps.add("mc.upgrade.staticresource");
    }

    private JSONObject getResult() {
        return new JSONObject();
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into close, escaped quote,
     * reopen: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Overwrites both keys, so a later call replaces the default success set at the start.
     */
    private void setResult(JSONObject result, boolean isSuccess, String message) {
        result.put("success", isSuccess);
        result.put("message", message);
    }

}
