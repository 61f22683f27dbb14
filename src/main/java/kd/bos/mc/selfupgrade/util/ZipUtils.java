/*
 * Unpacks a zip archive into a directory, creating it and any sub-directories. An entry whose path
 * would land outside the target directory is rejected. The archive is deleted afterwards only when
 * the caller asks for it.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ZipUtils {

    public static void unzip(File zip, String dstPath, boolean deleteZip) throws IOException {
        File dst = new File(dstPath).getCanonicalFile();
        FileUtils.forceMkdir(dst);
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dst, entry.getName()).getCanonicalFile();
                if (!target.toPath().startsWith(dst.toPath())) {
                    throw new IOException("zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        FileUtils.copyInputStreamToFile(in, target);
                    }
                }
            }
        }
        if (deleteZip) {
            FileUtils.forceDelete(zip);
        }
    }
}
