/*
 * Reads a long property and gives 0 for a missing object, so callers need no null check.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 描述：动态对象取值工具
 */
public class DynamicObjDataUtil {

    /**
     * 取长整型属性值，对象为空时返回0
     */
    public static Long getDynamicObjectLongData(DynamicObject obj, String key) {
        return obj == null ? 0L : obj.getLong(key);
    }
}
