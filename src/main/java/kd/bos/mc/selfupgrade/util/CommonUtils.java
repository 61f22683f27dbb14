/*
 * Static helpers for the self-upgrade flow: random numeric IDs, path and URL normalisation,
 * separator joining, fetching a file from the first usable of several comma-separated sources,
 * copying, and formatting byte counts as grouped kilobytes. The path helpers build on each other:
 * getTruePath relies on getPathString, while getUrlPath and getPath finish with getCorrectPath,
 * which collapses every run of slashes and backslashes into one separator. The only shared state
 * is the SecureRandom instance and the ID length constant, both fixed at class load.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class CommonUtils {
    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * id 长度
     */
    private static final int ID_LENGTH = ("" + Long.MAX_VALUE).length();

    /**
     * 随机生成对象
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String KEY_SKIP_WEBAPP = "mc.selfupgrade.skipwebapp";

    /**
     * 是否跳过webapp
     */
    public static boolean skipWebapp() {
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true"
        // ignoring case; an absent property gives false.
        return Boolean.getBoolean(KEY_SKIP_WEBAPP);
    }


    /**
     * 生成随机id，长度19
     *
     * @return long
     */
    public static Long createRandomID() {

        // 最小长度： 13, 剩余短的位数随机获取
        StringBuilder idFlag = new StringBuilder();

        // 前13位为当前时间戳
        String time = String.valueOf(System.currentTimeMillis());
        // The timestamp fills the front and random digits pad to 19; a 13-digit timestamp leaves 6
        // random digits.
        idFlag.append(time);

        // 短的部分
        int size = ID_LENGTH - time.length();
        String sources = "0123456789";
        for (int i = 0; i < size; ++i) {
            idFlag.append(sources.charAt(RANDOM.nextInt(sources.length())));
        }
        return Long.valueOf(idFlag.toString());
    }

    /**
     * 用分隔符连接字符串数组
     *
     * @param separator 分隔符
     * @param strings   字符串数组
     * @return String
     */
    public static String joinWithSeparator(String separator, String... strings) {
        // Zero strings give "" and a single string is returned untouched; with two or more, empty
        // entries are dropped and one trailing separator is removed from each, e.g. ("/", "a/",
        // "", "b") gives "a/b".
        if (strings.length < 1) {
            return "";
        }
        if (strings.length == 1) {
            return strings[0];
        }
        StringJoiner joiner = new StringJoiner(separator);
        for (String string : strings) {
            if (!StringUtils.isEmpty(string)) {
                string = StringUtils.removeEnd(string, separator);
                joiner.add(string);
            }
        }
        return joiner.toString();
    }

    public static final String WINDOWS_START_FILE_FLAG = "file://";
    public static final String PROTOCOL_REGEX = "(file|http|https):[\\\\/]+";

    public static boolean isWindowsLoaclPath(String patchWarehousePath) {
        boolean isWindowsLoaclPath = false;
        if (StringUtils.isNotEmpty(patchWarehousePath)
                && patchWarehousePath.toLowerCase().contains(WINDOWS_START_FILE_FLAG)) {
            isWindowsLoaclPath = true;
        }
        if (!isWindowsLoaclPath && patchWarehousePath.contains("\\\\")) {
            isWindowsLoaclPath = true;
        }
        return isWindowsLoaclPath;
    }

    public static String getTruePath(String path) {
        String s = CommonUtils.getPathString(path);
        if (StringUtils.isNotEmpty(path)) {
            s = s.replaceFirst(WINDOWS_START_FILE_FLAG, "");
        }
        return s;
    }

    /**
     * A missing trailing separator is added in the style the path already uses: backslash if any
     * is present, else slash, else the platform separator; e.g. C:\app becomes C:\app\.
     */
    public static String getPathString(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            String flag = File.separator;
            if (path.contains("\\")) {
                flag = "\\";
            } else if (path.contains("/")) {
                flag = "/";
            }
            return path + flag;
        }
        return path;
    }

    /**
     * Trims and guarantees one trailing slash; null stays null.
     */
    public static String urlFormat(String origin) {
        if (Objects.isNull(origin)) {
            return null;
        }
        String trim = origin.trim();
        return trim.endsWith("/") ? trim : trim + "/";
    }


    /**
     * url获取正确的路径
     *
     * @param path path
     * @return String
     */
    public static String getUrlPath(String path) {
        return getUrlPath(path, "");
    }


    /**
     * url获取正确的路径
     *
     * @param path   path
     * @param suffix suffix
     * @return String
     */
    public static String getUrlPath(String path, String suffix) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        // The pattern matches file, http or https followed by any run of slashes or backslashes,
        // and find locates the first such match anywhere in the path.
        Pattern pattern = Pattern.compile(PROTOCOL_REGEX);
        Matcher matcher = pattern.matcher(path);
        if (!matcher.find()) {
            return path;
        }
        String protocol = matcher.group();
        return protocol + getCorrectPath(matcher.replaceFirst(""), "/") + suffix;
    }


    /**
     * 获取目录的标准路径
     *
     * @param path 路径
     * @return String
     */
    public static String getDirPath(String path) {
        return getPath(path, false, false);
    }


    /**
     * 获取标准路径
     *
     * @param path         path
     * @param isFile       isFile
     * @param withProtocol withProtocol
     * @return String
     */
    public static String getPath(String path, boolean isFile, boolean withProtocol) {
        if (kd.bos.util.StringUtils.isEmpty(path)) {
            return path;
        }
        if (!withProtocol) {
            path = path.replaceAll(PROTOCOL_REGEX, kd.bos.util.StringUtils.getEmpty());
        }
        // On Linux, opt//app gets a trailing separator and getCorrectPath then yields opt/app/.
        if (!isFile && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + File.separator;
        }
        return getCorrectPath(path, null);
    }

    /**
     * 获取正确路径
     *
     * @param path      路径
     * @param separator 分隔符
     * @return String
     */
    public static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // quoteReplacement is needed because a backslash separator would otherwise be read as an
        // escape in the replacement string.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }


    /**
     * 从逗号分隔的地址列表下载文件到保存路径
     *
     * @param urlStrs  下载路径
     * @param savePath 保存路径
     * @param fileName 文件名
     * @param override 是否覆盖
     * @return long
     * @throws Exception exception
     */
    public static long download(String urlStrs, String savePath, String fileName, boolean override)
            throws Exception {
        // Stays 0 when an existing file is kept without override, or when every source is skipped
        // as a 404 or a missing local file.
        long downloadSize = 0;
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            logger.info("path not exist,create it");
            // 创建目录
            if (!saveDir.mkdirs()) {
                throw new Exception(String.format("mkdirs error：%s", savePath));
            }
        }
        // getName strips any directory part from fileName, so the file always lands directly
        // inside saveDir.
        File file = new File(saveDir, FilenameUtils.getName(fileName));
        logger.info(file.getAbsolutePath());
        if (file.exists() && !override) {
            logger.info(String.format("%s 存在,不覆盖!", file.getAbsolutePath()));
            return downloadSize;
        }
        // 准备文件
        String[] urlStrArray = urlStrs.split(",");
        // split drops trailing empty strings, so an input such as "," or ",," yields an empty
        // array and fails here, while "" yields one empty entry that reaches the unknown-protocol
        // error below.
        if (urlStrArray.length <= 0) {
            throw new Exception("The Appstore Zip url can not be empty.");
        }
        // Sources are tried in order; an http 404 or a missing local file moves on to the next,
        // while an empty entry or unknown scheme throws at once and later entries are not tried.
        for (String urlStr : urlStrArray) {
            logger.info(urlStr);
            URL url;
            if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("http://")) {
                url = new URL(urlStr);
                // 串流方式
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                // 返回404时继续尝试下一个地址
                if (conn.getResponseCode() == 404) {
                    continue;
                }

                try (InputStream inputStream = conn.getInputStream()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        logger.info("write inputstream to filestream");
                        // 得到输入流写入并获取大小
                        downloadSize = IOUtils.copy(inputStream, fos);
                        logger.info("filestream flush ");
                        fos.flush();
                        logger.info(String.format("info:%s download success", url));
                    }
                }
                break;
            } else if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("https://")) {
                logger.info("download resource file with https protocol. url is:{}", urlStr);
                HttpsHelper httpsHelper = new HttpsHelper(urlStr);
                httpsHelper.download(file.getAbsolutePath());
                // The reported size is taken from the saved file's length on disk rather than from
                // a byte count of the transfer.
                downloadSize = file.length();
                logger.info("download resource file success. path:{}", file.getAbsolutePath());
            } else if (StringUtils.isNotEmpty(urlStr) && (urlStr.startsWith("file://") || urlStr.startsWith("file:\\\\"))) {
                urlStr = urlStr.replaceFirst("file:[/\\\\]+", "");
                File sourceFile = new File(urlStr);
                if (!sourceFile.exists()) {
                    continue;
                }
                CommonUtils.copy(urlStr, file.getAbsolutePath());
                downloadSize = file.length();
                logger.info(String.format("info:%s download success", sourceFile));
                break;
            } else {
                throw new Exception("Unknown download protocol.");
            }
        }
        return downloadSize;
    }


    /**
     * Empty source or target paths raise FileNotFoundException; a source not starting with http is
     * copied as a local file, otherwise its URL stream is written to the target.
     */
    public static void copy(String src, String des) throws IOException {
        if (StringUtils.isEmpty(src)) {
            throw new FileNotFoundException(
                    ResManager.loadKDString("源文件路径为空", "CommonUtils_0",
                            "bos-mc-selfupgrade"));
        }
        if (StringUtils.isEmpty(des)) {
            throw new FileNotFoundException(
                    ResManager.loadKDString("目标文件路径为空", "CommonUtils_1",
                            "bos-mc-selfupgrade"));
        }
        logger.info(String.format("源路径：%s，目标路径：%s，正在复制......", src, des));
        if (!src.startsWith("http")) {
            FileUtils.copyFile(new File(src), new File(des));
            return;
        }
        try (InputStream is = new URL(src).openStream();
             FileOutputStream fos = new FileOutputStream(des)) {
            IOUtils.copy(is, fos);
        }
    }


    /**
     * 获取文件大小字符串
     *
     * @param size size
     * @return String
     */
    public static String getFileSizeKB(long size) {
        // Sizes under 1024 bytes give "<1"; otherwise the size is floor-divided to KB and grouped
        // by thousands by reversing the digits, cutting them into threes, joining with commas and
        // reversing back, e.g. 1300000000 bytes gives 1269531 KB, reversed 1359621, chunks
        // 135,962,1, and finally 1,269,531.
        String result;
        if (size < 1024) {
            result = "<1";
        } else {
            BigDecimal bigSize = new BigDecimal(size);
            int kbSize = bigSize.divide(new BigDecimal(1024), RoundingMode.DOWN).intValue();
            String kb = String.valueOf(kbSize);
            String kbReverse = StringUtils.reverse(kb);
            char[] chars = kbReverse.toCharArray();
            int len = chars.length;
            List<String> nums = new ArrayList<>();
            StringBuilder num = new StringBuilder();
            for (int i = 0; i < len; i++) {
                num.append(chars[i]);
                if ((i + 1) % 3 == 0) {
                    nums.add(num.toString());
                    num = new StringBuilder();
                }
            }
            if (num.length() > 0) {
                nums.add(num.toString());
            }
            result = StringUtils.reverse(String.join(",", nums));
        }

        return result;
    }

}
