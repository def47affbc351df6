/*
 * Shared lookups and write-backs for inventory inspection. getCheckObjInfo collects the check
 * objects named on a bill's rows, and its map feeds getInspPlanInfo. That method loads the plans
 * those objects came from with PLAN_FIELDS plus the caller's fields. deleteImminvEntry prunes rows
 * of qcnp_imminv_model bills. updateInvInspInfos sets the in-check flag on inventory records,
 * keeping it while a plan outside planIds still uses the inventory or material.
 */
package kd.qmc.qcbd.business.commonmodel.helper.invhelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：库存检验公共方法
 */
public class InventoryInspHelper {

    /**
     * 处理方式“挑选”的ID，挑选的不良品不扣减检验计划的剩余数量
     */
    public static final Long PICK = 1L;

    /**
     * 检验计划中剩余数量校验读取的字段
     */
    private static final String[] PLAN_FIELDS = { "id", "materialentry.id", "subentryentity.id",
            "subentryentity.inspresult", "subentryentity.newarrdate", "subentryentity.handmethod",
            "subentryentity.dealqtybase", "subentryentity.invmodqtybase" };

    /**
     * 获取单据分录上的检验对象，key：检验对象ID
     */
    public static Map<Long, List<DynamicObject>> getCheckObjInfo(Set<Object> billIds, DynamicObjectCollection rows) {
        // Duplicates collapse, so the bad-deal bill's two rows, both naming 61, give {61}.
        Set<Long> chkObjIds = rows.stream().map(x -> x.getLong("chkobjid")).collect(Collectors.toSet());
        // Grouped by id. With the seeded data this gives {61=[object with srcbillid 1, srcentryid
        // 101]}.
        return QueryServiceHelper.query("qcbd_checkobj", "id,srcbillid,srcentryid",
                new QFilter("id", "in", chkObjIds).toArray()).stream()
                .collect(Collectors.groupingBy(x -> x.getLong("id")));
    }

    /**
     * 获取检验对象来源的检验计划，key：检验计划ID
     */
    public static Map<Long, DynamicObject> getInspPlanInfo(Map<Long, List<DynamicObject>> checkObjs, String[] moreFields) {
        // Plan ids come from the srcbillid of each check object, so {61} leads to plan ids {1}.
        Set<Long> planIds = checkObjs.values().stream().flatMap(List::stream).map(x -> x.getLong("srcbillid"))
                .collect(Collectors.toSet());
        // moreFields go after PLAN_FIELDS, and repeats are not removed.
        String fields = Stream.concat(Arrays.stream(PLAN_FIELDS), Arrays.stream(moreFields)).collect(Collectors.joining(","));
        // toMap throws IllegalStateException if two loaded plans share an id.
        return Arrays.stream(BusinessDataServiceHelper.load("qcnp_invinspectplan", fields,
                new QFilter("id", "in", planIds).toArray())).collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
    }

    /**
     * 删除库检单分录，分录删空的库检单整单删除
     */
    public static void deleteImminvEntry(Set<Long> billIds, Set<Long> entryIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("qcnp_imminv_model", "id,entryentity.id",
                new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> saveList = new ArrayList<>();
        List<Object> deleteList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
            entry.removeIf(x -> entryIds.contains(x.getLong("id")));
            // Example: bill 71 with rows 711 and 712 and entryIds {711, 712} ends up empty and is
            // deleted whole. With an extra row 713 it is saved keeping only 713.
            if (entry.isEmpty()) {
                deleteList.add(bill.getPkValue());
            } else {
                saveList.add(bill);
            }
        }
        // Save runs before delete, and both calls run even when their list is empty.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete("qcnp_imminv_model", deleteList.toArray());
    }

    /**
     * 更新即时库存检验信息的在检状态。置为非在检时，planIds 以外的检验计划仍有分录占用其库存或物料的，保持在检
     */
    public static void updateInvInspInfos(Set<Long> invIds, Set<Long> materialIds, Boolean inCheck, Set<Long> planIds) {
        // A record is loaded if either its inventory or its material is listed.
        DynamicObject[] infos = BusinessDataServiceHelper.load("qcnp_invinsp_info", "id,inventoryid,materialid,incheck",
                new QFilter("inventoryid", "in", invIds).or(new QFilter("materialid", "in", materialIds)).toArray());
        Set<Long> heldInvIds = new HashSet<>();
        Set<Long> heldMaterialIds = new HashSet<>();
        // Only clearing needs the other plans; setting in-check marks every loaded record true.
        if (!inCheck) {
            // With no filter and aliased fields, this gives one result row per material row across
            // all stored plans.
            DynamicObjectCollection planRows = QueryServiceHelper.query("qcnp_invinspectplan",
                    "id, materialentry.nowinvid nowinvid, materialentry.materialid materialid", null);
            for (DynamicObject planRow : planRows) {
                // Plans in planIds, such as the one being deleted, are skipped, so their rows hold
                // nothing.
                if (!planIds.contains(planRow.getLong("id"))) {
                    heldInvIds.add(planRow.getLong("nowinvid"));
                    heldMaterialIds.add(planRow.getLong("materialid"));
                }
            }
        }
        for (DynamicObject info : infos) {
            // Example: inCheck false and planIds {1}. Plan 2 row 1 holds inventory 42, so record
            // 82 stays true, while record 81 (inventory 41, material 11) turns false.
            info.set("incheck", inCheck || heldInvIds.contains(info.getLong("inventoryid"))
                    || heldMaterialIds.contains(info.getLong("materialid")));
        }
        SaveServiceHelper.save(infos);
    }
}
