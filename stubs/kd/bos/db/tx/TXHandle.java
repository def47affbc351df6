// Stand-in of the platform's transactions: keeps the store as it was at the start and puts it back on rollback.
// Saves store new copies of the bills, so a copy of each entity's map is enough to put the store back.
package kd.bos.db.tx;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TXHandle {
    private final Map<String, Map<Object, DynamicObject>> start = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        BusinessDataServiceHelper.STORE.forEach((entity, bills) -> start.put(entity, new LinkedHashMap<>(bills)));
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            BusinessDataServiceHelper.STORE.clear();
            BusinessDataServiceHelper.STORE.putAll(start);
        }
    }
}
