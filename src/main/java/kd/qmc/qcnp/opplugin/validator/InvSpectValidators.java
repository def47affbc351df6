/*
 * Rejects a stock inspection bill when a row's "newarrdate" is earlier than its "producedate".
 * Each offending row gets its own error, carrying its seq.
 */
package kd.qmc.qcnp.opplugin.validator;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>描述：库存检验单新到期日期校验</p>
 */
public class InvSpectValidators extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendObjs = getDataEntities();
        for (ExtendedDataEntity entity : extendObjs) {
            DynamicObject obj = entity.getDataEntity();
            DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("matintoentity");
            for (DynamicObject entry : entryCol) {
                Integer seq = entry.getInt("seq");
                Date newDate = entry.getDate("newarrdate");
                Date produce = entry.getDate("producedate");
                // Rows missing either date are not checked, so an empty new expiry date passes.
                if (!Objects.isNull(newDate) && !Objects.isNull(produce)) {
                    //新到期日期不得早于生产日期
                    if (newDate.compareTo(produce) < 0) {
                        String myStr = ResManager.loadKDString("物料信息第%s行：新到期日期应大于或等于生产日期。",
                                "InvSpectValidators_0", "qmc-qcnp-opplugin");
                        String finStr = String.format(myStr, seq);
                        addErrorMessage(entity, finStr);
                    }
                }
            }
        }
    }

}
