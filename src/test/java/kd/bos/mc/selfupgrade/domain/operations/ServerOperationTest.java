/*
 * Drives LinuxOperation over SSH against the in-process SSH stand-in (exec through /bin/sh -c,
 * sftp on the local file system) and WindowsOperation on file:// paths: uploads land where asked
 * and archives unpack there, a failing command or a missing machine is an exception, and ZipUtils
 * refuses an entry that escapes its target; the static resource check probes a Linux path over SSH.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.SelfUpgradeController;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.util.ZipUtils;
import kd.bos.mc.selfupgrade.util.linux.SSH;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sshd.LocalSshServer;

public class ServerOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One SSH server and one machine row serve every test of the class; stop removes both.
     */
    private static SshServer sshd;
    private static long machineId;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes a free port, and user mc with password secret must match the machine row
        // written below.
        sshd = LocalSshServer.start(0, "mc", "secret");
        DB.executeScript(DBRoute.base, FileUtils.readFileToString(new File("src/main/resources/selfupgrade.sql"), StandardCharsets.UTF_8));
        // The machine row carries the SSH server's host, port and credentials, and SSH(machineId)
        // looks the machine up by this id.
        machineId = DB.genLongId("T_MC_MACHINE");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_MACHINE (FID, FHOST, FPORT, FUSER, FPASSWORD) VALUES (?, ?, ?, ?, ?)",
                new Object[]{machineId, "localhost", sshd.getPort(), "mc", "secret"});
    }

    @AfterClass
    public static void stop() throws Exception {
        // Removes the machine row this class added before the server goes down.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_MACHINE WHERE FID = ?", new Object[]{machineId});
        sshd.stop();
    }

    @Test
    public void linuxUploadsAndUnzipsWhereAsked() throws Exception {
        // The entry's content equals its own name, which the read after the block checks.
        File zip = zip("web.zip", "web/js/a.js");
        File dir = tmp.newFolder("dir");
        write(new File(dir, "sub/deep/b.txt"), "b");
        // The root holds a space and an apostrophe, so every path passed into a shell command must
        // be quoted correctly for this test to pass.
        String root = tmp.getRoot() + "/it's remote";
        // LinuxOperation is closed by try-with-resources when the block ends.
        try (LinuxOperation operation = new LinuxOperation(new SSH(machineId))) {
            operation.upload2Server(zip, root + "/static");
            operation.upload2Server(dir, root + "/up");
            // As with Openresty, an empty name together with the archive's full path unpacks into
            // the target.
            operation.unzip("", root + "/static/web.zip", root + "/site");
            // existsDirectory must answer true for the unpacked web/js and false for a path that
            // was never made.
            assertTrue(operation.existsDirectory(root + "/site/web/js"));
            assertFalse(operation.existsDirectory(root + "/none"));
        }
        // Checked on the local disk after close, since the remote paths are this machine's own
        // files.
        assertEquals("web/js/a.js", read(new File(root, "site/web/js/a.js")));
        assertEquals("b", read(new File(root, "up/sub/deep/b.txt")));
    }

    @Test
    public void linuxFailuresAreExceptions() {
        try (LinuxOperation operation = new LinuxOperation(new SSH(machineId))) {
            // Unzipping an archive that does not exist must throw ServerOperationException whose
            // message names it; the message is also used as the assertion text.
            operation.unzip("missing.zip", tmp.getRoot().getPath(), tmp.getRoot() + "/out");
            fail();
        } catch (ServerOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.zip"));
        }
        try {
            // The id -1 matches no machine row, so building SSH must throw SelfUpgradeException.
            new SSH(-1L);
            fail();
        } catch (SelfUpgradeException expected) {
            // no such machine
        }
    }

    @Test
    public void windowsWorksOnFilePaths() throws Exception {
        File zip = zip("web.zip", "web/index.html");
        String root = "file://" + tmp.getRoot();
        WindowsOperation operation = new WindowsOperation();
        operation.unzip("web.zip", root, root + "/site");
        operation.copy("web.zip", root, root + "/copy");
        assertEquals("web/index.html", read(new File(tmp.getRoot(), "site/web/index.html")));
        // Unzip leaves the source archive in place.
        assertTrue(zip.isFile());
        assertTrue(new File(tmp.getRoot(), "copy/web.zip").isFile());
    }

    @Test
    public void linuxStaticResourceCheckProbesThePathOverSsh() throws Exception {
        // The appstore path is a Linux path, the static resource machine is the SSH machine, and
        // the resource path lies in the temporary folder on this machine.
        config("mcappstorepath", "/srv/appstore/");
        config("mcstaticresourcemachine", String.valueOf(machineId));
        config("mcstaticresourcepath", tmp.getRoot() + "/static/");
        JSONObject args = new JSONObject();
        // Validation must succeed when the directory can be made over SSH, and it must leave no
        // validate_test file behind.
        assertTrue(SelfUpgradeController.upgradeValidate(args).getBooleanValue("success"));
        assertFalse(new File(tmp.getRoot(), "static/validate_test").exists());
        // a directory cannot be made below a plain file
        config("mcstaticresourcepath", tmp.newFile("plain") + "/static/");
        assertFalse(SelfUpgradeController.upgradeValidate(args).getBooleanValue("success"));
    }

    private static void config(String key, String value) {
        DB.execute(DBRoute.base, "REPLACE INTO T_MC_SELFUPGRADE_CONFIG (FKEY, FVALUE) VALUES (?, ?)", new Object[]{key, value});
    }

    @Test
    public void zipEntryEscapingTargetIsRejected() throws Exception {
        // The entry ../evil.txt would resolve one level above out, into the temporary root.
        File zip = zip("evil.zip", "../evil.txt");
        try {
            // Unzip must throw IOException here, and the check in the catch confirms that nothing
            // was written above out.
            ZipUtils.unzip(zip, tmp.getRoot() + "/out", true);
            fail();
        } catch (IOException expected) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }

    /**
     * Each entry's content is its own name.
     */
    private File zip(String name, String entry) throws IOException {
        // newFile creates an empty file, and the zip stream then fills it.
        File zip = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static void write(File file, String text) throws IOException {
        FileUtils.write(file, text, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
