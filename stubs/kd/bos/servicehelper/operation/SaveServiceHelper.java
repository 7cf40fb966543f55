/* Stand-in for the host platform's save service: writes heads (and their loaded/set entry collections). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) DataStore.save(o);
        return objects;
    }

    public static void update(DynamicObject object) {
        DataStore.save(object);
    }
}
