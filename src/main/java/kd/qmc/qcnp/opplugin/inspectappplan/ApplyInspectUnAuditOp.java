/*
 * Handles the unaudit operation on a stock inspection application bill, mirroring the audit
 * plugin. When the transaction ends it asks InvPlatformHelper for the inventory rows to release,
 * passing mode "A", and passes the resulting map to QcnpFreezeServiceHelper.unfreezeInv. The
 * fields listed for preloading are the entry data that the helper and the freeze service read from
 * these bills.
 */
package kd.qmc.qcnp.opplugin.inspectappplan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.dtxmodel.FreezeParam;

/**
 * 库存检验申请单 反审核
 */
public class ApplyInspectUnAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ApplyInspectUnAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("materialentry.id");
        e.getFieldKeys().add("materialentry.seq");
        e.getFieldKeys().add("materialentry.execcasenum");
        e.getFieldKeys().add("materialentry.invfrezstatus");
        e.getFieldKeys().add("materialentry.checkcomstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntitys = e.getDataEntities();
        // Mode "A" selects unfreeze candidates, while the audit plugin passes an empty string to
        // the same method to get freeze candidates.
        Map<Long, List<Long>> unfreezeParaMap = InvPlatformHelper.getNeedFreezeOrUnFreezePara(dataEntitys, "A");
        logger.info("反审核解冻单据信息：" + unfreezeParaMap);
        // An empty map means no row of these bills needs releasing, so no unfreeze call is made.
        if (unfreezeParaMap.isEmpty()) {
            return;
        }
        FreezeParam freezeParam = new FreezeParam();
        freezeParam.setFreezeParamMap(unfreezeParaMap);
        // 调用解冻接口
        QcnpFreezeServiceHelper freezeServiceHelper = new QcnpFreezeServiceHelper();
        // The final false is passed as given to unfreezeInv, and this is the only call site here.
        freezeServiceHelper.unfreezeInv(unfreezeParaMap, dataEntitys, false);
    }
}
