/*
 * Keeps one log per DM task of an upgrade: written when the task starts and when it ends, listed
 * and read back for the DM log calls, and marked terminated when the upgrade is cancelled.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.model.vo.DM;

/**
 * Rows are keyed by update id and task id. start inserts a row, and finish and
 * updateStatusToTerminate change it, so finish must come after start for the same pair or it
 * changes nothing.
 */
public class DMLoggerHelper {

    /**
     * Status values this class writes itself; finish stores whatever status string its caller
     * passes.
     */
    public static final String RUNNING = "running";
    public static final String TERMINATE = "terminate";

    public static void start(long updateId, long taskId, DM dm) {
        // Sets the start time; FCONTENT and FENDTIME stay empty until finish. Calling start twice
        // for one pair inserts two rows, and finish then updates both.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFUPGRADE_DMLOG (FUPDATEID, FTASKID, FNAME, FVERSION, FSTATUS, "
                + "FSTARTTIME) VALUES (?, ?, ?, ?, ?, ?)", new Object[]{updateId, taskId, dm.getName(),
                dm.getProductVersion(), RUNNING, new Date()});
    }

    public static void finish(long updateId, long taskId, String status, String content) {
        // Updates every row matching the pair; an unknown pair updates zero rows and raises no
        // error.
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFUPGRADE_DMLOG SET FSTATUS = ?, FCONTENT = ?, FENDTIME = ? "
                + "WHERE FUPDATEID = ? AND FTASKID = ?", new Object[]{status, content, new Date(), updateId, taskId});
    }

    public static JSONArray getFormatLog(long updateId) {
        // The column aliases become the JSON keys through toJSONArray, for example taskId and
        // startTime. The content is left out here and is read per task by getFormatContentLog.
        return DB.query(DBRoute.base, "SELECT FTASKID taskId, FNAME name, FVERSION version, FSTATUS status, "
                + "FSTARTTIME startTime, FENDTIME endTime FROM T_MC_SELFUPGRADE_DMLOG WHERE FUPDATEID = ? ORDER BY FID",
                new Object[]{updateId}, UpgradeStatusLogger::toJSONArray);
    }

    public static JSONObject getFormatContentLog(long updateId, long taskId) {
        JSONArray rows = DB.query(DBRoute.base, "SELECT FTASKID taskId, FNAME name, FSTATUS status, FCONTENT content "
                + "FROM T_MC_SELFUPGRADE_DMLOG WHERE FUPDATEID = ? AND FTASKID = ?", new Object[]{updateId, taskId},
                UpgradeStatusLogger::toJSONArray);
        // Gives the first matching row, or an empty object when the pair is unknown.
        return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
    }

    public static void updateStatusToTerminate(long updateId) {
        // Only rows still running are changed, so tasks that already finished keep their own
        // status and end time.
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFUPGRADE_DMLOG SET FSTATUS = ?, FENDTIME = ? WHERE FUPDATEID = ? "
                + "AND FSTATUS = ?", new Object[]{TERMINATE, new Date(), updateId, RUNNING});
    }
}
