/*
 * The host's part for trying the module from a shell: loads the settings file into system
 * properties, applies the module's schema, writes the module settings (config.<key>) into its
 * settings table and the machines (machine.<id>=host,port,user,password) into T_MC_MACHINE, then
 * runs one command through SelfUpgradeController and prints its JSON.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.SelfUpgradeController;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

import org.apache.commons.io.IOUtils;

/**
 * Command-line entry point: args[0] is the settings file, args[1] the command, and any further
 * arguments go to run as that command's parameters.
 */
public class SelfUpgradeConsole {

    /**
     * Printed to stderr when fewer than two arguments are given. Also used as the message of the
     * IllegalArgumentException that run throws for an unknown command.
     */
    private static final String USAGE = "usage: <settings file> start [steps] [runningMode] | status <id> | running"
            + " | records <start> <limit> | segment-log <id> <processCode> | dm-list <id> | dm-content <id> <taskId>"
            + " | dm-log <taskId> | patch-description | validate <steps> | cancel <id>";

    public static void main(String[] args) throws Exception {
        // Both the settings file and a command are required; without them the process exits with
        // status 2 before anything is loaded or written.
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        // Copies -D properties named config.* or machine.* into the settings, so they are written
        // to the tables even when the file does not list them.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("config.") || key.startsWith("machine.")) {
                settings.setProperty(key, System.getProperty(key));
            }
        }
        // A -D property overrides the file's value for the same key: a file with config.x=1, run
        // with -Dconfig.x=2, stores 2. Only non-config keys, machine.* included, also become
        // system properties; config.* values go to the settings table alone.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
            if (!key.startsWith("config.")) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        // The schema script runs before any row is written, so the tables it creates exist for the
        // REPLACE statements below.
        try (InputStream in = SelfUpgradeConsole.class.getResourceAsStream("/selfupgrade.sql")) {
            DB.executeScript(DBRoute.base, IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("config.")) {
                // The config. prefix is stripped, so config.x is stored under FKEY x. REPLACE INTO
                // overwrites a row that clashes on a unique key instead of adding a second one.
                DB.execute(DBRoute.base, "REPLACE INTO T_MC_SELFUPGRADE_CONFIG (FKEY, FVALUE) VALUES (?, ?)",
                        new Object[]{key.substring("config.".length()), settings.getProperty(key)});
            } else if (key.startsWith("machine.")) {
                // The limit of 4 keeps commas inside the password: "h,22,u,p,w" gives host h, port
                // 22, user u, password "p,w". Fewer than four fields fails at machine[3], and a
                // non-numeric port or id fails to parse.
                String[] machine = settings.getProperty(key).split(",", 4);
                DB.execute(DBRoute.base, "REPLACE INTO T_MC_MACHINE (FID, FHOST, FPORT, FUSER, FPASSWORD) VALUES (?, ?, ?, ?, ?)",
                        new Object[]{Long.parseLong(key.substring("machine.".length())), machine[0], Integer.parseInt(machine[1]), machine[2], machine[3]});
            }
        }
        // The command's result is printed as one JSON document after any progress lines that run
        // writes itself.
        System.out.println(JSON.toJSONString(run(args[1], Arrays.copyOfRange(args, 2, args.length))));
        // The upgrade and the cancel watch run on non-daemon pool threads.
        System.exit(0);
    }

    /**
     * a holds the arguments after the command. A missing argument fails with an index error, and a
     * non-numeric one fails to parse.
     */
    private static Object run(String command, String[] a) throws InterruptedException {
        switch (command) {
            case "start":
                JSONObject request = new JSONObject();
                // Steps are one comma-separated argument, e.g. "a,b" becomes ["a","b"]. With no
                // argument the list is empty, and runningMode is null when its argument is absent.
                request.put("steps", new ArrayList<>(Arrays.asList(a.length > 0 ? a[0].split(",") : new String[0])));
                request.put("runningMode", a.length > 1 ? a[1] : null);
                long updateId = SelfUpgradeController.startUpgrade(request);
                System.out.println("update id " + updateId);
                // Integer.MAX_VALUE polls make this wait in practice until the record leaves
                // RUNNING.
                return waitWhileRunning(updateId, Integer.MAX_VALUE);
            case "status":
                return SelfUpgradeController.getStatusLog(Long.parseLong(a[0]));
            case "running":
                return SelfUpgradeController.getRunningLog();
            case "records":
                JSONObject records = new JSONObject();
                records.put("count", SelfUpgradeController.getUpgradeRecordCount());
                // a[0] and a[1] are the start offset and page size passed to listUpgradeRecord;
                // the total count is returned alongside the page.
                records.put("records", SelfUpgradeController.listUpgradeRecord(Integer.parseInt(a[0]), Integer.parseInt(a[1])));
                return records;
            case "segment-log":
                return SelfUpgradeController.getSegmentLog(Long.parseLong(a[0]), a[1]);
            case "dm-list":
                return SelfUpgradeController.listDMLog(Long.parseLong(a[0]));
            case "dm-content":
                return SelfUpgradeController.getDMContentLog(Long.parseLong(a[0]), Long.parseLong(a[1]));
            case "dm-log":
                return SelfUpgradeController.getDMLog(Long.parseLong(a[0]));
            case "patch-description":
                return SelfUpgradeController.getPatchDescription();
            case "validate":
                JSONObject validate = new JSONObject();
                // Steps are parsed the same way as for start, but only validated; no upgrade is
                // launched.
                validate.put("steps", new ArrayList<>(Arrays.asList(a.length > 0 ? a[0].split(",") : new String[0])));
                return SelfUpgradeController.upgradeValidate(validate);
            // The wait after cancel is bounded to 20 polls, about 10 s, so the command returns
            // even if the record is still RUNNING.
            case "cancel":
                SelfUpgradeController.cancelUpgrade(Long.parseLong(a[0]));
                // The process that runs the upgrade marks it CANCELED; one that is gone has its
                // record marked FAILURE by this process's signal listener after 2 s.
                return waitWhileRunning(Long.parseLong(a[0]), 20);
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    /** Polls the status record every 500 ms, at most the given number of times, while it is RUNNING. */
    private static JSONObject waitWhileRunning(long updateId, int polls) throws InterruptedException {
        JSONObject status = SelfUpgradeController.getStatusLog(updateId);
        // The status is read once before the loop. With polls = 20 there are at most 20 sleeps (10
        // s) and 21 reads. The last status is returned, and it can still be RUNNING when the limit
        // is reached.
        for (int i = 0; i < polls && UpgradeStatus.Status.RUNNING.name().equals(status.getString("status")); i++) {
            Thread.sleep(500);
            status = SelfUpgradeController.getStatusLog(updateId);
        }
        return status;
    }
}
