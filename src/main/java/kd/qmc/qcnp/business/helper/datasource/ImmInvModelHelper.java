/*
 * Collects the inventory balances of a set of materials into a JSON object whose "col" array holds
 * each balance's id, qty and lockqty.
 */
package kd.qmc.qcnp.business.helper.datasource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述：即时库存数据源
 */
public class ImmInvModelHelper {

    /**
     * 查询物料的即时库存，返回 {"col": [{"id", "qty", "lockqty"}]}
     */
    public static JSONObject getInvInfos(Set<Long> materialIds, Long userId) {
        JSONArray cols = new JSONArray();
        // Adds one entry per balance whose material is in the set. With the seeded data, materials
        // {11} give [{id 41, qty 100, lockqty 0}].
        for (DynamicObject inv : QueryServiceHelper.query("im_inv_realbalance", "id,qty,lockqty",
                new QFilter("material", "in", materialIds).toArray())) {
            JSONObject col = new JSONObject();
            col.put("id", inv.getLong("id"));
            col.put("qty", inv.getBigDecimal("qty"));
            col.put("lockqty", inv.getBigDecimal("lockqty"));
            cols.add(col);
        }
        JSONObject returnObj = new JSONObject();
        returnObj.put("col", cols);
        return returnObj;
    }
}
