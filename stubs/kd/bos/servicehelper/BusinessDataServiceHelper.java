// Stand-in of the platform that loads these plug-ins: the one in-memory store of bills, by entity number and id.
// Loads hand out whole copies of the stored bills; the field list is not needed to keep them whole.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Entity number -> id -> bill. */
    public static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(entityNumber);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityNumber, Collections.emptyMap()).values().stream()
                .filter(bill -> QFilter.matches(filters, bill, null, null)).map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> stored(String entityNumber) {
        return STORE.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }
}
