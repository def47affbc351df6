/*
 * Rejects submission of a stock inspection application when any material entry row has no
 * quantity. It gathers the seq of each such row and reports all of them for the bill in one error
 * message.
 */
package kd.qmc.qcnp.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 描述： 库存请检质检，提交校验
 */
public class ApplyInspectSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entitys = this.getDataEntities();
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject appInsObj = entity.getDataEntity();
            String billno = appInsObj.getString("billno");
            DynamicObjectCollection materCol = appInsObj.getDynamicObjectCollection("materialentry");
            ArrayList<Integer> seqList = new ArrayList<>();
            for (DynamicObject obj:materCol){
                int seq = obj.getInt("seq");
                BigDecimal applyQty = obj.getBigDecimal("applyqty");
                // A null or zero applyqty counts as missing, and compareTo treats 0.00 as zero
                // too, while negative quantities are not caught here.
                if (Objects.isNull(applyQty) || BigDecimal.ZERO.compareTo(applyQty) == 0){
                    seqList.add(seq);
                }
            }
            if (!seqList.isEmpty()){
                StringBuilder sb=new StringBuilder();
                for (Integer i : seqList) {
                    sb.append(i);
                    sb.append(",");
                }
                // Drops the trailing comma, so rows 2 and 5 produce "2,5", which fills the second
                // placeholder after billno.
                String para = sb.substring(0, sb.length() - 1);
                String finStr = ResManager.loadKDString("%1$s：物料明细分录第%2$s行的“数量”不能为空。", "ApplyInspectSubmitValidator_0", "qmc-qcnp-opplugin");
                String myStr = String.format(finStr, billno, para);
                addErrorMessage(entity, myStr);
            }
        }
    }
}
