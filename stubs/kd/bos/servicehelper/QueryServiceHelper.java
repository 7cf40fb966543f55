/* Stand-in for the host platform's query service: plain queries over the embedded database. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return DataStore.objects(entity, DataStore.select(entity, fields, filters, null));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return DataStore.dataSet(DataStore.select(entity, fields, filters, orderBy));
    }
}
