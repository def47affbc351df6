/*
 * Handles deletion of stock inspection plans by cleaning up linked data before the delete
 * transaction runs. It queries the material entry rows of the plans being deleted and removes the
 * source entries in "qcnp_imminv_model" that those rows came from. It then refreshes the inventory
 * inspection information for the affected inventory and material ids. Deletion runs first, and the
 * refresh receives the ids of the plans being deleted.
 */
package kd.qmc.qcnp.opplugin.inspectappplan;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;

/**
 * <p>描述：库存检验计划--删除操作</p>
 */
public class InspectPlanDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // The ids of the plans being deleted, reused both as the query filter and as the last
        // argument of the inventory refresh.
        Set<Long> pkValueSet = Arrays.stream(entities).map(x->x.getLong("id")).collect(Collectors.toSet());
        // Builds aliases such as "materialentry.nowinvid nowinvid" so each result row can be read
        // by the plain field name, for example getLong("nowinvid").
        String selectField = String.format("%s.%s %s, %s.%s %s, %s.%s %s, %s.%s %s, %s.%s %s",
                "materialentry", "nowinvid", "nowinvid",
                "materialentry", "materialid", "materialid",
                "materialentry", "srcbillentity", "srcbillentity",
                "materialentry", "srcbillid", "srcbillid",
                "materialentry", "srcbillentryid", "srcbillentryid");
        // The query returns one row per material entry row of the matched plans, so ids may
        // repeat, and the sets below remove the duplicates.
        DynamicObjectCollection inspInfos = QueryServiceHelper.query("qcnp_invinspectplan", selectField, new QFilter("id", "in", pkValueSet).toArray());
        //删除关联的 qcnp_imminv_model 单据 同时更新即时库存检验信息
        //需要处理的库检单
        Set<Long> billDelSet = inspInfos.stream().filter(x->"qcnp_imminv_model".equals(x.getString("srcbillentity")))
                .map(x->x.getLong("srcbillid")).collect(Collectors.toSet());
        Set<Long> entryDelSet = inspInfos.stream().filter(x->"qcnp_imminv_model".equals(x.getString("srcbillentity")))
                .map(x->x.getLong("srcbillentryid")).collect(Collectors.toSet());
        //删除库检单
        InventoryInspHelper.deleteImminvEntry(billDelSet, entryDelSet);
        // Ids of zero or less are dropped, so entry rows without a current inventory row or
        // material do not reach the refresh.
        Set<Long> invIdSet = inspInfos.stream().filter(x->x.getLong("nowinvid")>0)
                .map(x->x.getLong("nowinvid")).collect(Collectors.toSet());
        Set<Long> materialidSet = inspInfos.stream().filter(x->x.getLong("materialid")>0)
                .map(x->x.getLong("materialid")).collect(Collectors.toSet());
        //更新即时库存检验信息
        InventoryInspHelper.updateInvInspInfos(invIdSet, materialidSet, Boolean.FALSE, pkValueSet);
    }
}
