/*
 * Runs the repairer twice on the base database, then checks one marker for each kind of repair:
 * the deploy record of the repair script, a created table, an added column, metadata rows and a
 * widened column. Both runs must return true, and each marker must appear exactly once.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.junit.Test;

public class ScriptRepairerTest {

    private static int count(String sql, Object... params) {
        // Returns the first column of the first row as an int, or 0 when there is no row.
        return DB.query(DBRoute.base, sql, params, (ResultSet rs) -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void repairCreatesMissingTablesColumnsAndMetadataOnce() {
        ScriptRepairer repairer = new ScriptRepairer();
        assertTrue(repairer.repair());
        assertTrue(repairer.isCompleteRepairScript());
        // a second run finds everything in place and changes nothing
        assertTrue(repairer.repair());
        // A single deploy record shows that the second run did not record the script again.
        assertEquals(1, count("SELECT COUNT(*) FROM T_BAS_DEPLOYINFODETAIL WHERE FFILENAME = ?",
                "kd_mc_repair_bos_miss_tables.sql"));
        assertEquals(1, count("SELECT COUNT(*) FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?", "T_LOG_APP"));
        assertEquals(1, count("SELECT COUNT(*) FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = ? AND KSQL_COL_NAME = ?",
                "T_INT_LANGUAGE", "FABBRCODE"));
        assertEquals(1, count("SELECT COUNT(*) FROM T_META_ENTITYDESIGN WHERE FNUMBER = ?", "msg_channel"));
        assertEquals(1, count("SELECT COUNT(*) FROM T_META_RUNTIME WHERE FNUMBER = ?", "evt_event"));
        // Relies on information_schema and DATABASE(), so this check needs a MySQL-compatible
        // database.
        assertEquals(500, count("SELECT CHARACTER_MAXIMUM_LENGTH FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
                + " AND TABLE_NAME = ? AND COLUMN_NAME = ?", "T_BAS_ATTACHMENT_OPLOG", "FFILENAME"));
    }
}
