/*
 * Blocks reverse audit of qcnp_invbalinspec or qcnp_invbalbaddeal bills when their material rows
 * would push an inspection plan's remaining adjustable quantity below zero. validate gathers the
 * rows of all bills and resolves their check objects and source inspection plans through
 * InventoryInspHelper. It then builds one nested map of the remaining quantity for each plan
 * sub-entry row. validateInspectObj or validateBadDealObj subtract from that shared map in place,
 * so deductions pile up over every row of every bill in the batch, in iteration order.
 */
package kd.qmc.qcnp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;

public class LeftQtyValidator  extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The type name comes from the first entity only, so every entity in one call is taken to
        // be of that type, and the array must not be empty.
        String entity = dataEntities[0].getDataEntity().getDataEntityType().getName();
        Stream<ExtendedDataEntity> dataEntityStream = Arrays.stream(dataEntities);
        // Bill primary keys of the whole batch, passed with the rows so the check objects are
        // looked up in one call.
        Set<Object> srcBillIds = dataEntityStream.map(x -> x.getBillPkId()).collect(Collectors.toSet());
        DynamicObjectCollection billRowInfos = this.getBillRowInfos(dataEntities, entity);
        Map<Long, List<DynamicObject>> checkObjInfo = InventoryInspHelper.getCheckObjInfo(srcBillIds, billRowInfos);
        Map<Long, DynamicObject> inspPlanInfo = InventoryInspHelper.getInspPlanInfo(checkObjInfo, new String[0]);
        // Built once for the batch, mapping source bill id to plan material row id to sub-entry
        // row to remaining quantity. The methods below subtract from it in place, so a later row
        // sees what earlier rows, even of other bills, have already used.
        Map<Long, Map<Long, Map<DynamicObject, BigDecimal>>> inspPlanLeftQty = getInspPlanLeftQty(inspPlanInfo);

        // Entities of any other type get no check, since neither branch matches.
        for (ExtendedDataEntity dataEntity : dataEntities) {

            if ("qcnp_invbalinspec".equals(entity)) {
                validateInspectObj(checkObjInfo, inspPlanLeftQty, dataEntity);
            }

            else if ("qcnp_invbalbaddeal".equals(entity)) {
                validateBadDealObj(checkObjInfo, inspPlanLeftQty, dataEntity);
            }
        }
    }

    // 合格（A）且到货日期一致的检验计划子分录，扣减物料行合格数量后不得小于零
    private void validateInspectObj(Map<Long, List<DynamicObject>> checkObjInfo, Map<Long, Map<Long, Map<DynamicObject, BigDecimal>>> inspPlanLeftQty, ExtendedDataEntity dataEntity) {
        DynamicObject billObj = dataEntity.getDataEntity();
        DynamicObjectCollection matEntry = billObj.getDynamicObjectCollection("matintoentity");
        int size = matEntry.size();
        for (int i = 0; i < size; i++) {
            DynamicObject matRow = matEntry.get(i);
            Date newArrDate = matRow.getDate("newarrdate");
            Long chkObjId = matRow.getLong("chkobjid");
            // A row whose check object, plan bill or plan material row is not found is passed over
            // with no error.
            if (checkObjInfo.containsKey(chkObjId)) {
                // Only the first check object listed under the id is used to find the source plan
                // bill and material row.
                DynamicObject chkObj = checkObjInfo.get(chkObjId).get(0);
                Long srcBillId = chkObj.getLong("srcbillid");
                Long srcEntryId = chkObj.getLong("srcentryid");
                if (inspPlanLeftQty.containsKey(srcBillId)) {
                    Map<Long, Map<DynamicObject, BigDecimal>> billLeftQty = inspPlanLeftQty.get(srcBillId);
                    if (billLeftQty.containsKey(srcEntryId)) {
                        Map<DynamicObject, BigDecimal> matRowLeftQty = billLeftQty.get(srcEntryId);
                        Set<Entry<DynamicObject, BigDecimal>> entries = matRowLeftQty.entrySet();
                        Iterator<Entry<DynamicObject, BigDecimal>> iterator = entries.iterator();

                        while(iterator.hasNext()) {
                            Entry<DynamicObject, BigDecimal> entry = iterator.next();
                            DynamicObject subEntryRow = entry.getKey();
                            Date newArrDateTemp = subEntryRow.getDate("newarrdate");
                            String inspResult = subEntryRow.getString("inspresult");
                            // A sub-entry matches when its result is A and its arrival date equals
                            // the row's. Two null dates also count as equal, while a null date on
                            // one side only does not match.
                            Boolean isMatch = "A".equals(inspResult) && (null == newArrDate && null == newArrDateTemp || null != newArrDate && newArrDate.equals(newArrDateTemp));
                            if (isMatch) {
                                BigDecimal baseQualiQty = matRow.getBigDecimal("basequaliqty");
                                // Replacing the value of an existing key is not a structural
                                // change to a HashMap, so this put does not break the running
                                // entry-set iterator. Each matching sub-entry is reduced by the
                                // row's full qualified quantity. For example, a remainder of 10
                                // with rows of 6 and then 5 gives 4 and then -1, so only the
                                // second row is reported.
                                matRowLeftQty.put(subEntryRow, entry.getValue().subtract(baseQualiQty));
                                if (matRowLeftQty.get(subEntryRow).compareTo(BigDecimal.ZERO) < 0) {
                                    // The message carries the 1-based row number. A sub-entry
                                    // already below zero is reported again for each further
                                    // matching row.
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料信息第%s行：数量大于剩余库存调整数量，无法反审核。", "InspectLeftQtyValidator_0", "qmc-qcnp-opplugin"), i + 1));
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // 不合格（B）且处理方式一致的检验计划子分录，扣减物料行数量后不得小于零
    private void validateBadDealObj(Map<Long, List<DynamicObject>> checkObjInfo, Map<Long, Map<Long, Map<DynamicObject, BigDecimal>>> inspPlanLeftQty, ExtendedDataEntity dataEntity) {
        DynamicObject billObj = dataEntity.getDataEntity();
        DynamicObjectCollection matEntry = billObj.getDynamicObjectCollection("materialentry");
        int size = matEntry.size();
        for (int i = 0; i < size; i++) {
            DynamicObject matRow = matEntry.get(i);
            DynamicObject newHandMode = matRow.getDynamicObject("newhandmode");
            // Rows whose new handling mode id equals InventoryInspHelper.PICK are skipped and take
            // nothing from the remaining quantity.
            if (!InventoryInspHelper.PICK.equals(DynamicObjDataUtil.getDynamicObjectLongData(newHandMode, "id"))) {
                Long chkObjId = matRow.getLong("chkobjid");
                if (checkObjInfo.containsKey(chkObjId)) {
                    DynamicObject chkObj = checkObjInfo.get(chkObjId).get(0);
                    Long srcBillId = chkObj.getLong("srcbillid");
                    Long srcEntryId = chkObj.getLong("srcentryid");
                    if (inspPlanLeftQty.containsKey(srcBillId)) {
                        Map<Long, Map<DynamicObject, BigDecimal>> billLeftQty = inspPlanLeftQty.get(srcBillId);
                        if (billLeftQty.containsKey(srcEntryId)) {
                            Map<DynamicObject, BigDecimal> matRowLeftQty = billLeftQty.get(srcEntryId);
                            Set<Entry<DynamicObject, BigDecimal>> entries = matRowLeftQty.entrySet();
                            Iterator<Entry<DynamicObject, BigDecimal>> iterator = entries.iterator();
                            while(iterator.hasNext()) {
                                Entry<DynamicObject, BigDecimal> entry = iterator.next();
                                DynamicObject subEntryRow = entry.getKey();
                                String inspResult = subEntryRow.getString("inspresult");
                                DynamicObject handMethod = subEntryRow.getDynamicObject("handmethod");
                                // A sub-entry matches when its result is B and its handling method
                                // has the same primary key as the row's new handling mode.
                                if ("B".equals(inspResult) && newHandMode.getPkValue().equals(handMethod.getPkValue())) {
                                    BigDecimal baseQty = matRow.getBigDecimal("baseqty");
                                    // Deducts the row's base quantity in place, as in
                                    // validateInspectObj, so the balance carries over to later
                                    // rows of the batch.
                                    matRowLeftQty.put(subEntryRow, entry.getValue().subtract(baseQty));
                                    if (matRowLeftQty.get(subEntryRow).compareTo(BigDecimal.ZERO) < 0) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料信息第%s行：数量大于剩余库存调整数量，无法反审核。", "InspectLeftQtyValidator_0", "qmc-qcnp-opplugin"), i + 1));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // 计算每个检验计划分录行上，剩余可调整数量
    private Map<Long, Map<Long, Map<DynamicObject, BigDecimal>>> getInspPlanLeftQty(Map<Long, DynamicObject> inspPlanInfo) {
        // Each plan bill gets an entry, and so does each of its material rows even when it has no
        // sub-entries. Rows are keyed by the material row id that the validate methods look up
        // through the check object's srcentryid.
        Map<Long, Map<Long, Map<DynamicObject, BigDecimal>>> leftQtyMap = new HashMap<>(16);
        inspPlanInfo.forEach((billId, inspPlanObj) -> {
            Map<Long,Map<DynamicObject,BigDecimal>> billQtyMap = new HashMap<>(16);
            leftQtyMap.put(billId, billQtyMap);
            DynamicObjectCollection matEntry = inspPlanObj.getDynamicObjectCollection("materialentry");
            for (DynamicObject matRow : matEntry) {
                Map<DynamicObject,BigDecimal> matQtyMap = new HashMap<>(16);
                billQtyMap.put(matRow.getLong("id"), matQtyMap);
                DynamicObjectCollection subEntry = matRow.getDynamicObjectCollection("subentryentity");
                for (DynamicObject subObj : subEntry) {
                    // The remaining quantity is dealqtybase minus invmodqtybase. For example, 100
                    // handled with 30 already adjusted leaves 70.
                    matQtyMap.put(subObj, subObj.getBigDecimal("dealqtybase").subtract(subObj.getBigDecimal("invmodqtybase")));
                }
            }
        });
        return leftQtyMap;
    }

    // 获取分录对象
    private DynamicObjectCollection getBillRowInfos(ExtendedDataEntity[] dataEntities, String entity) {
        // Gathers the rows of every bill into one collection for the batch lookup. For any other
        // entity type it stays empty.
        DynamicObjectCollection retCollection = new DynamicObjectCollection();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            if ("qcnp_invbalinspec".equals(entity)) {
                // These are the same entries that validateInspectObj walks, matintoentity here and
                // materialentry for bad-handling bills.
                retCollection.addAll(billObj.getDynamicObjectCollection("matintoentity"));
            }
            else if ("qcnp_invbalbaddeal".equals(entity)) {
                retCollection.addAll(billObj.getDynamicObjectCollection("materialentry"));
            }
        }
        return retCollection;
    }
}
