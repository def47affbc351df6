// Stand-in of the platform that loads these plug-ins: flat rows of stored bills, one per row of the entry that a
// selected field names, else one per bill; each value under its alias, else its full name; base data by its id.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        String[][] fields = Arrays.stream(selectFields.split(",")).map(f -> f.trim().split("\\s+"))
                .toArray(String[][]::new);
        String entry = Arrays.stream(fields).filter(f -> f[0].contains(".")).map(f -> f[0].split("\\.")[0])
                .findFirst().orElse(null);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, selectFields, null)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                if (!QFilter.matches(filters, bill, entry, row)) {
                    continue;
                }
                DynamicObject flat = result.addNew();
                for (String[] field : fields) {
                    int dot = field[0].indexOf('.');
                    Object value = dot < 0 ? bill.get(field[0]) : row.get(field[0].substring(dot + 1));
                    flat.set(field[field.length - 1],
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }
}
