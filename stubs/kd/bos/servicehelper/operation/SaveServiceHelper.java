// Stand-in of the platform that loads these plug-ins: stores copies of the bills by entity number and id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            BusinessDataServiceHelper.stored(bill.getDataEntityType().getName()).put(bill.getPkValue(), bill.copy());
        }
    }
}
