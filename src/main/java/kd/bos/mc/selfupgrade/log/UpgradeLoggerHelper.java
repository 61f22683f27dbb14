/*
 * Writes the log lines of one stage of one upgrade, and reads them back for the segment log call.
 */
package kd.bos.mc.selfupgrade.log;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ProcessCode;

import org.slf4j.Logger;

/**
 * Each instance is bound to one update id and one stage code, and every line goes both to the
 * process log and to T_MC_SELFUPGRADE_LOG.
 */
public class UpgradeLoggerHelper {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeLoggerHelper.class);

    private final long updateId;
    private final ProcessCode processCode;

    public UpgradeLoggerHelper(long updateId, ProcessCode processCode) {
        this.updateId = updateId;
        this.processCode = processCode;
    }

    /**
     * Logs through slf4j before the insert, so a failing insert still leaves the line in the
     * process log.
     */
    public void info(String content) {
        logger.info("[{}] {}", processCode.getProcessCode(), content);
        write("INFO", content);
    }

    public void error(String content) {
        logger.error("[{}] {}", processCode.getProcessCode(), content);
        write("ERROR", content);
    }

    /**
     * Inserts one row per call, stamped with the current time; the level is the literal INFO or
     * ERROR.
     */
    private void write(String level, String content) {
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFUPGRADE_LOG (FUPDATEID, FPROCESSCODE, FLEVEL, FCONTENT, FTIME) "
                + "VALUES (?, ?, ?, ?, ?)", new Object[]{updateId, processCode.getProcessCode(), level, content, new Date()});
    }

    /**
     * Static, so readers need no instance. Returns level, content and time for each row in FID
     * order, or an empty array when nothing matches.
     */
    public static JSONArray getFormatLog(long updateId, String processCode) {
        return DB.query(DBRoute.base, "SELECT FLEVEL level, FCONTENT content, FTIME time FROM T_MC_SELFUPGRADE_LOG "
                + "WHERE FUPDATEID = ? AND FPROCESSCODE = ? ORDER BY FID", new Object[]{updateId, processCode},
                UpgradeStatusLogger::toJSONArray);
    }
}
