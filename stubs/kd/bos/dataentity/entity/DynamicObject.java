/* Stand-in for the host platform's data object: an entity name and its field values. Field names are
 * case-insensitive and a dotted name "a.b" is the field "a_b". */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DataStore;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The live field map (normalised keys), used by the save stand-in. */
    public Map<String, Object> getValues() {
        return values;
    }

    private static String key(String name) {
        return name.trim().replace('.', '_').toLowerCase(Locale.ROOT);
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public String getString(String name) {
        return DataStore.str(get(name));
    }

    public long getLong(String name) {
        Long l = DataStore.toLong(get(name));
        return l == null ? 0L : l;
    }

    public BigDecimal getBigDecimal(String name) {
        return DataStore.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    /** The stored object; else one built from the scalar id and/or the "name_x" fields; else null. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) return (DynamicObject) v;
        String prefix = key(name) + "_";
        DynamicObject o = new DynamicObject(name);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().startsWith(prefix)) o.values.put(e.getKey().substring(prefix.length()), e.getValue());
        }
        if (v != null) o.set("id", v);
        return o.values.isEmpty() ? null : o;
    }

    /** The stored collection; else the entries of this object's id read from its entry table (kept). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) return (DynamicObjectCollection) v;
        DynamicObjectCollection c = new DynamicObjectCollection();
        Object id = get("id");
        if (id != null && DataStore.toLong(id) != 0L) DataStore.loadEntries(entityName, key(name), id, c);
        set(name, c);
        return c;
    }
}
