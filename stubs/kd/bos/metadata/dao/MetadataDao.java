/*
 * Stand-in for the platform's metadata store. A dym here is a JSON object with id, number and name:
 * deploying writes its design rows, and a rebuild copies the design into the runtime table.
 */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataDao {
    public static void deployMetadata(String dym, String bizappId, String isvId) {
        JSONObject meta = JSON.parseObject(dym);
        String id = meta.getString("id");
        String number = meta.getString("number");
        if (id == null || number == null) {
            throw new IllegalArgumentException("metadata needs an id and a number");
        }
        for (String table : new String[]{"T_META_ENTITYDESIGN", "T_META_FORMDESIGN"}) {
            DB.execute(DBRoute.base, "REPLACE INTO " + table + " (FID, FNUMBER, FDATA) VALUES (?, ?, ?)",
                    new Object[]{id, number, dym});
        }
    }

    public static void rebuildMetaOfDiffVerById(String id) {
        rebuild("FID", id);
    }

    public static void rebuildRuntimeMetaByNumber(String number) {
        rebuild("FNUMBER", number);
    }

    private static void rebuild(String column, String value) {
        String sql = "REPLACE INTO T_META_RUNTIME (FID, FNUMBER, FDATA, FREBUILDTIME) "
                + "SELECT FID, FNUMBER, FDATA, ? FROM T_META_ENTITYDESIGN WHERE " + column + " = ?";
        if (DB.query(DBRoute.base, "SELECT 1 FROM T_META_ENTITYDESIGN WHERE " + column + " = ?",
                new Object[]{value}, rs -> !rs.next())) {
            throw new IllegalArgumentException("no metadata " + value);
        }
        DB.execute(DBRoute.base, sql, new Object[]{new Date(), value});
    }
}
