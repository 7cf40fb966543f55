/* Stand-in for the host platform's result row: values read by select alias (case-insensitive) or index. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;

public class Row {
    private final String[] aliases;
    private final Object[] values;

    public Row(String[] aliases, Object[] values) {
        this.aliases = aliases;
        this.values = values;
    }

    public Object get(String alias) {
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i].equalsIgnoreCase(alias)) return values[i];
        }
        throw new KDBizException("Row has no field '" + alias + "'");
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String alias) {
        return DataStore.toLong(get(alias));
    }

    public Long getLong(int index) {
        return DataStore.toLong(get(index));
    }

    public String getString(String alias) {
        return DataStore.str(get(alias));
    }

    public BigDecimal getBigDecimal(String alias) {
        return DataStore.toBigDecimal(get(alias));
    }

    public Integer getInteger(String alias) {
        return DataStore.toInteger(get(alias));
    }

    public Boolean getBoolean(String alias) {
        return DataStore.toBool(get(alias));
    }
}
