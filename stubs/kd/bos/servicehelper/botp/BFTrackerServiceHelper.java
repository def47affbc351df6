// Stand-in of the platform that loads these plug-ins: the source links of stored bills, read from the srcbillid
// of their entry rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Maps each found bill id to one link per entry row holding a srcbillid; unfound ids get no key.
 */
public class BFTrackerServiceHelper {
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new HashMap<>();
        QFilter filter = new QFilter("id", "in", Arrays.asList(billIds));
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityNumber, "id", filter.toArray())) {
            List<BFRow> rows = new ArrayList<>();
            bill.getValues().values().stream().filter(DynamicObjectCollection.class::isInstance)
                    .flatMap(entry -> ((DynamicObjectCollection) entry).stream())
                    .filter(row -> row.get("srcbillid") != null)
                    .forEach(row -> rows.add(new BFRow(row.getLong("srcbillid"))));
            result.put(bill.getLong("id"), rows);
        }
        return result;
    }
}
