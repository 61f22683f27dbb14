/*
 * Stand-in for the platform's HTTP helper: posts a JSON body and returns the reply body; a reply
 * other than 200 is an error.
 */
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        if (header != null) {
            header.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(url + " answered " + response.getStatusLine() + ": " + body);
            }
            return body;
        }
    }
}
