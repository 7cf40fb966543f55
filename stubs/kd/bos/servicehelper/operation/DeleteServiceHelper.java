/* Stand-in for the host platform's delete service: deletes matching head rows. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        String table = DataStore.table(entity);
        List<Object> params = new ArrayList<>();
        String where = DataStore.where(table, filters, params);
        return DB.update(null, "DELETE FROM " + table + where, params.toArray());
    }
}
