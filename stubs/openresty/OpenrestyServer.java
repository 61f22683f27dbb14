/*
 * Stand-in for the Openresty file server of the console's deployment that OpenrestyOperation talks
 * to: an HTTP server on loopback doing the real file operations on this machine (unzip, copy, mv,
 * mkdir, clear of dstpath/temp/, multipart upload/?path=). Errors answer 500 with the message.
 */
package openresty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.mc.selfupgrade.util.ZipUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class OpenrestyServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILE_PART = Pattern.compile("name=\"file\".*?filename=\"([^\"]*)\"");

    private final HttpServer server;

    private OpenrestyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static OpenrestyServer start(int port) throws IOException {
        return new OpenrestyServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Openresty stand-in listening on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply = "{\"status\":\"ok\"}";
        try {
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            String op = ex.getRequestURI().getPath().replace("/", "");
            if ("upload".equals(op)) {
                String path = ex.getRequestURI().getQuery().replaceFirst("^path=", "");
                upload(body, ex.getRequestHeaders().getFirst("Content-Type"), path);
            } else if (!op.isEmpty()) {
                JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                String name = json.getOrDefault("filename", "").toString();
                File dst = new File(json.getOrDefault("dstpath", "").toString());
                File src = new File(json.getOrDefault("srcpath", "").toString(), name);
                switch (op) {
                    case "unzip":
                        ZipUtils.unzip(src, dst.getPath(), false);
                        break;
                    case "copy":
                        FileUtils.copyFile(src, new File(dst, name));
                        break;
                    case "mv":
                        Files.createDirectories(dst.toPath());
                        Files.move(src.toPath(), new File(dst, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        break;
                    case "mkdir":
                        Files.createDirectories(dst.toPath());
                        break;
                    case "clear":
                        File temp = new File(dst, "temp");
                        if (temp.isDirectory()) FileUtils.cleanDirectory(temp);
                        break;
                    default:
                        throw new IOException("unknown operation: " + op);
                }
            }
        } catch (Exception e) {
            code = 500;
            reply = e.toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Finds the part named "file" and writes its bytes; ISO-8859-1 maps bytes to chars one to one,
     * so string offsets are byte offsets.
     */
    private static void upload(byte[] body, String contentType, String path) throws IOException {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new IOException("no multipart boundary");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (int i = text.indexOf(delimiter); i >= 0 && !text.startsWith("--", i + delimiter.length()); ) {
            int data = text.indexOf("\r\n\r\n", i) + 4;
            int end = text.indexOf("\r\n" + delimiter, data);
            if (data < 4 || end < 0) break;
            Matcher m = FILE_PART.matcher(text.substring(i, data));
            if (m.find()) {
                File dir = new File(path);
                Files.createDirectories(dir.toPath());
                Files.write(new File(dir, m.group(1)).toPath(), Arrays.copyOfRange(body, data, end));
                return;
            }
            i = end + 2;
        }
        throw new IOException("no part named file");
    }
}
