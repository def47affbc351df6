/*
 * Finds, for each plan, the material rows whose execution scheme freezes inventory and whose
 * freeze status equals the one asked for. QcnpFreezeServiceHelper uses the result to choose which
 * rows to lock or release.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 描述：库存冻结参数
 */
public class InvPlatformHelper {

    /**
     * 执行方案勾选了检验冻结库存、且冻结状态为 status（""未冻结，"A"已冻结）的物料分录，key：检验计划ID
     */
    public static Map<Long, List<Long>> getNeedFreezeOrUnFreezePara(DynamicObject[] plans, String status) {
        Map<Long, List<Long>> paraMap = new HashMap<>(16);
        for (DynamicObject plan : plans) {
            List<Long> entryIds = new ArrayList<>();
            for (DynamicObject matRow : plan.getDynamicObjectCollection("materialentry")) {
                DynamicObject execSchem = matRow.getDynamicObject("execcasenum");
                // A missing status is read as empty and whitespace is trimmed, so a row never
                // given a status counts as unfrozen.
                String frezStatus = Objects.toString(matRow.getString("invfrezstatus"), "").trim();
                // Rows with no scheme are skipped.
                if (execSchem != null && execSchem.getBoolean("inspectfreezeinv") && status.equals(frezStatus)) {
                    entryIds.add(matRow.getLong("id"));
                }
            }
            // Plans with no matching row are left out, so lookups for them return null. The seeded
            // plans give {1=[101]} for the unfrozen status.
            if (!entryIds.isEmpty()) {
                paraMap.put(plan.getLong("id"), entryIds);
            }
        }
        return paraMap;
    }
}
