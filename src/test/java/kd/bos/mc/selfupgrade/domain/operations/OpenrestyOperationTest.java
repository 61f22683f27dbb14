/*
 * Drives OpenrestyOperation over HTTP against the Openresty stand-in: an uploaded archive is
 * unpacked where asked, a directory upload keeps its sub-folder layout, and an unreachable
 * mc_nginx_server is refused by the constructor.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import openresty.OpenrestyServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenrestyOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OpenrestyServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back.
        server = OpenrestyServer.start(0);
        // OpenrestyOperation finds the server through the mc_nginx_server property, so the
        // property is set before any operation is built.
        System.setProperty("mc_nginx_server", "http://localhost:" + server.getPort());
    }

    @After
    public void stop() {
        // Stopping the server and clearing the property after each test gives every test its own
        // server. In the unreachable-server test the server has already been stopped once before
        // this runs.
        server.stop();
        System.clearProperty("mc_nginx_server");
    }

    @Test
    public void uploadedZipIsUnzippedWhereAsked() throws Exception {
        File zip = tmp.newFile("web.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("web/index.html"));
            out.write("<html/>".getBytes(StandardCharsets.UTF_8));
        }
        // The target directory is on the local disk under the temporary folder, and the server
        // writes into it.
        String dst = tmp.getRoot() + "/static";
        OpenrestyOperation operation = new OpenrestyOperation();
        // The upload places the archive in dst as web.zip. Unzip is then given an empty name and
        // the archive's full path, and it unpacks into dst.
        operation.upload2Server(zip, dst);
        operation.unzip("", dst + "/web.zip", dst);
        // The entry web/index.html lands under dst with its folder kept.
        assertEquals("<html/>", read(new File(dst, "web/index.html")));
    }

    @Test
    public void directoryUploadKeepsSubFolders() throws Exception {
        File dir = tmp.newFolder("dir");
        FileUtils.write(new File(dir, "a.txt"), "a", StandardCharsets.UTF_8);
        // b.txt sits two folders down, so the upload must recreate sub/deep under dst.
        FileUtils.write(new File(dir, "sub/deep/b.txt"), "b", StandardCharsets.UTF_8);
        String dst = tmp.getRoot() + "/up";
        new OpenrestyOperation().upload2Server(dir, dst);
        assertEquals("a", read(new File(dst, "a.txt")));
        assertEquals("b", read(new File(dst, "sub/deep/b.txt")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unreachableServerIsRefused() {
        // With the server already stopped, the constructor must throw IllegalArgumentException.
        server.stop();
        new OpenrestyOperation();
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }
}
