/*
 * Reads and writes the module's settings and product versions in its own tables.
 */
package kd.bos.mc.selfupgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stateless single instance whose methods each run one statement on DBRoute.base.
 */
public class SelfUpgradeDao {

    private static final SelfUpgradeDao INSTANCE = new SelfUpgradeDao();

    public static SelfUpgradeDao getInstance() {
        return INSTANCE;
    }

    private SelfUpgradeDao() {}

    /**
     * Returns FVERSION of the first matching row, or null when the product has no row.
     */
    public String getVersion(String product) {
        return DB.query(DBRoute.base, "SELECT FVERSION FROM T_MC_SELFUPGRADE_VERSION WHERE FPRODUCT = ?",
                new Object[]{product}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Collects every row into product → version. An empty table gives an empty map, and a product
     * listed twice keeps the later row read.
     */
    public Map<String, String> getVersions() {
        return DB.query(DBRoute.base, "SELECT FPRODUCT, FVERSION FROM T_MC_SELFUPGRADE_VERSION", new Object[0], rs -> {
            Map<String, String> versions = new HashMap<>();
            while (rs.next()) {
                versions.put(rs.getString(1), rs.getString(2));
            }
            return versions;
        });
    }

    /**
     * REPLACE INTO overwrites an existing row that clashes on a unique key rather than adding a
     * second one.
     */
    public void updateVersion(String product, String version) {
        DB.execute(DBRoute.base, "REPLACE INTO T_MC_SELFUPGRADE_VERSION (FPRODUCT, FVERSION) VALUES (?, ?)",
                new Object[]{product, version});
    }

    /**
     * An unset key gives an empty string.
     */
    public String querySelfConfig(String key) {
        // Unlike getVersion, a missing row yields "" and not null, so callers can use the value
        // without a null check.
        return DB.query(DBRoute.base, "SELECT FVALUE FROM T_MC_SELFUPGRADE_CONFIG WHERE FKEY = ?",
                new Object[]{key}, rs -> rs.next() ? rs.getString(1) : "");
    }
}
