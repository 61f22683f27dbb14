/*
 * Keeps the status record of each upgrade: created when it starts, updated as its stages run, and
 * read back as JSON for the status, running and record calls. An unknown id gives an empty object.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

public class UpgradeStatusLogger {

    /**
     * Shared column list that ends in a space, so callers append WHERE or ORDER BY directly; the
     * aliases become the JSON keys.
     */
    private static final String SELECT = "SELECT FID id, FSTATUS status, FPROGRESS progress, FSEGMENTS segments, "
            + "FSTARTTIME startTime, FENDTIME endTime FROM T_MC_SELFUPGRADE_STATUS ";

    public static void create(UpgradeStatus status) {
        // Stores the segment statuses as one JSON string and leaves FENDTIME unset. getStatus()
        // must not be null, or name() throws.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFUPGRADE_STATUS (FID, FSTATUS, FPROGRESS, FSEGMENTS, FSTARTTIME) "
                + "VALUES (?, ?, ?, ?, ?)", new Object[]{status.getId(), status.getStatus().name(),
                status.getProgress(), JSON.toJSONString(status.getSegmentStatuses()), new Date()});
    }

    /**
     * Any status other than RUNNING also sets the end time.
     */
    public static void updateStatus(long updateId, UpgradeStatus status) {
        // RUNNING writes null into FENDTIME, so a record set back to running loses any earlier end
        // time.
        Date endTime = status.getStatus() == UpgradeStatus.Status.RUNNING ? null : new Date();
        DB.execute(DBRoute.base, "UPDATE T_MC_SELFUPGRADE_STATUS SET FSTATUS = ?, FPROGRESS = ?, FSEGMENTS = ?, "
                + "FENDTIME = ? WHERE FID = ?", new Object[]{status.getStatus().name(), status.getProgress(),
                JSON.toJSONString(status.getSegmentStatuses()), endTime, updateId});
    }

    public static JSONObject getLog(long updateId) {
        // An unknown id gives an empty JSONObject through first.
        return first(DB.query(DBRoute.base, SELECT + "WHERE FID = ?", new Object[]{updateId},
                UpgradeStatusLogger::toJSONArray));
    }

    public static JSONObject getRecentRunningLog() {
        // Gives the newest running record by start time, with FID breaking ties.
        return first(DB.query(DBRoute.base, SELECT + "WHERE FSTATUS = ? ORDER BY FSTARTTIME DESC, FID DESC LIMIT 1",
                new Object[]{UpgradeStatus.Status.RUNNING.name()}, UpgradeStatusLogger::toJSONArray));
    }

    public static JSONArray listUpdateRecord(int start, int limit) {
        // Parameters bind in SQL order, LIMIT then OFFSET, so limit comes first. For example,
        // start 20 and limit 10 return rows 21 to 30 of the newest-first list.
        return DB.query(DBRoute.base, SELECT + "ORDER BY FSTARTTIME DESC, FID DESC LIMIT ? OFFSET ?",
                new Object[]{limit, start}, UpgradeStatusLogger::toJSONArray);
    }

    public static int getUpdateRecordCount() {
        // Counts every record whatever its status, matching the unfiltered paging of
        // listUpdateRecord.
        return DB.query(DBRoute.base, "SELECT COUNT(1) FROM T_MC_SELFUPGRADE_STATUS", new Object[0],
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static JSONObject first(JSONArray rows) {
        return rows.isEmpty() ? new JSONObject() : rows.getJSONObject(0);
    }

    /**
     * One object per row, keyed by column label.
     */
    static JSONArray toJSONArray(ResultSet rs) throws SQLException {
        // Uses column labels, not names, so SQL aliases such as startTime become the keys, and
        // values are whatever getObject returns. An empty result set gives an empty array.
        JSONArray rows = new JSONArray();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
