/*
 * Locks and releases inventory for plan material rows. freezeInv and unfreezeInv both go through
 * changeLockQty. It takes the rows that paraMap names and that also have the starting status,
 * totals their base quantities per inventory and adds or subtracts the totals from lockqty. It
 * then flips the rows' status and saves the inventories, then the plans. Only rows in the starting
 * status are touched, so freezing the same row twice locks it once.
 */
package kd.qmc.qcnp.business.helper.datasource.freezeservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：检验计划冻结、解冻即时库存
 */
public class QcnpFreezeServiceHelper {

    /**
     * 按检验计划ID加载检验计划
     */
    public DynamicObject[] getDynamicObjects(Map<Long, List<Long>> paraMap) {
        // Loads only the plans keyed in paraMap, with their whole material entry.
        return BusinessDataServiceHelper.load("qcnp_invinspectplan", "id,billno,materialentry",
                new QFilter("id", "in", paraMap.keySet()).toArray());
    }

    /**
     * 冻结：未冻结的分录把基本数量加到即时库存的锁定数量上
     */
    public void freezeInv(Map<Long, List<Long>> paraMap, DynamicObject[] plans) {
        changeLockQty(paraMap, plans, "", "A", false);
    }

    /**
     * 解冻：已冻结的分录（onlyCompleted 时仅检验完成的分录）从锁定数量中扣回基本数量
     */
    public void unfreezeInv(Map<Long, List<Long>> paraMap, DynamicObject[] plans, boolean onlyCompleted) {
        changeLockQty(paraMap, plans, "A", "", onlyCompleted);
    }

    private void changeLockQty(Map<Long, List<Long>> paraMap, DynamicObject[] plans, String status, String newStatus,
            boolean onlyCompleted) {
        // A row changes only if it is listed both in paraMap and in this status map.
        Map<Long, List<Long>> statusMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans, status);
        // key：即时库存ID，value：锁定数量的变化
        Map<Long, BigDecimal> lockQtyMap = new HashMap<>(16);
        for (DynamicObject plan : plans) {
            List<Long> paraIds = paraMap.get(plan.getLong("id"));
            List<Long> statusIds = statusMap.get(plan.getLong("id"));
            if (paraIds == null || statusIds == null) {
                continue;
            }
            for (DynamicObject matRow : plan.getDynamicObjectCollection("materialentry")) {
                Long entryId = matRow.getLong("id");
                if (!paraIds.contains(entryId) || !statusIds.contains(entryId)
                        || onlyCompleted && !"A".equals(matRow.getString("checkcomstatus"))) {
                    continue;
                }
                BigDecimal baseQty = matRow.getBigDecimal("baseqty");
                // Rows on the same inventory are summed. Example: freezing row 101 (baseqty 40,
                // inventory 41) adds +40, so lockqty goes from 0 to 40; unfreezing adds −40.
                lockQtyMap.merge(matRow.getLong("nowinvid"), "A".equals(newStatus) ? baseQty : baseQty.negate(),
                        BigDecimal::add);
                // After the flip the row no longer matches the starting status, so a repeated call
                // skips it.
                matRow.set("invfrezstatus", newStatus);
            }
        }
        DynamicObject[] invs = BusinessDataServiceHelper.load("im_inv_realbalance", "id,lockqty",
                new QFilter("id", "in", lockQtyMap.keySet()).toArray());
        for (DynamicObject inv : invs) {
            inv.set("lockqty", inv.getBigDecimal("lockqty").add(lockQtyMap.get(inv.getLong("id"))));
        }
        SaveServiceHelper.save(invs);
        SaveServiceHelper.save(plans);
    }
}
