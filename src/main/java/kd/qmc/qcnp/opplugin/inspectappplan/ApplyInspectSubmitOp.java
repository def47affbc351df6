/*
 * Handles the submit operation on a stock inspection application bill. It preloads the bill number
 * and material entry quantities, then registers ApplyInspectSubmitValidator, which rejects bills
 * with a missing or zero quantity on any row.
 */
package kd.qmc.qcnp.opplugin.inspectappplan;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.qmc.qcnp.opplugin.validator.ApplyInspectSubmitValidator;

/**
 * 库存检验申请单 提交
 */
public class ApplyInspectSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        // The validator reads billno, plus seq and applyqty on each material entry row, so the
        // entry collection and those fields must be loaded.
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("materialentry.seq");
        e.getFieldKeys().add("materialentry.applyqty");
        e.getFieldKeys().add("materialentry.baseqty");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ApplyInspectSubmitValidator());
    }
}
