/*
 * Reads a patch profile: its version and description, its DMs (each package under the patch
 * warehouse URL) and its static resource archives, which are fetched into the work directory and
 * unpacked into the static resource path.
 */
package kd.bos.mc.selfupgrade.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.mc.selfupgrade.model.vo.Webapp;
import kd.bos.mc.selfupgrade.util.CommonUtils;

import org.apache.commons.io.FileUtils;

/**
 * Parses the profile once in the constructor. The getters read the parsed JSON, and
 * getStaticResources downloads again on every call.
 */
public class ProfileParser {

    private final JSONObject profile;
    private final String warehouseUrl;
    private final File workDir;

    /**
     * Package-private, so instances come from ProfileParserFactory, which has already fetched the
     * file.
     */
    ProfileParser(File profile, String warehouseUrl, File workDir) {
        try {
            // Reads the file as UTF-8 and wraps only an IOException; an exception from fastjson on
            // malformed JSON passes through unwrapped.
            this.profile = JSON.parseObject(FileUtils.readFileToString(profile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SelfUpgradeException("read patch profile error.", e);
        }
        this.warehouseUrl = warehouseUrl;
        this.workDir = workDir;
    }

    public JSONObject getWrappedDescription() {
        JSONObject result = new JSONObject();
        // A missing key gives a null value in the result.
        result.put("version", profile.getString("version"));
        result.put("description", profile.getString("description"));
        return result;
    }

    public List<DM> getDMs() {
        List<DM> dms = new ArrayList<>();
        for (Object o : profile.getJSONArray("dms")) {
            // Each element of dms must be a JSON object, or the cast throws ClassCastException.
            JSONObject item = (JSONObject) o;
            DM dm = item.toJavaObject(DM.class);
            // Joined without a separator, so the warehouse URL must end with a slash. For example,
            // "/data/patch/" and "dm1.zip" give "/data/patch/dm1.zip".
            dm.setDmUrl(warehouseUrl + item.getString("file"));
            dms.add(dm);
        }
        return dms;
    }

    public List<Webapp> getStaticResources() {
        // Resolved once and shared by every archive.
        String outputPath = CommonUtils.getTruePath(SelfParamsHelper.getInstance().getStaticResourcePath());
        List<Webapp> webapps = new ArrayList<>();
        for (Object o : profile.getJSONArray("webapps")) {
            String name = ((JSONObject) o).getString("name");
            long size;
            try {
                size = CommonUtils.download(warehouseUrl + name, workDir.getPath(), name, true);
            } catch (Exception e) {
                throw new SelfUpgradeException("download static resource error: " + name, e);
            }
            // A size of zero counts as not found, even for a fetched archive that is empty.
            if (size == 0) {
                throw new SelfUpgradeException("static resource not found: " + warehouseUrl + name);
            }
            // url holds the local path of the downloaded file in workDir, not the remote URL.
            webapps.add(new Webapp(name, new File(workDir, name).getPath(), outputPath));
        }
        return webapps;
    }
}
