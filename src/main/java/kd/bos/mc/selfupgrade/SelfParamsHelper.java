/*
 * Gives one access point to the self-upgrade settings held by SelfUpgradeDao: product versions,
 * and the config entries named by the key constants. Path and URL getters make their value end
 * with File.separator, and machine getters parse their value as a long id. The single instance is
 * created lazily through a holder class on the first getInstance call.
 */
package kd.bos.mc.selfupgrade;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数
 *
 */
public class SelfParamsHelper {

    /**
     * Shared DAO behind every getter.
     */
    private final SelfUpgradeDao dao = SelfUpgradeDao.getInstance();

    /**
     * Config keys passed to querySelfConfig.
     */
    public static final String MC_APPSTORE_MACHINE = "mcappstoremachine";
    public static final String MC_APPSTORE_PATH = "mcappstorepath";
    public static final String MC_STATIC_RESOURCE_MACHINE = "mcstaticresourcemachine";
    public static final String MC_STATIC_RESOURCE_PATH = "mcstaticresourcepath";
    public static final String PATCH_WAREHOUSE_PATH = "patchwarehousepath";
    public static final String PATCH_WAREHOUSE_MACHINE = "patchwarehousemachine";
    public static final String PATCH_WAREHOUSE_URL = "patchwarehouseurl";
    public static final String MC_SERVICE_URL = "mcserviceurl";

    private static class Holder {
        /**
         * Loading the Holder class creates the instance exactly once, on the first getInstance
         * call.
         */
        static SelfParamsHelper instance = new SelfParamsHelper();
    }

    public static SelfParamsHelper getInstance() {
        return SelfParamsHelper.Holder.instance;
    }

    private SelfParamsHelper() {}

    public String getVersion() {
        String version = dao.getVersion("cosmic_mc");
        // An empty cosmic_mc version falls back to the cosmic_bos one.
        return StringUtils.isEmpty(version) ? getBosVersion() : version;
    }

    public String getBosVersion() {
        return dao.getVersion("cosmic_bos");
    }

    public Map<String, String> getVersions() {
        return dao.getVersions();
    }

    public void updateVersion(String prodNum, String version) {
        dao.updateVersion(prodNum, version);
    }

    public String getPatchWarehouseUrl() {
        String url = dao.querySelfConfig(PATCH_WAREHOUSE_URL);
        // Appends the separator only when it is missing: where it is "/", "a/b" becomes "a/b/" and
        // "a/b/" is kept.
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public String getPatchWarehousePath() {
        String path = dao.querySelfConfig(PATCH_WAREHOUSE_PATH);
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public long getPatchWarehouseMachineId() {
        // A non-numeric value makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(dao.querySelfConfig(PATCH_WAREHOUSE_MACHINE));
    }

    public long getAppstoreMachineId() {
        return Long.parseLong(dao.querySelfConfig(MC_APPSTORE_MACHINE));
    }

    public long getStaticResourceMachineId() {
        return Long.parseLong(dao.querySelfConfig(MC_STATIC_RESOURCE_MACHINE));
    }

    public String getAppstorePath() {
        String path = dao.querySelfConfig(MC_APPSTORE_PATH);
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public String getStaticResourcePath() {
        String path = dao.querySelfConfig(MC_STATIC_RESOURCE_PATH);
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
