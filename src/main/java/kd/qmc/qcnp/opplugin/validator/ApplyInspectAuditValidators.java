/*
 * Checks a stock inspection application before audit. If any row's execution scheme has
 * "inspectfreezeinv" ticked, it makes one inventory query via ImmInvModelHelper for every material
 * on every bill, using the current user's id. Each frozen row is then matched to its inventory
 * record by nowinvid, and its applied quantity is compared with that record. A missing inventory
 * result is an error on the bill. A quantity mismatch only adds a warning.
 */
package kd.qmc.qcnp.opplugin.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.qmc.qcnp.business.helper.datasource.ImmInvModelHelper;

/**
 * 描述：库存检验申请单 审核状态校验
 */
public class ApplyInspectAuditValidators extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        // Material ids are gathered across all bills so that one inventory query covers the whole
        // batch.
        Set<Long> materIdSet = new HashSet<>();
        boolean interFlag = false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            DynamicObjectCollection materEntry = dataObj.getDynamicObjectCollection("materialentry");
            for (DynamicObject materObj : materEntry) {
                Long materId = materObj.getDynamicObject("materialid").getLong("id");
                materIdSet.add(materId);
                DynamicObject execSchem = materObj.getDynamicObject("execcasenum");
                //获取执行方案信息 如果勾选了检验冻结库存，则查询即时库存
                if (!Objects.isNull(execSchem)) {
                    Boolean infreeStatu = execSchem.getBoolean("inspectfreezeinv");
                    if (infreeStatu) {
                        interFlag = true;
                    }
                }
            }
        }
        // If no row in the batch asks for a freeze, the inventory query is skipped and no check is
        // made.
        if (interFlag) {
            //勾选了，则进行查询
            JSONObject returnObj = ImmInvModelHelper.getInvInfos(materIdSet, userId);
            JSONArray cols = returnObj.getJSONArray("col");
            checkEntry(dataEntities, cols);
        }
    }

    /**
     * 描述：校验数量
     * 参数：dataEntities, cols
     * 返回：void
     */
    private void checkEntry(ExtendedDataEntity[] dataEntities, JSONArray cols) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            DynamicObjectCollection materEntry = dataObj.getDynamicObjectCollection("materialentry");
            for (DynamicObject materObj : materEntry) {
                Long invId = materObj.getLong("nowinvid");
                DynamicObject execSchem = materObj.getDynamicObject("execcasenum");
                Integer seq = materObj.getInt("seq");
                //不为空， 且勾选了冻结
                if (Objects.isNull(invId) || Objects.isNull(execSchem) || !execSchem.getBoolean("inspectfreezeinv")) {
                    continue;
                }
                // Leaves this bill's rows, so each bill that reaches this point gets the error once.
                if (Objects.isNull(cols) || cols.isEmpty()) {
                    String finStr = ResManager.loadKDString("即时库存返回信息为空，请确认即时库存配置是否正确。", "ApplyInspectAuditValidators_1", "qmc-qcnp-opplugin");
                    addErrorMessage(dataEntity, finStr);
                    break;
                }
                // The first inventory record whose id equals the row's nowinvid is used, and a row
                // with no matching record gets no message.
                Optional<Object> first = cols.stream().filter(x -> invId.equals(((JSONObject) x).getLong("id"))).findFirst();
                if (first.isPresent()) {
                    JSONObject invObj = (JSONObject) first.get();
                    String style = execSchem.getString("inspectnumstyle");
                    BigDecimal applyQty = materObj.getBigDecimal("applyqty");
                    BigDecimal qty = invObj.getBigDecimal("qty");
                    BigDecimal lockQty = invObj.getBigDecimal("lockqty");
                    // Style "B" compares against available quantity: with qty 100 and lockqty 30
                    // the target is 70, so applyqty 70 passes and 100 warns. Any other style
                    // compares against qty, so applyqty 100 passes. compareTo ignores scale, so
                    // 70.00 equals 70.
                    if ("B".equals(style)) {
                        //可用数量（实时数量-锁定数量）与申请数量不一致时提示
                        BigDecimal subQty = qty.subtract(lockQty);
                        if (applyQty.compareTo(subQty) != 0) {
                            giveTip(dataEntity, seq);
                        }
                    } else {
                        //实时数量与申请数量不一致时提示
                        if (applyQty.compareTo(qty) != 0) {
                            giveTip(dataEntity, seq);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one warning per mismatched row, with seq placed into the %s of the localized text. A
     * warning does not block the bill the way addErrorMessage does.
     */
    private void giveTip(ExtendedDataEntity dataEntity, Integer seq) {
        String finStr = ResManager.loadKDString("物料信息第%s行：即时库存数量或可用量与库存请检单数量不一致，是否继续进行库存冻结？", "ApplyInspectAuditValidators_0", "qmc-qcnp-opplugin");
        String myStr = String.format(finStr, seq);
        addWarningMessage(dataEntity, myStr);
    }
}
