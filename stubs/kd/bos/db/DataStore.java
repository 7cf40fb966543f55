/* Stand-in for the host platform's data layer (internal helper of this stand-in): maps entities, fields and
 * filters onto the tables of the embedded database, and converts values. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<String, String> ENTRY_TABLES = Map.of(
            "mrp_calcdetail.entryentity", "t_mrp_caldetailentry",
            "mrp_peginfodata.entryentity", "t_mrp_peginfodataentry");

    /** Column names (lower case) of a table, empty when the table does not exist. */
    public static List<String> columns(String table) {
        String key = table.toLowerCase(Locale.ROOT);
        List<String> cols = COLUMNS.get(key);
        if (cols == null) {
            cols = DB.query(null, "SELECT LOWER(COLUMN_NAME) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?)"
                    + " AND TABLE_SCHEMA = CURRENT_SCHEMA ORDER BY ORDINAL_POSITION", new Object[]{table}, rs -> {
                List<String> l = new ArrayList<>();
                while (rs.next()) l.add(rs.getString(1));
                return l;
            });
            if (!cols.isEmpty()) COLUMNS.put(key, cols);
        }
        return cols;
    }

    static void schemaChanged(String sql) {
        String s = sql.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("create") || s.startsWith("alter") || s.startsWith("drop") || s.startsWith("runscript")) COLUMNS.clear();
    }

    public static String table(String entity) {
        return "t_" + entity.toLowerCase(Locale.ROOT);
    }

    public static String entryTable(String entity, String collection) {
        String key = (entity + "." + collection).toLowerCase(Locale.ROOT);
        return ENTRY_TABLES.getOrDefault(key, table(entity) + "_" + collection.toLowerCase(Locale.ROOT));
    }

    public static String column(String table, String property) {
        String col = "f" + property.trim().toLowerCase(Locale.ROOT).replace('.', '_');
        List<String> cols = columns(table);
        if (cols.isEmpty()) throw new KDBizException("Table " + table + " does not exist (field '" + property + "')");
        if (!cols.contains(col)) throw new KDBizException("Unknown field '" + property + "': table " + table + " has no column " + col);
        return col;
    }

    public static String field(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.startsWith("f") ? c.substring(1) : c;
    }

    /** Result of a select: aliases and rows. */
    public static final class Result {
        public final String[] aliases;
        public final List<Object[]> rows;

        Result(String[] aliases, List<Object[]> rows) {
            this.aliases = aliases;
            this.rows = rows;
        }
    }

    /** fields: "prop [alias], ..." or null/""/"*" for every column; filters are ANDed, null ones skipped. */
    public static Result select(String entity, String fields, QFilter[] filters, String orderBy) {
        String table = table(entity);
        List<String> cols = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        if (fields == null || fields.isBlank() || fields.trim().equals("*")) {
            for (String c : columns(table)) {
                cols.add(c);
                aliases.add(field(c));
            }
            if (cols.isEmpty()) throw new KDBizException("Table " + table + " does not exist (entity " + entity + ")");
        } else {
            for (String item : fields.split(",")) {
                String[] p = item.trim().split("\\s+");
                cols.add(column(table, p[0]));
                aliases.add(p.length > 1 ? p[p.length - 1] : p[0].replace('.', '_'));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", cols)).append(" FROM ").append(table)
                .append(where(table, filters, params));
        if (orderBy != null && !orderBy.isBlank()) {
            List<String> order = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] p = item.trim().split("\\s+");
                order.add(column(table, p[0]) + (p.length > 1 ? " " + p[1] : ""));
            }
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        int n = cols.size();
        List<Object[]> rows = DB.query(null, sql.toString(), params.toArray(), rs -> {
            List<Object[]> l = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    r[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                l.add(r);
            }
            return l;
        });
        return new Result(aliases.toArray(new String[0]), rows);
    }

    public static String where(String table, QFilter[] filters, List<Object> params) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) parts.add(f.toSql(p -> column(table, p), params));
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    public static DynamicObjectCollection objects(String entity, Result r) {
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(entity);
            for (int i = 0; i < row.length; i++) o.set(r.aliases[i], row[i]);
            list.add(o);
        }
        return list;
    }

    public static DynamicObjectCollection load(String entity, QFilter[] filters) {
        return objects(entity, select(entity, null, filters, null));
    }

    public static DataSet dataSet(Result r) {
        List<Row> rows = new ArrayList<>(r.rows.size());
        for (Object[] v : r.rows) rows.add(new Row(r.aliases, v));
        Iterator<Row> it = rows.iterator();
        return new DataSet() {
            public boolean hasNext() { return it.hasNext(); }
            public Row next() { return it.next(); }
            public Iterator<Row> iterator() { return it; }
            public void close() { }
        };
    }

    /** Entries of collection `collection` of the head `id`, empty when the entry table does not exist. */
    public static void loadEntries(String entity, String collection, Object id, DynamicObjectCollection into) {
        String table = entryTable(entity, collection);
        List<String> cols = columns(table);
        if (cols.isEmpty()) return;
        String sql = "SELECT * FROM " + table + " WHERE fid = ?" + (cols.contains("fseq") ? " ORDER BY fseq" : "");
        DB.query(null, sql, new Object[]{id}, rs -> {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                DynamicObject e = new DynamicObject(entity + "." + collection);
                for (int i = 1; i <= n; i++) {
                    String c = rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT);
                    Object v = rs.getObject(i);
                    if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
                    if (c.equals("fentryid")) {
                        e.set("id", v);
                    } else if (!c.equals("fid")) {
                        e.set(field(c), v);
                    }
                }
                into.add(e);
            }
            return null;
        });
    }

    public static void save(DynamicObject o) {
        String entity = o.getEntityName();
        String table = table(entity);
        List<String> cols = columns(table);
        if (cols.isEmpty()) throw new KDBizException("Table " + table + " does not exist (entity " + entity + ")");
        Object id = newIdIfEmpty(o);
        List<String> names = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String c : cols) {
            String f = field(c);
            if (o.getValues().containsKey(f)) {
                names.add(c);
                vals.add(o.get(f));
            }
        }
        DB.update(null, "MERGE INTO " + table + " (" + String.join(", ", names) + ") KEY(fid) VALUES ("
                + "?, ".repeat(names.size() - 1) + "?)", vals.toArray());
        for (Map.Entry<String, Object> en : o.getValues().entrySet()) {
            if (!(en.getValue() instanceof DynamicObjectCollection)) continue;
            String et = entryTable(entity, en.getKey());
            List<String> ecols = columns(et);
            if (ecols.isEmpty()) continue;
            DB.update(null, "DELETE FROM " + et + " WHERE fid = ?", new Object[]{id});
            int seq = 0;
            for (DynamicObject e : (DynamicObjectCollection) en.getValue()) {
                Object eid = newIdIfEmpty(e);
                names.clear();
                vals.clear();
                seq++;
                for (String c : ecols) {
                    Object v = c.equals("fid") ? id : c.equals("fentryid") ? eid : c.equals("fseq") ? (Object) seq : e.get(field(c));
                    if (c.equals("fid") || c.equals("fentryid") || c.equals("fseq") || e.getValues().containsKey(field(c))) {
                        names.add(c);
                        vals.add(v);
                    }
                }
                DB.update(null, "INSERT INTO " + et + " (" + String.join(", ", names) + ") VALUES ("
                        + "?, ".repeat(names.size() - 1) + "?)", vals.toArray());
            }
        }
    }

    private static Object newIdIfEmpty(DynamicObject o) {
        Object id = o.get("id");
        if (id == null || toLong(id) == 0L) {
            id = ID.genLongIds(1)[0];
            o.set("id", id);
        }
        return id;
    }

    public static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).get("id");
        if (v instanceof Date && !(v instanceof Timestamp)) return new Timestamp(((Date) v).getTime());
        return v;
    }

    public static String str(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
        return v.toString();
    }

    public static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).get("id"));
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue());
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        throw new KDBizException("Not a date: " + v);
    }
}
