/*
 * Carries out file-server operations as HTTP calls to a base URL taken from the mc_nginx_server
 * property. Each operation posts to its own suffix, such as "unzip/" or "copy/". Copy, move and
 * unzip send a JSON body with filename, srcpath and dstpath. Uploads are multipart POSTs with the
 * target path in the query string, and directories are walked recursively file by file. Failures
 * differ by method: some log and return an empty string, while others throw.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.HttpsHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class OpenrestyOperation implements ServerOperation {

    private final static Logger logger = LoggerFactory.getLogger(OpenrestyOperation.class);

    private final String server;
    private final String rootPath;

    private static final String FILE_NAME = "filename";
    private static final String SRC_PATH = "srcpath";
    private static final String DST_PATH = "dstpath";
    private static final int STATUS_CODE_SUCCESS = 200;

    public OpenrestyOperation() {
        // Operation URLs are built by appending a suffix such as "unzip/" straight to this value.
        String nginxServer = CommonUtils.urlFormat(System.getProperty("mc_nginx_server"));
        // The reachability probe runs only when the property is set; with no value the check is
        // skipped and server stays empty.
        if (StringUtils.isNotEmpty(nginxServer) && !connect(nginxServer)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("mc_nginx_server: %s 无法链接, 请检查相关配置", "OpenrestyOperation_0", "bos-mc-selfupgrade", new Object[0]), nginxServer));
        }
        String mcRootPath = System.getProperty("mc_nginx_rootpath");
        // Falls back to "/kingdee/mcserver/" when mc_nginx_rootpath is unset or empty.
        this.rootPath = StringUtils.isNotEmpty(mcRootPath) ? mcRootPath : "/kingdee/mcserver/";
        this.server = nginxServer;
    }

    @Override
    public String unzip(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        // Returns the response body. A failed request gives an empty string instead of an
        // exception, because postJSON swallows errors.
        return postJSON(server + "unzip/", fileName, srcPath, dstPath);
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return postJSON(server + "copy/", fileName, srcPath, dstPath);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return postJSON(server + "mv/", fileName, srcPath, dstPath);
    }

    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {
        Map<String, String> params = new HashMap<>();
        params.put("path", dstPath);

        // A plain file is sent in one request; exceptions are wrapped, and a non-200 reply returns
        // an empty string.
        if (file.isFile()) {
            try {
                return postFileWithParams(file, server + "upload/", params);
            } catch (Exception e) {
                throw new ServerOperationException("upload2Server error.", e);
            }
        }

        // listFiles returns null for a path that is not a readable directory; that case and an
        // empty directory both give an empty string.
        File[] files = file.listFiles();
        if (files == null || files.length == 0) return StringUtils.getEmpty();

        // Only the directory's contents are sent, not its own name. With /x as target, dir/a.txt
        // goes to "/x" and dir/sub/b.txt to "/x/sub/". Replies from the recursive calls are
        // discarded.
        for (File subFile : files) {
            if (subFile.isFile()) {
                // The regex "\\\\" matches one backslash, so Windows-style separators become "/".
                upload2Server(subFile, dstPath.replaceAll("\\\\", "/"));
            } else {
                upload2Server(subFile, dstPath + "/" + subFile.getName() + "/");
            }
        }
        return StringUtils.getEmpty();
    }

    @Override
    public void mkdir(String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);
        try {
            // Unlike postJSON, a failure here is rethrown as ServerOperationException.
            HttpClientUtils.postjson(server + "mkdir/", null, JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new ServerOperationException("mkdir error.", e);
        }
    }

    /**
     * Always true, so callers never create a directory just because this check failed.
     */
    @Override
    public boolean existsDirectory(String dstPath) {
        // 使用nginx作为服务器时，假设存在目录
        return true;
    }

    @Override
    public void clearTempDir(String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);
        try {
            // The log shows dstPath plus "/temp/", while the request sends dstPath alone; errors
            // are only logged.
            logger.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
            HttpClientUtils.postjson(server + "clear/", null, JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            // An IOException from the download is reported as a bad address configuration through
            // IllegalArgumentException.
            new HttpsHelper(srcPath).download(new File(dstPath).getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException(ResManager.loadKDString("地址配置错误", "OpenrestyOperation_1", "bos-mc-selfupgrade", new Object[0]), e);
        }
    }

    @Override
    public Server type() {
        return Server.OPENRESTY;
    }

    @Override
    public void close() {
        // 不需关闭连接
    }

    public String getServer() {
        return server;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Returns the response body on success and an empty string after logging any exception.
     */
    private String postJSON(String url, String fileName, String srcPath, String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(FILE_NAME, fileName);
        params.put(SRC_PATH, srcPath);
        params.put(DST_PATH, dstPath);
        try {
            return HttpClientUtils.postjson(url, null, JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return StringUtils.getEmpty();
        }
    }

    private String postFileWithParams(File file, String url, Map<String, String> params) throws IOException {
        // try-with-resources closes the response after its body has been read.
        try (CloseableHttpResponse closeableHttpResponse = postFile(file, url, params)) {
            if (closeableHttpResponse.getStatusLine().getStatusCode() == STATUS_CODE_SUCCESS) {
                return EntityUtils.toString(closeableHttpResponse.getEntity());
            }
            logger.error("post file response status code not success. response is{}", EntityUtils.toString(closeableHttpResponse.getEntity()));
            return StringUtils.getEmpty();
        }
    }

    /**
     * Post File Given params and file by path
     *
     * @param file The File
     * @param url The URI
     * @param params The Key-Value parameters
     * @return return HTTP Response
     * @throws IOException exception when IO
     */
    private CloseableHttpResponse postFile(File file, String url, Map<String, String> params) throws IOException {
        CloseableHttpClient client = HttpClients.createDefault();
        // The params become a query string appended to the normalized URL, and the file goes in
        // the multipart part named "file".
        HttpPost post = new HttpPost(CommonUtils.getPathString(url) + parseParams(params));
        FileBody fileBody = new FileBody(file);
        HttpEntity entity = MultipartEntityBuilder.create().addPart("file", fileBody).build();
        // 设置请求数据字段和文件
        post.setEntity(entity);
        return client.execute(post);
    }

    /**
     * Each entry becomes key=value&, and the trailing '&' is cut off: {path=/x/} becomes
     * "?path=/x/". Values go in as given. A null or empty map gives "".
     */
    private String parseParams(Map<String, String> params) {
        if (Objects.isNull(params) || params.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Only HTTP 200 counts as reachable. The connect timeout is 10 seconds, and any exception is
     * logged and returns false.
     */
    public final boolean connect(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            return HttpURLConnection.HTTP_OK == connection.getResponseCode();
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
    }
}
