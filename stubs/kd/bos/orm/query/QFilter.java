/* Stand-in for the host platform's query filter: "property op value", with OR/AND conditions added in place. */
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;

/**
 * Turns into SQL only the comparison, like, in, not in and null-check operators and throws on any
 * other operator, whereas the platform's QFilter accepts more operators.
 */
public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>(); // {"OR"/"AND", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter or(QFilter a, QFilter b) {
        QFilter f = new QFilter(a.property, a.cp, a.value);
        f.nests.addAll(a.nests);
        return f.or(b);
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("property", property);
        m.put("cp", cp);
        Object v = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        m.put("value", v instanceof Date ? new Timestamp(((Date) v).getTime()).toString() : v);
        List<Object> ns = new ArrayList<>();
        for (Object[] n : nests) ns.add(Map.of("op", n[0], "filter", ((QFilter) n[1]).toMap()));
        m.put("nests", ns);
        return m;
    }

    private static QFilter fromMap(JSONObject m) {
        QFilter f = new QFilter(m.getString("property"), m.getString("cp"), m.get("value"));
        JSONArray ns = m.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            JSONObject n = ns.getJSONObject(i);
            f.nests.add(new Object[]{n.getString("op"), fromMap(n.getJSONObject("filter"))});
        }
        return f;
    }

    /** SQL condition for this filter tree; column maps a property to its column, params receives the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = "(" + own(column, params) + ")";
        for (Object[] n : nests) sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(column, params) + ")";
        return sql;
    }

    private String own(Function<String, String> column, List<Object> params) {
        String c = column.apply(property);
        String op = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "is null":
            case "is not null":
                return c + " " + op;
            case "in":
            case "not in":
                Collection<?> vs = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                if (vs.isEmpty()) return op.equals("in") ? "1=0" : "1=1";
                for (Object v : vs) params.add(DataStore.sqlValue(v));
                return c + " " + op + " (" + "?, ".repeat(vs.size() - 1) + "?)";
            case "!=":
                op = "<>";
            case "=":
            case "<>":
            case "<":
            case ">":
            case "<=":
            case ">=":
            case "like":
                params.add(DataStore.sqlValue(value));
                return c + " " + op + " ?";
            default:
                throw new KDBizException("Unsupported QFilter operator '" + cp + "' on " + property);
        }
    }
}
