/* Stand-in for the host platform's application parameters: rows of t_bos_appparam for an app and org. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> map = new HashMap<>();
        // Queries the table on every call, whereas the platform answers from its cache.
        return DB.query(null, "SELECT fkey, fvalue FROM t_bos_appparam WHERE fappid = ? AND forgid = ?",
                new Object[]{param.getAppId(), param.getOrgId()}, rs -> {
                    while (rs.next()) {
                        String v = rs.getString(2);
                        map.put(rs.getString(1), "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
                    }
                    return map;
                });
    }
}
