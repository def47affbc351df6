// Stand-in of the platform that loads these plug-ins: removes stored bills.
package kd.bos.servicehelper.operation;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static void delete(String entityNumber, Object[] pks) {
        for (Object pk : pks) {
            BusinessDataServiceHelper.stored(entityNumber).remove(pk);
        }
    }
}
