/*
 * Stand-in for the platform's service dispatcher, serving only the deploy service's deployMC call.
 * Type "u" records a task for the DM it is given and runs it on a thread of its own: the task reads
 * the package that dmurl names (a file: URL as a path without its leading slashes), checks its md5 against the one given, waits the setting
 * mc.deploy.delay (milliseconds) and ends success or failure. Type "s" returns a task's status and
 * its log lines, each led by "- <taskid> ". Tasks live in T_STUB_DEPLOYTASK.
 */
package kd.bos.web;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.codec.digest.DigestUtils;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        Map<String, String> params = (Map<String, String>) request.get("params");
        Map<String, Object> data = new HashMap<>();
        if ("u".equals(request.get("type"))) {
            long taskId = DB.genLongId("T_STUB_DEPLOYTASK");
            DB.execute(DBRoute.base, "INSERT INTO T_STUB_DEPLOYTASK (FID, FSTATUS, FLOGS) VALUES (?, ?, ?)",
                    new Object[]{taskId, "running", ""});
            Thread task = new Thread(() -> deploy(taskId, params), "deploy-" + taskId);
            task.setDaemon(true);
            task.start();
            data.put("taskid", String.valueOf(taskId));
        } else {
            String taskId = params.get("taskid");
            Object[] row = DB.query(DBRoute.base, "SELECT FSTATUS, FLOGS FROM T_STUB_DEPLOYTASK WHERE FID = ?",
                    new Object[]{taskId}, rs -> rs.next() ? new Object[]{rs.getString(1), rs.getString(2)} : null);
            if (row == null) {
                return failure("task " + taskId + " not found");
            }
            data.put("status", row[0]);
            data.put("logs", row[1]);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static void deploy(long taskId, Map<String, String> params) {
        log(taskId, "running", "deploying " + params.get("productNumber") + " " + params.get("ver")
                + " from " + params.get("dmurl"));
        String dmurl = params.get("dmurl");
        // A file: package is read the way the console reads its local patch warehouse.
        try (InputStream in = dmurl.startsWith("file:") ? new FileInputStream(dmurl.replaceFirst("file:[/\\\\]+", ""))
                : new URL(dmurl).openStream()) {
            String md5 = DigestUtils.md5Hex(in);
            if (params.get("md5") != null && !params.get("md5").isEmpty() && !params.get("md5").equalsIgnoreCase(md5)) {
                throw new IllegalStateException("md5 mismatch: " + md5);
            }
            Thread.sleep(Long.getLong("mc.deploy.delay", 0));
            log(taskId, "success", "deployed, md5 " + md5);
        } catch (Exception e) {
            log(taskId, "failure", "deploy failed: " + e);
        }
    }

    private static void log(long taskId, String status, String line) {
        DB.execute(DBRoute.base, "UPDATE T_STUB_DEPLOYTASK SET FSTATUS = ?, FLOGS = CONCAT(FLOGS, ?) WHERE FID = ?",
                new Object[]{status, "- " + taskId + " " + line + "\n", taskId});
    }
}
