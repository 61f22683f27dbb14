/*
 * ScriptRepairer brings an existing database up to the schema and metadata the upgraded platform
 * expects. It runs KSQL scripts through one RepairDao and deploys .dym metadata files read from
 * the classpath. repair() drives the fixed sequence: a one-off missing-table script guarded by a
 * deploy record, then the log-table, code-rule, i18n, metadata, open-platform, workflow,
 * message-channel and file-service fixes. Most statements check whether a table, column or index
 * already exists, so re-running them is harmless, but the p_AlterColumn calls run on every
 * invocation. Only the first step's outcome is returned; the later steps log their failures or
 * ignore the DAO's result.
 */
package kd.bos.mc.selfupgrade;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.metadata.dao.MetadataDao;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRepairer {

    /**
     * Also used by the inner MetadataRepairer, which logs every metadata failure it catches
     * instead of propagating it.
     */
    private static final Logger logger = LoggerFactory.getLogger(ScriptRepairer.class);

    /**
     * The single DAO shared by every method here and by the non-static inner classes, which reach
     * it through the enclosing instance.
     */
    private final RepairDao dao = new RepairDao();

    /**
     * Deploy-record name written only after the full missing-table script succeeds;
     * isCompleteRepairScript looks up the same name so later runs skip that script.
     */
    private static final String REPAIR_SQL_NAME = "kd_mc_repair_bos_miss_tables.sql";
    /**
     * When no record with this name exists, repairLogTable treats T_LOG_APP_V2 as not validly
     * created and drops it.
     */
    private static final String LOG_V2_SCRIPT = "kd_1.5.162_bos_log_table.sql";

    /**
     * When no record with this name exists, repairLogTable backs up and recreates t_log_app.
     */
    private static final String SCRIPT_UPDATE_LOG = "kd_1.5.57_log_table.sql";

    /**
     * 修复丢失的增量脚本
     */
    public boolean repair() {
        // Starts as true so that, when the repair script was already recorded, the method reports
        // success without executing anything.
        boolean isRepaired = true;
        // executeRepairScript returns false on failure and then writes no record, so the next call
        // to repair tries the whole script again.
        if (!isCompleteRepairScript()) {
            isRepaired = executeRepairScript();
        }
        logger.info("repair missing tables result is {}", isRepaired);

        // The steps below always run, whether or not the missing-table script succeeded, and their
        // outcomes never change the returned value.
        repairLogTable();
        repairCodeRule();
        repairI18n();

        repairMetadata();

        // 开放平台补丁
        repairOpen();
        // 流程相关表
        repairWfs();
        // 消息渠道
        repairMsgChannel();
        // 修复文件服务相关改动
        repairFileService();

        // Reflects only the missing-table script: true if it was already recorded or has just
        // executed successfully.
        return isRepaired;
    }

    /**
     * 修复记录日志中心的表
     */
    public void repairLogTable() {
        // LOG_V2_SCRIPT 未执行过时删除 T_LOG_APP_V2
        if (!dao.hasScriptRecord(LOG_V2_SCRIPT)){
            // Runs on every call for as long as LOG_V2_SCRIPT has no record.
            dao.dropTable("T_LOG_APP_V2");
        }

        // The old table is renamed first so that the unguarded CREATE TABLE in
        // getLogAppCreateScript does not meet an existing t_log_app.
        if (!dao.hasScriptRecord(SCRIPT_UPDATE_LOG)){
            // 备份旧 t_log_app 表后重建
            SchemaRepairer schemaRepairer = new SchemaRepairer();
            // Both steps share one try, so the create runs only if the rename returned normally,
            // and a failure in either is logged and not passed to repair.
            try{
                schemaRepairer.modifyTableName("t_log_app", "t_log_app_mcbak");
                // 补建t_log_app表
                dao.executeKsql(getLogAppCreateScript());
            }catch(Throwable throwable) {
                logger.error("modify log_app error.", throwable);
            }

        }
    }

    /**
     * 修复编码规则
     */
    public void repairCodeRule() {
        // Sends nine statements, each adding one CHAR(1) flag column to T_CR_CODERULE with default
        // '0', and only when that column is missing.
        dao.executeKsql(getCodeRuleScripts());
    }

    /**
     * Adds FABBRCODE to the enabled-language and language tables when it is missing; the DAO's
     * result is ignored.
     */
    private void repairI18n() {
        // 多语小版本
        dao.executeKsql(getI18nScript());
    }

    /**
     * 修复基础元数据
     */
    public void repairMetadata() {
        // Each deployMetadata call below is skipped when metadata with the given number already
        // exists, and its failures are only logged, so one bad deployment does not stop the ones
        // after it.
        MetadataRepairer metadataRepairer = new MetadataRepairer();
        // 事件模型
        metadataRepairer.deployMetadata("0QA7MF3HFVJS","evt_event",getDym("evt_event.dym"));
        // 服务模型
        metadataRepairer.deployMetadata("0QA90J9DV086","evt_service",getDym("evt_service.dym"));
        // 订阅模型
        metadataRepairer.deployMetadata("0QA=/EHC3PW5","evt_subscription",getDym("evt_subscription.dym"));
        // 套装处理模型
        metadataRepairer.deployMetadata("0RJ4C7=6ZCPM","lic_isvprod",getDym("lic_isvprod.dym"));
        // 数据规则启用功能
        metadataRepairer.deployMetadata("0S=07H/26MCI","perm_olddataruleenable",getDym("perm_olddataruleenable.dym"));
    }

    /**
     * Brings T_META_ENTITYDESIGN and T_META_FORMDESIGN to the columns and widths the open-platform
     * metadata needs, then deploys two open-platform metadata files.
     */
    private void repairOpen(){
        // T_META_ENTITYDESIGN 加表数据库的fisvsign字段
        String isvsignsql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_ENTITYDESIGN'" +
                " AND KSQL_COL_NAME IN ('FISVSIGN')) \nALTER TABLE T_META_ENTITYDESIGN ADD (FISVSIGN VARCHAR(255) DEFAULT ' ' NOT NULL );";
        // Adds FISVSIGN only when KSQL_USERCOLUMNS has no such column for the table, so a second
        // run changes nothing.
        dao.executeKsql(isvsignsql);
        // FISINHERIT列
        String inheritsql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_META_ENTITYDESIGN'" +
                " AND KSQL_COL_NAME IN ('FISINHERIT')) \nALTER TABLE T_META_ENTITYDESIGN ADD (FISINHERIT CHAR(1) DEFAULT '0' NOT NULL );";
        dao.executeKsql(inheritsql);
        //扩大字段长度
        String extended = "EXEC p_AlterColumn 'T_META_FORMDESIGN', 'FISVSIGN', 'VARCHAR(2000)', 'NOT NULL', '0100', ''' ''';";
        // Unlike the guarded ALTERs above, p_AlterColumn runs on every call; here it widens
        // FISVSIGN to VARCHAR(2000) NOT NULL, and the tripled quotes in the last argument pass a
        // quoted single space as the default, matching DEFAULT ' ' used when the column is added.
        dao.executeKsql(extended);
        String metaextended = "EXEC p_AlterColumn 'T_META_ENTITYDESIGN', 'FISVSIGN', 'VARCHAR(2000)', 'NOT NULL', '0100', ''' ''';";
        // Runs after the guarded ADD above, so FISVSIGN exists on T_META_ENTITYDESIGN before it
        // is widened.
        dao.executeKsql(metaextended);

        // Deployment comes after the schema statements, so the column changes are attempted before
        // these metadata are written.
        MetadataRepairer metadataRepairer = new MetadataRepairer();
        // 开放应用元数据
        metadataRepairer.deployMetadata("Y61055Y8W7G","open_messagetype",getDym("open_messagetype.dym"));
        metadataRepairer.deployMetadata("/YBGOUWIB6OD","open_apiauthorize",getDym("open_apiauthorize.dym"));
    }

    /**
     * Creates the two event tables and two workflow definition tables when missing; unlike
     * getRepairScript, no primary keys or indexes are set up for them.
     */
    private void repairWfs(){
        String[] scripts = getWfsScript();
        dao.executeKsql(scripts);
    }

    /**
     * The column scripts run before the msg_channel metadata is deployed, and the boolean returned
     * by executeKsql is ignored.
     */
    public void repairMsgChannel(){
        String[] scripts = getMsgChannelScript();
        dao.executeKsql(scripts);

        MetadataRepairer metadataRepairer = new MetadataRepairer();
        // 业务消息渠道元数据
        metadataRepairer.deployMetadata("/E=MWQ/U0OJB","msg_channel",getDym("msg_channel.dym"));
    }

    /**
     * Both p_AlterColumn calls run unconditionally on every repair, setting FFILEEXT to
     * VARCHAR(255) and FFILENAME to VARCHAR(500), each NOT NULL.
     */
    private void repairFileService(){
        String attachextension = "EXEC p_AlterColumn 'T_BAS_ATTACHMENT_OPLOG', 'FFILEEXT', 'VARCHAR(255)', 'NOT NULL', '0100', ''' ''';";
        dao.executeKsql(attachextension);
        String attachname = "EXEC p_AlterColumn 'T_BAS_ATTACHMENT_OPLOG', 'FFILENAME', 'VARCHAR(500)', 'NOT NULL', '0100', ''' ''';";
        dao.executeKsql(attachname);
    }

    /**
     * 记录修复脚本已执行
     */
    public void writeRepairTableRecord(String repairSqlName){
        // executeRepairScript calls this with REPAIR_SQL_NAME, the same name that
        // isCompleteRepairScript later looks up.
        dao.insertIntoDeployInfoDetail(1L, repairSqlName);
    }

    /**
     * Non-static so it can use the outer dao and logger; every method catches its own failures,
     * except rebuildRuntimeMetadataById, which rethrows to deployMetadata.
     */
    private class MetadataRepairer {
        /**
         * Does nothing when metadata with this number already exists; otherwise it deploys the dym
         * text, then rebuilds the runtime metadata by id. A throwable from the existence check,
         * the deploy or the rebuild by id is logged and followed by a rebuild by number, which
         * also swallows errors, so this method never throws.
         */
        public void deployMetadata(String dymId, String number, String dym) {
            try {
                // 如果此元数据不存在则创建并重建
                if (!dao.existMetadata(number)) {
                    // dym comes from getDym and is null when the resource could not be read; any
                    // resulting throwable falls to the catch below.
                    MetadataDao.deployMetadata(dym, null, null);
                    // 部署后直接重建运行时元数据
                    rebuildRuntimeMetadataById(dymId);
                }
            } catch (Throwable ex) {
                logger.error("repair metadata failure.", ex);
                // 失败时按编码重建运行时元数据
                rebuildRuntimeMetadataByNumber(number);
            }
        }

        /**
         * Logs and rethrows rather than swallowing, so that deployMetadata's catch runs the
         * rebuild-by-number fallback.
         */
        public void rebuildRuntimeMetadataById(String dymId) {
            try {
                MetadataDao.rebuildMetaOfDiffVerById(dymId);
            } catch (Throwable e) {
                logger.error("rebuild metadata error. metaId is {}", dymId, e);
                // Rethrowing a caught Throwable needs no throws clause here, because Java's
                // precise rethrow limits it to what the try block can throw.
                throw e;
            }
        }

        /**
         * The last fallback: errors are logged and dropped, so nothing escapes from
         * deployMetadata.
         */
        public void rebuildRuntimeMetadataByNumber(String number) {
            try {
                MetadataDao.rebuildRuntimeMetaByNumber(number);
            } catch (Throwable exception) {
                logger.error("rebuild meta by rebuildRuntimeMetaByNumber failure. number is {}", number, exception);
            }
        }
    }

    /**
     * 从类路径下获取指定的dym元数据文件
     * @param name dym文件名称
     * @return 对应的内容
     */
    private String getDym(String name){
        // Any exception while opening or reading the resource is logged and turned into a null
        // return, which deployMetadata then has to cope with.
        try (InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("metadata/" + name)) {
            // The dym files are UTF-8, whatever the platform default charset is.
            return IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8);
        }catch (Exception e){
            logger.error("load dym metadata/{} failure.", name, e);
            return null;
        }
    }

    /**
     * 是否已执行过修复脚本
     */
    public boolean isCompleteRepairScript(){
        // True once the missing-table script has been recorded by executeRepairScript.
        return dao.hasScriptRecord(REPAIR_SQL_NAME);
    }

    public boolean executeRepairScript(){
        // All statements go to the DAO in one call, and the single boolean it returns decides
        // whether the record is written.
        boolean result = dao.executeKsql(getRepairScript());
        if(result){
            // Writing the record only on success keeps isCompleteRepairScript false after a
            // failure, so a later repair() runs the script again.
            writeRepairTableRecord(REPAIR_SQL_NAME);
        }
        return result;
    }

    /**
     * 获取流程相关的修复脚本
     */
    private static String[] getWfsScript(){
        // Each CREATE TABLE is guarded by a KSQL_USERTABLES lookup, so tables that already exist
        // are left as they are, even if their columns differ.
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_EVT_EVENT') " +
                        " CREATE TABLE T_EVT_EVENT ( FID BIGINT DEFAULT 0 NOT NULL, FNUMBER VARCHAR(500) DEFAULT ' ' NOT NULL, FTYPE VARCHAR(30) " +
                        "DEFAULT ' ' NOT NULL, FENTITY VARCHAR(100) DEFAULT ' ' NOT NULL, FSOURCE VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FOPERNUMBER VARCHAR(200) DEFAULT ' ' NOT NULL, FSCENE VARCHAR(30) DEFAULT ' ' NOT NULL, FSTATUS CHAR(1) " +
                        "DEFAULT '1' NOT NULL, FCREATER BIGINT DEFAULT 0 NOT NULL, FMODIFIER BIGINT DEFAULT 0 NOT NULL, FCREATEDATE " +
                        "DATETIME, FMODIFYDATE DATETIME, FNAME VARCHAR(100) DEFAULT ' ' NOT NULL, FOPERATION VARCHAR(100) DEFAULT ' ' " +
                        "NOT NULL, FDESCRIPTION VARCHAR(1000) DEFAULT ' ' NOT NULL ); ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_EVT_SUBSCRIPTION') " +
                        " CREATE TABLE T_EVT_SUBSCRIPTION ( FID BIGINT DEFAULT 0 NOT NULL, FEVENT BIGINT DEFAULT 0 NOT NULL, FSERVICE " +
                        "BIGINT DEFAULT 0 NOT NULL, FSERVICECONFIG NCLOB, FNUMBER VARCHAR(500) DEFAULT ' ' NOT NULL, FISCONCURRENT " +
                        "CHAR(1) DEFAULT '1' NOT NULL, FSTATUS CHAR(1) DEFAULT '1' NOT NULL, FEXPRESSION NCLOB, FCONDITION NCLOB, " +
                        "FERRORSTRATEGY VARCHAR(30) DEFAULT ' ' NOT NULL, FERRORNOTIFY NCLOB, FSEQUENCE INT DEFAULT 0 NOT NULL, " +
                        "FTIMINGSTRATEGY VARCHAR(100) DEFAULT ' ' NOT NULL, FEVENTNUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, " +
                        "FSERVICENUMBER VARCHAR(100) DEFAULT ' ' NOT NULL, FCREATER BIGINT DEFAULT 0 NOT NULL, FCREATEDATE DATETIME, " +
                        "FMODIFIER BIGINT DEFAULT 0 NOT NULL, FMODIFYDATE DATETIME, FNAME VARCHAR(100) DEFAULT ' ' NOT NULL ); ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_wf_procdefinfo') " +
                        "CREATE TABLE t_wf_procdefinfo ( FID BIGINT DEFAULT 0 NOT NULL, finfojsonid varchar(255) DEFAULT ' ' NOT NULL, " +
                        "foperation varchar(100) DEFAULT ' ' NOT NULL, factid varchar(100) DEFAULT ' ' NOT NULL, fentitynumber " +
                        "varchar(100) DEFAULT ' ' NOT NULL, fprocdefid BIGINT DEFAULT 0 NOT NULL, fentityname varchar(255) DEFAULT ' ' " +
                        "NOT NULL ); ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_wf_procdef')  CREATE TABLE t_wf_procdef ( FID BIGINT " +
                        "DEFAULT 0 NOT NULL, fkey varchar(50)  DEFAULT ' ' NOT NULL, fcategorynumber varchar(50)  DEFAULT ' ' NOT NULL," +
                        " fversion varchar(36)  DEFAULT ' ' NOT NULL, fdeploymentid BIGINT DEFAULT 0 NOT NULL, fresourceid BIGINT " +
                        "DEFAULT 0 NOT NULL, " +
                        "fgraphname varchar(80)  DEFAULT ' ' NOT NULL, fgraphicaldefined CHAR(1) DEFAULT '0' NOT NULL, fenable " +
                        "varchar(30)  DEFAULT ' ' NOT NULL, fengineversion varchar(36)  DEFAULT ' ' NOT NULL, fentrabill " +
                        "varchar(36)  DEFAULT ' ' NOT NULL, fentrabillid varchar(36)  DEFAULT ' ' NOT NULL, forgunitid BIGINT DEFAULT " +
                        "0 NOT NULL, foperation varchar(300)  DEFAULT ' ' NOT NULL, fparentprocid BIGINT DEFAULT 0 NOT NULL, ftype " +
                        "varchar(30)  DEFAULT ' ' NOT NULL, fmodelid BIGINT DEFAULT 0 NOT NULL, fcreatorid BIGINT DEFAULT 0 NOT NULL, " +
                        "fcreatedate DATETIME, fmodifierid BIGINT DEFAULT 0 NOT NULL, fmodifydate DATETIME, fcategoryid BIGINT DEFAULT " +
                        "0 NOT NULL, fversionstate varchar(50)  DEFAULT ' ' NOT NULL, fname varchar(115) DEFAULT ' ' NOT NULL, " +
                        "fdescription varchar(3000)  DEFAULT ' ' NOT NULL, fcategoryname varchar(115)  DEFAULT ' ' NOT NULL, " +
                        "fversiondesc varchar(255)  DEFAULT ' ' NOT NULL, fpublishname varchar(230)  DEFAULT ' ' NOT NULL, ftemplate " +
                        "varchar(100) DEFAULT ' ' NOT NULL, fapplicationid varchar(36)  DEFAULT ' ' NOT NULL, fbusinessid " +
                        "varchar(255)  DEFAULT ' ' NOT NULL, forgviewid varchar(50)  DEFAULT ' ' NOT NULL );"
        };
    }

    //多语相关的增量脚本
    private String[] getI18nScript(){
        // Each ALTER is guarded by a KSQL_USERCOLUMNS lookup on its own table and column, so only
        // the table that lacks FABBRCODE gets it.
        return new String[]{"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_INT_ENABLEDLANGUAGE' AND" +
                " KSQL_COL_NAME ='FABBRCODE') ALTER TABLE T_INT_ENABLEDLANGUAGE ADD (FABBRCODE VARCHAR(10) DEFAULT ' ' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_INT_LANGUAGE' AND KSQL_COL_NAME " +
                        "='FABBRCODE') ALTER TABLE T_INT_LANGUAGE ADD (FABBRCODE VARCHAR(10) DEFAULT ' ' NOT NULL );"
        };
    }

    /**
     * All nine statements have the same shape, one flag column each; adding another means another
     * guarded ALTER in this array.
     */
    private String[] getCodeRuleScripts() {
        return new String[] {
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISNONBREAK') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISNONBREAK CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISCHECKCODE') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISCHECKCODE CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISAPPCONDITION') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISAPPCONDITION CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISAPPORG') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISAPPORG CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISLOG') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISLOG CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISSERIALNUMBER') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISSERIALNUMBER CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISUNIQUE') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISUNIQUE CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISMODIFIABLE') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISMODIFIABLE CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_CR_CODERULE' AND KSQL_COL_NAME ='FISADDVIEW') " +
                        " ALTER TABLE T_CR_CODERULE ADD (FISADDVIEW CHAR(1) DEFAULT '0' NOT NULL );"
        };
    }


    /**
     * 获取完整的修复脚本
     */
    private String[] getRepairScript(){
        // For each table the order is: create it when missing, set its primary key with P_ALTERPK,
        // then create its index when missing. The key and index statements must follow the CREATE
        // TABLE for the same table. T_LOG_ARCHIVE_L and T_LOG_ARCHIVE are both created before
        // either gets its key or indexes.
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_ACCTOPENBILL_CUR') \n" +
                        " CREATE TABLE T_AM_ACCTOPENBILL_CUR (\n" +
                        "FPKID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FBASEDATAID BIGINT DEFAULT 0 NOT NULL\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_AM_ACCTOPENBILL_CUR', 'T_AM_ACCTOPENBILL_CUR', 'FPKID', '0';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_ACCTOPENBILL_CUR') " +
                        "CREATE  CLUSTERED INDEX IDX_ACCTOPENBILL_CUR ON T_AM_ACCTOPENBILL_CUR ( FID ,FBASEDATAID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_AM_DORMANTSET') \n" +
                        " CREATE TABLE T_AM_DORMANTSET (\n" +
                        "FID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FTRADECOUNT BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FDATARANGE NVARCHAR(80) DEFAULT ' ' NOT NULL\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_AM_DORMANTSET', 'T_AM_DORMANTSET', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_DORMANTSET_C') " +
                        "CREATE INDEX IDX_DORMANTSET_C ON T_AM_DORMANTSET ( FTRADECOUNT );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PRESET_PKG_RECORD') \n" +
                        " CREATE TABLE T_QING_PRESET_PKG_RECORD (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FNAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FFILENAME VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FVERSION VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCREATETIME DATETIME\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_QING_PRESET_PKG_RECORD', 'T_QING_PRESET_PKG_RECORD', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PPRN') " +
                        "CREATE INDEX IDX_T_QING_PPRN ON T_QING_PRESET_PKG_RECORD ( FFILENAME );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_INFO') \n" +
                        " CREATE TABLE T_QING_PUSH_CONFIG_INFO (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FTAGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FSOURCETYPE VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FNAMERULE VARCHAR(255),\n" +
                        "FSCHEDULE BLOB,\n" +
                        "FWEBHOOK VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FNAME VARCHAR(150) DEFAULT ' ' NOT NULL,\n" +
                        "FDESCTEXT VARCHAR(300),\n" +
                        "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FOPENSCHEDULE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                        "FTHUMBNAILPATH VARCHAR(255),\n" +
                        "FSCHEMATYPE CHAR(1) DEFAULT '0' NOT NULL,\n" +
                        "FLAYOUTTYPE VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FCREATETIME DATETIME,\n" +
                        "FUPDATETIME DATETIME,\n" +
                        "FPUSHTARGET VARCHAR(20) DEFAULT ' ' NOT NULL\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_INFO', 'T_QING_PUSH_CONFIG_INFO', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_INFO') " +
                        "CREATE INDEX IDX_T_QING_PUSH_CONFIG_INFO ON T_QING_PUSH_CONFIG_INFO ( FUSERID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_CONFIG_SCHEMA') \n" +
                        " CREATE TABLE T_QING_PUSH_CONFIG_SCHEMA (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FINDEX INT DEFAULT 0 NOT NULL,\n" +
                        "FCONTENT BLOB\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_CONFIG_SCHEMA', 'T_QING_PUSH_CONFIG_SCHEMA', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG_SCHEMA') " +
                        "CREATE INDEX IDX_T_QING_PUSH_CONFIG_SCHEMA ON T_QING_PUSH_CONFIG_SCHEMA ( FCONFIGID );",
                "\nIF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_QING_PUSH_RECORD') \n" +
                        " CREATE TABLE T_QING_PUSH_RECORD (\n" +
                        "FID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FCONFIGID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FANALYSISID VARCHAR(50),\n" +
                        "FNAME VARCHAR(255) DEFAULT ' ' NOT NULL,\n" +
                        "FPUBLISHID VARCHAR(50),\n" +
                        "FPUSHTIME DATETIME,\n" +
                        "FUSERID VARCHAR(50) DEFAULT ' ' NOT NULL,\n" +
                        "FERRORMESSAGE VARCHAR(400)\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_QING_PUSH_RECORD', 'T_QING_PUSH_RECORD', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_T_QING_PUSH_CONFIG') CREATE INDEX IDX_T_QING_PUSH_CONFIG ON T_QING_PUSH_RECORD ( FCONFIGID );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_APPSETTING') \n" +
                        " CREATE TABLE T_LOG_APPSETTING (\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FAUTOARCHIVEAMT INT DEFAULT 0 NOT NULL,\n" +
                        "FAUTOCLEARTIME INT DEFAULT 0 NOT NULL\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_LOG_APPSETTING', 'T_LOG_APPSETTING', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_APPSETTING_ARCHIVE') " +
                        "CREATE INDEX IX_LOG_APPSETTING_ARCHIVE ON T_LOG_APPSETTING ( FAUTOARCHIVEAMT ,FAUTOCLEARTIME );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE_L') \n" +
                        " CREATE TABLE T_LOG_ARCHIVE_L (\n" +
                        "FPKID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL,\n" +
                        "FOPNAME NVARCHAR(255) DEFAULT ' ',\n" +
                        "FOPDESCRIPTION NVARCHAR(255) DEFAULT ' ',\n" +
                        "FCLIENTNAME NVARCHAR(255) DEFAULT ' '\n" +
                        ");",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_LOG_ARCHIVE') \n" +
                        " CREATE TABLE T_LOG_ARCHIVE (\n" +
                        "FID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FUSERID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FBIZAPPID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FBIZOBJID VARCHAR(36) DEFAULT ' ' NOT NULL,\n" +
                        "FORGID BIGINT DEFAULT 0 NOT NULL,\n" +
                        "FOPTIME DATETIME,\n" +
                        "FCLIENTTYPE VARCHAR(30) DEFAULT ' ' NOT NULL,\n" +
                        "FCLIENTIP VARCHAR(128) DEFAULT ' ' NOT NULL,\n" +
                        "FARCHIVETIME DATETIME\n" +
                        ");",
                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE_L', 'T_LOG_ARCHIVE_L', 'FPKID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_FID') " +
                        "CREATE INDEX IDX_LOG_ARCHIVE_L_FID ON T_LOG_ARCHIVE_L ( FID ,FLOCALEID );",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_LOG_ARCHIVE_L_OPNAME') " +
                        "CREATE INDEX IDX_LOG_ARCHIVE_L_OPNAME ON T_LOG_ARCHIVE_L ( FOPNAME );",
                " EXEC P_ALTERPK 'PK_T_LOG_ARCHIVE', 'T_LOG_ARCHIVE', 'FID', '1';",
                " IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IX_LOG_ARCHIVE_OPTIMEUSERID') " +
                        "CREATE INDEX IX_LOG_ARCHIVE_OPTIMEUSERID ON T_LOG_ARCHIVE ( FOPTIME ,FUSERID );"
        };
    }

    /**
     * Unguarded CREATE TABLE, so it succeeds only when t_log_app is absent; repairLogTable calls
     * it only after renaming the old table away. FOPTIME takes GETDATE() when no value is given.
     */
    private String getLogAppCreateScript(){
        return "create table t_log_app ( " +
                " FID VARCHAR(36) DEFAULT ' ' NOT NULL, " +
                " FUSERID BIGINT DEFAULT 0 NOT NULL, " +
                " FBIZAPPID VARCHAR(36) DEFAULT ' ', " +
                " FBIZOBJID VARCHAR(36) DEFAULT ' ', " +
                " FORGID BIGINT DEFAULT 0 NOT NULL, " +
                " FOPTIME DATETIME DEFAULT GETDATE() NOT NULL, " +
                " FCLIENTTYPE VARCHAR(30) DEFAULT ' ', " +
                " FCLIENTIP VARCHAR(128) DEFAULT ' ', " +
                " FARCHIVETIME DATETIME,  " +
                " FUSERNAME  varchar(255) DEFAULT ' ',  " +
                " FBIZAPPNAME  varchar(255)  DEFAULT ' ',  " +
                " FBIZOBJNAME  varchar(255)  DEFAULT ' ',  " +
                " FORGNAME  varchar(255)  DEFAULT ' ',  " +
                " FOPNAME  varchar(255)  DEFAULT ' ',  " +
                " FOPDESCRIPTION  varchar(255)  DEFAULT ' ',  " +
                " FCLIENTNAME  varchar(255)  DEFAULT ' ',  " +
                " FOPNAMEE  varchar(255)  DEFAULT ' ',  " +
                " FOPDESCRIPTIONE  varchar(255)  DEFAULT ' ',  " +
                " FCLIENTNAMEE  varchar(255) DEFAULT ' ',  " +
                " FMODIFYBILLID  varchar(36)  DEFAULT ' ',  " +
                " FMODIFYCONTENT  varchar(510) DEFAULT NULL,  " +
                " FMODIFYCONTENT_TAG  NCLOB,  " +
                " FMODIFYFIELDS  varchar(1020) DEFAULT ' ', " +
                " FMODIFYBILLNO  varchar(255) DEFAULT ' '" +
                ");";
    }

    /**
     * The guarded ADDs of FNAME and FFROMUSERNAME come before the unconditional p_AlterColumn
     * calls on T_MSG_CHANNEL, so those columns exist when they are widened to VARCHAR(230); the
     * p_AlterColumn calls repeat on every run.
     */
    private String[] getMsgChannelScript() {
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FTLS') \n" +
                        " ALTER TABLE T_MSG_CHANNEL ADD (FTLS CHAR(1) DEFAULT '0' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FNAME') \n" +
                        " ALTER TABLE T_MSG_CHANNEL ADD (FNAME VARCHAR(100) DEFAULT ' ' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FFROMUSERNAME') \n" +
                        " ALTER TABLE T_MSG_CHANNEL ADD (FFROMUSERNAME VARCHAR(100) DEFAULT ' ' NOT NULL );",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL_L', 'FNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL_L', 'FFROMUSERNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL', 'FNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "EXEC p_AlterColumn 'T_MSG_CHANNEL', 'FFROMUSERNAME', 'VARCHAR(230)', 'NOT NULL', '0100', ''' ''';",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FCONFIG') \n" +
                        " ALTER TABLE T_MSG_CHANNEL ADD (FCONFIG VARCHAR(1000) DEFAULT ' ' NOT NULL );",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MSG_CHANNEL' AND KSQL_COL_NAME ='FLOGENABLE') \n" +
                        " ALTER TABLE T_MSG_CHANNEL ADD (FLOGENABLE CHAR(1) DEFAULT '0' NOT NULL );"
        };
    }

    /**
     * 表结构修复
     */
    private class SchemaRepairer {

        /**
         * 重命名表名
         */
        public void modifyTableName(String oldTableName, String newTableName){
            // Delegates the rename straight to the shared DAO; repairLogTable catches whatever it
            // throws.
            dao.modifyTableName(oldTableName, newTableName);
        }
    }
}
