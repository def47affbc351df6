/*
 * Handles the audit operation on a stock inspection application bill. It preloads the material
 * entry fields, and ApplyInspectAuditValidators compares requested quantities with live inventory
 * before the audit is allowed. When the transaction ends, InvPlatformHelper builds a map of
 * inventory rows that need freezing from the audited bills. If that map has any entries,
 * QcnpFreezeServiceHelper freezes them. The unaudit plugin calls the same helper with a different
 * mode and unfreezes instead.
 */
package kd.qmc.qcnp.opplugin.inspectappplan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel.FreezeParam;
import kd.qmc.qcnp.opplugin.validator.ApplyInspectAuditValidators;

/**
 * 库存检验申请单 审核
 */
public class ApplyInspectAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ApplyInspectAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("id");
        // The validator reads materialid, nowinvid, execcasenum, seq and applyqty on each of these
        // rows, so every one of them must be listed here or it will not be loaded.
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("materialentry.id");
        e.getFieldKeys().add("materialentry.seq");
        e.getFieldKeys().add("materialentry.applyqty");
        e.getFieldKeys().add("materialentry.baseqty");
        e.getFieldKeys().add("materialentry.materialid");
        e.getFieldKeys().add("materialentry.nowinvid");
        e.getFieldKeys().add("materialentry.execcasenum");
        e.getFieldKeys().add("materialentry.invfrezstatus");
        e.getFieldKeys().add("materialentry.checkcomstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ApplyInspectAuditValidators());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntitys = e.getDataEntities();
        // The empty-string mode is what this audit path passes, while ApplyInspectUnAuditOp passes
        // "A" to the same helper to get its unfreeze candidates.
        Map<Long, List<Long>> freezeParaMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(dataEntitys, "");
        logger.info("审核冻结单据信息："+freezeParaMap);
        // With nothing to freeze, the method returns before the freeze service is created or
        // called.
        if (freezeParaMap.isEmpty()) {
            return;
        }
        FreezeParam freezeParam = new FreezeParam();
        freezeParam.setFreezeParamMap(freezeParaMap);
        // 调用冻结接口
        QcnpFreezeServiceHelper freezeServiceHelper = new QcnpFreezeServiceHelper();
        // Both the map and the full bill array are passed, so the service gets the bill context
        // for the inventory rows it locks.
        freezeServiceHelper.freezeInv(freezeParaMap, dataEntitys);
    }

}
