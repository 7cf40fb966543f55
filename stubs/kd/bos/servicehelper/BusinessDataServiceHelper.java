/* Stand-in for the host platform's business data service: loads whole head rows (every column) as data objects. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored, so every column is loaded; the platform's version loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.load(entity, filters)) map.put(DataStore.toLong(o.get("id")), o);
        return map;
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        List<DynamicObject> list = DataStore.load(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return list.isEmpty() ? null : list.get(0);
    }
}
