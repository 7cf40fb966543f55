/* Stand-in for the host platform's operation service: "save", and "submit" (status B, then save). */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String op, String entity, DynamicObject[] objects, OperateOption option) {
        // Handles only save and submit; the platform's service runs any configured operation with
        // validation.
        if (!"save".equals(op) && !"submit".equals(op)) throw new KDBizException("Unsupported operation: " + op);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            if ("submit".equals(op)) o.set("billstatus", "B");
            DataStore.save(o);
            ids.add(o.get("id"));
        }
        return new OperationResult(ids);
    }
}
