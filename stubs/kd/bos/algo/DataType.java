/* Stand-in for the host platform's data types: only the string type and its conversion. */
package kd.bos.algo;

import kd.bos.db.DataStore;

public class DataType {
    public static final DataType StringType = new DataType();

    public static String convertValue(DataType type, Object value) {
        return DataStore.str(value);
    }
}
