/*
 * Runs upgrades through SelfUpgradeController as the host does, with an in-process ZooKeeper, the
 * deploy-service stand-in and a patch warehouse written under target/: a whole upgrade and its
 * records and logs, a failed deploy, a profile or webapp missing from the warehouse, a cancel of
 * an upgrade in this process and of one left running by a lost process.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SelfUpgradeControllerTest {

    /**
     * All files of a test live under this folder in Maven's target directory, and it is emptied
     * before each test, so nothing left by an earlier test can satisfy a file assertion.
     */
    private static final File ROOT = new File("target/selfupgrade-test");
    /**
     * One ZooKeeper server serves every test of the class; start opens it once and stop closes it.
     */
    private static TestingServer zookeeper;

    @BeforeClass
    public static void start() throws Exception {
        // Passing true starts the server at once on a free port, and its connect string is
        // published through mc.zookeeper.address before any test starts an upgrade.
        zookeeper = new TestingServer(true);
        System.setProperty("mc.zookeeper.address", zookeeper.getConnectString());
        // Runs the self-upgrade schema script from main resources once for the whole class, before
        // any test writes config rows or upgrade records.
        DB.executeScript(DBRoute.base, FileUtils.readFileToString(new File("src/main/resources/selfupgrade.sql"), StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() throws Exception {
        zookeeper.close();
    }

    @Before
    public void warehouse() throws Exception {
        // Deleting ROOT first removes the previous test's warehouse, appstore and webapp, so the
        // checks on appstore/mc-core.zip and webapp/index.html only see what this test's upgrade
        // wrote.
        FileUtils.deleteDirectory(ROOT);
        // Only the cancel test sets mc.deploy.delay; clearing it here keeps its 30000 ms delay
        // away from the other tests.
        System.clearProperty("mc.deploy.delay");
        // The config rows are written again before every test, so each test starts from these four
        // values even after another test class has changed rows in the same table. Both warehouse
        // keys point at the folder that profile and the zip below fill.
        config("patchwarehouseurl", "file://target/selfupgrade-test/warehouse/");
        config("patchwarehousepath", "file://target/selfupgrade-test/warehouse/");
        config("mcappstorepath", "file://" + new File(ROOT, "appstore").getAbsolutePath() + "/");
        config("mcstaticresourcepath", "file://" + new File(ROOT, "webapp").getAbsolutePath() + "/");
        // This is the archive every profile lists as its webapp, holding one entry, index.html. It
        // is written before any profile, so the missing-profile test finds web.zip in the
        // warehouse but no profile.json.
        try (ZipOutputStream zip = new ZipOutputStream(FileUtils.openOutputStream(new File(ROOT, "warehouse/web.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void config(String key, String value) {
        DB.execute(DBRoute.base, "REPLACE INTO T_MC_SELFUPGRADE_CONFIG (FKEY, FVALUE) VALUES (?, ?)", new Object[]{key, value});
    }

    /** Writes profile.json with one DM per product, each package holding its name. */
    private static void profile(String version, boolean goodSecret, String... products) throws Exception {
        JSONArray dms = new JSONArray();
        for (String product : products) {
            // Each package is a plain text file, not a zip, whose whole content is the product
            // name; the profile refers to it by file name only.
            File file = new File(ROOT, "warehouse/" + product + ".zip");
            FileUtils.writeStringToFile(file, product, StandardCharsets.UTF_8);
            JSONObject dm = new JSONObject();
            dm.put("name", product);
            dm.put("file", file.getName());
            dm.put("productNumber", product);
            dm.put("productVersion", version);
            // With goodSecret the secret is the MD5 hex of the package's UTF-8 bytes, which are
            // just the product name written above; otherwise it is "0", which no 32-character MD5
            // hex digest can equal. The failed-deploy test passes false.
            dm.put("secret", goodSecret ? DigestUtils.md5Hex(product) : "0");
            dms.add(dm);
        }
        JSONObject profile = new JSONObject();
        profile.put("version", version);
        profile.put("description", "patch " + version);
        profile.put("dms", dms);
        // Every profile lists web.zip as its one webapp; the missing-webapp test appends help.zip
        // to this array afterwards.
        profile.put("webapps", JSON.parseArray("[{\"name\": \"web.zip\"}]"));
        FileUtils.writeStringToFile(new File(ROOT, "warehouse/profile.json"), profile.toJSONString(), StandardCharsets.UTF_8);
    }

    private static JSONObject waitFor(long updateId, String status) throws InterruptedException {
        JSONObject log = SelfUpgradeController.getStatusLog(updateId);
        // Polls at most 300 times, 100 ms apart, so it waits about 30 seconds before the assertion
        // below fails with the last status seen; it stops as soon as the status matches.
        for (int i = 0; i < 300 && !status.equals(log.getString("status")); i++) {
            Thread.sleep(100);
            log = SelfUpgradeController.getStatusLog(updateId);
        }
        assertEquals(status, log.getString("status"));
        return log;
    }

    private static String segmentStatus(JSONObject log, ProcessCode code) {
        // The log keeps its segments as a JSON array inside a string field, so the array is parsed
        // on each call. A segment matches on the enum name of the ProcessCode, and null comes back
        // when no segment has that code.
        for (Object o : JSON.parseArray(log.getString("segments"))) {
            if (code.name().equals(((JSONObject) o).getString("processCode"))) {
                return ((JSONObject) o).getString("status");
            }
        }
        return null;
    }

    @Test
    public void upgradeRunsEveryStageAndKeepsItsRecordsAndLogs() throws Exception {
        // mc-core is listed before bos-base, so the order check further down cannot pass just by
        // following the profile's order.
        profile("2.0.1", true, "mc-core", "bos-base");
        long updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        JSONObject log = waitFor(updateId, "SUCCESS");
        // A finished upgrade reports progress 100.
        assertEquals(100, log.getIntValue("progress"));
        assertTrue(new File(ROOT, "appstore/mc-core.zip").isFile());
        assertTrue(new File(ROOT, "webapp/index.html").isFile());
        // The DAO now holds the profile's version for mc-core.
        assertEquals("2.0.1", SelfUpgradeDao.getInstance().getVersion("mc-core"));

        // The first record of a page of one is expected to be this upgrade, the newest. The count
        // is only checked to be positive because records from the other tests stay in the table.
        assertEquals(updateId, SelfUpgradeController.listUpgradeRecord(0, 1).getJSONObject(0).getLongValue("id"));
        assertTrue(SelfUpgradeController.getUpgradeRecordCount() > 0);
        // Nothing is left running once the upgrade has finished.
        assertTrue(SelfUpgradeController.getRunningLog().isEmpty());
        assertFalse(SelfUpgradeController.getSegmentLog(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode()).isEmpty());
        JSONArray dms = SelfUpgradeController.listDMLog(updateId);
        // bos DMs are deployed before mc DMs
        assertEquals("bos-base", dms.getJSONObject(0).getString("name"));
        assertEquals("success", dms.getJSONObject(1).getString("status"));
        // The second DM, mc-core, supplies the task id by which both its content log and its
        // single DM log are looked up.
        long taskId = dms.getJSONObject(1).getLongValue("taskId");
        assertTrue(SelfUpgradeController.getDMContentLog(updateId, taskId).getString("content").contains("deployed"));
        assertEquals("success", SelfUpgradeController.getDMLog(taskId).getString("status"));
        // The description is read from the profile written at the start of this test.
        assertEquals("2.0.1", SelfUpgradeController.getPatchDescription().getString("version"));
    }

    @Test
    public void failedDeployFailsTheUpgradeAndKeepsTheVersion() throws Exception {
        // The bad secret on the only package is what this test uses to make its deploy fail.
        profile("2.0.2", false, "mc-broken");
        long updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        JSONObject log = waitFor(updateId, "FAILURE");
        // The failure is reported at the data center update segment, and the common config segment
        // is still WAITING, so the stage after the failed one did not start.
        assertEquals("FAILURE", segmentStatus(log, ProcessCode.DATACENTER_UPDATE));
        assertEquals("WAITING", segmentStatus(log, ProcessCode.COMMON_CONF_UPDATE));
        assertEquals("failure", SelfUpgradeController.listDMLog(updateId).getJSONObject(0).getString("status"));
        // No version is stored for a product whose deploy failed.
        assertEquals(null, SelfUpgradeDao.getInstance().getVersion("mc-broken"));
    }

    @Test
    public void profileOrWebappMissingFromTheWarehouseIsNotTakenFromAnEarlierRun() throws Exception {
        // copies that an earlier run left in the work directory
        File workDir = new File(System.getProperty("java.io.tmpdir"), "mc-selfupgrade");
        FileUtils.writeStringToFile(new File(workDir, "profile.json"), "{\"version\": \"old\"}", StandardCharsets.UTF_8);
        FileUtils.copyFile(new File(ROOT, "warehouse/web.zip"), new File(workDir, "help.zip"));
        // With no profile.json in the warehouse, the description must fail with "patch profile not
        // found" rather than return the old copy.
        try {
            SelfUpgradeController.getPatchDescription();
            fail();
        } catch (SelfUpgradeException e) {
            assertTrue(e.getMessage().startsWith("patch profile not found"));
        }
        // The warehouse now gets a profile whose webapps also name help.zip, a file that exists
        // only in the work directory and not in the warehouse.
        profile("2.0.4", true, "mc-help");
        File file = new File(ROOT, "warehouse/profile.json");
        JSONObject profile = JSON.parseObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        profile.getJSONArray("webapps").add(JSON.parseObject("{\"name\": \"help.zip\"}"));
        FileUtils.writeStringToFile(file, profile.toJSONString(), StandardCharsets.UTF_8);
        long updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        // The upgrade must fail at the static resource segment, and that segment's log must name
        // the missing help.zip.
        assertEquals("FAILURE", segmentStatus(waitFor(updateId, "FAILURE"), ProcessCode.STATIC_RESOURCE));
        assertTrue(SelfUpgradeController.getSegmentLog(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode()).toJSONString().contains("help.zip"));
    }

    @Test
    public void cancelStopsTheUpgradeRunningInThisProcess() throws Exception {
        // A 30000 ms deploy delay holds the single DM in deployment long enough for the cancel
        // below to arrive while it is still deploying.
        profile("2.0.3", true, "mc-slow");
        System.setProperty("mc.deploy.delay", "30000");
        long updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        // Waits up to about 30 seconds for the first DM log row, the sign that deployment has
        // begun, so the cancel hits a running deploy.
        for (int i = 0; i < 300 && SelfUpgradeController.listDMLog(updateId).isEmpty(); i++) {
            Thread.sleep(100);
        }
        SelfUpgradeController.cancelUpgrade(updateId);
        waitFor(updateId, "CANCELED");
        // The DM interrupted by the cancel is logged as terminate.
        assertEquals("terminate", SelfUpgradeController.listDMLog(updateId).getJSONObject(0).getString("status"));
    }

    @Test
    public void cancelOfAnUpgradeLeftRunningByALostProcessMarksItFailed() throws Exception {
        // A RUNNING status at 40 percent with one data center segment is written directly, and no
        // thread in this process works on it, as a process that was lost would leave it.
        UpgradeStatus status = new UpgradeStatus();
        status.setId(UpdateIdUtils.genUpdateId());
        status.setStatus(UpgradeStatus.Status.RUNNING);
        status.setProgress(40);
        status.setSegmentStatuses(new ArrayList<>(Collections.singletonList(new SegmentStatus(ProcessCode.DATACENTER_UPDATE))));
        UpgradeStatusLogger.create(status);
        // With no worker to stop, the cancel is expected to mark the upgrade FAILURE, keep its
        // progress at 40 and fail its segment as well.
        SelfUpgradeController.cancelUpgrade(status.getId());
        JSONObject log = waitFor(status.getId(), "FAILURE");
        assertEquals(40, log.getIntValue("progress"));
        assertEquals("FAILURE", segmentStatus(log, ProcessCode.DATACENTER_UPDATE));
    }
}
