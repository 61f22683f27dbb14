/*
 * Fetches the patch profile, profile.json, from the patch warehouse URL (http, https or file) into
 * a local work directory and hands back its parser.
 */
package kd.bos.mc.selfupgrade.parser;

import java.io.File;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.util.CommonUtils;

public class ProfileParserFactory {

    static final String PROFILE = "profile.json";

    public static ProfileParser create() {
        String warehouseUrl = SelfParamsHelper.getInstance().getPatchWarehouseUrl();
        File workDir = new File(System.getProperty("java.io.tmpdir"), "mc-selfupgrade");
        File profile = new File(workDir, PROFILE);
        long size;
        try {
            size = CommonUtils.download(warehouseUrl + PROFILE, workDir.getPath(), PROFILE, true);
        } catch (Exception e) {
            throw new SelfUpgradeException("download patch profile error: " + e.getMessage(), e);
        }
        // Nothing fetched: a copy left in the work directory by an earlier run is not taken.
        if (size == 0) {
            throw new SelfUpgradeException("patch profile not found: " + warehouseUrl + PROFILE);
        }
        return new ProfileParser(profile, warehouseUrl, workDir);
    }
}
