/*
 * Downloads one http or https URL to a file. Any reply other than 200 is an IOException.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * One instance per URL; download can be called again with another target path.
 */
public class HttpsHelper {

    private final String url;

    public HttpsHelper(String url) {
        this.url = url;
    }

    public void download(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect, and at most sixty seconds of silence while reading.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Checked before the body is read, so no error page is written to the file.
                throw new IOException(String.format("download %s failed, HTTP status %d", url, code));
            }
            try (InputStream in = connection.getInputStream()) {
                // Creates missing parent directories and replaces an existing file.
                FileUtils.copyInputStreamToFile(in, new File(path));
            }
        } finally {
            // Runs on both success and failure.
            connection.disconnect();
        }
    }
}
