/* Stand-in for the host platform's ORM: queries, ids and new objects over the embedded database. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.dataSet(DataStore.select(entity, fields, filters, orderBy));
    }

    public long genLongId(String entity) {
        return ID.genLongIds(1)[0];
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
