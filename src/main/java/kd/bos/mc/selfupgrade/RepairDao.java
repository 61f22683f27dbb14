/*
 * Runs repair statements against the base database route. They cover batches of KSQL, lookups in
 * the deploy-detail and entity-design tables, a conditional table drop, and a rename through
 * p_ModifyObjectName.
 */
package kd.bos.mc.selfupgrade;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.slf4j.Logger;

public class RepairDao {

    private static final Logger logger = LoggerFactory.getLogger(RepairDao.class);

    public boolean executeKsql(String... ksqls) {
        // Each statement runs even if an earlier one failed. The result is false if any statement
        // failed and true for an empty list; failures are logged, not rethrown.
        boolean result = true;
        for (String ksql : ksqls) {
            try {
                DB.execute(DBRoute.base, ksql);
            } catch (Throwable throwable) {
                result = false;
                logger.error("execute ksql error, ksql is {}", ksql, throwable);
            }
        }
        return result;
    }

    public boolean hasScriptRecord(String scriptName) {
        String sql = "SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL TBD WHERE FFILENAME = ? ;";
        // ResultSet::next is true when at least one row matches.
        return DB.query(DBRoute.base, sql, new Object[]{scriptName}, ResultSet::next);
    }

    public void insertIntoDeployInfoDetail(long entryId, String scriptName) {
        String sql = "INSERT INTO T_BAS_DEPLOYINFODETAIL(FDETAILID, FENTRYID, FEXECTIME, FFILENAME) VALUES (?,?,?,?) ;";
        // A fresh id comes from the table's own id generator, and the execution time is the
        // current moment.
        DB.execute(DBRoute.base, sql, new Object[]{DB.genLongId("T_BAS_DEPLOYINFODETAIL"), entryId,new Date(), scriptName});
    }

    public void dropTable(String tableName) {
        // The name is formatted into both the existence check and the DROP, so a table that does
        // not exist is not an error.
        String sql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s;", tableName, tableName);
        DB.execute(DBRoute.base, sql);
    }

    public boolean existMetadata(String number) {
        String sql = "SELECT fid FROM t_meta_entitydesign tme WHERE fnumber = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{number}, ResultSet::next);
    }

    public void modifyTableName(String oldTableName, String newTableName) {
        String sql = String.format("exec p_ModifyObjectName '', '%s', '%s', 'OBJECT','';", oldTableName, newTableName);
        DB.execute(DBRoute.base, sql);
    }
}
