/*
 * Handles the submit operation on a stock inspection bill. It preloads the "matintoentity" rows
 * and their date and sequence fields, then registers InvSpectValidators, which rejects any row
 * whose new expiry date is earlier than its production date.
 */
package kd.qmc.qcnp.opplugin.inspect;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.qmc.qcnp.opplugin.validator.InvSpectValidators;

/**
 * <p>描述：库存检验单提交</p>
 */
public class InvSpectSubmitOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // InvSpectValidators walks this entry collection and reads the seq, newarrdate and
        // producedate fields of each row, so the collection and each of those fields must be
        // loaded.
        e.getFieldKeys().add("matintoentity");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("matintoentity.newarrdate");
        e.getFieldKeys().add("matintoentity.producedate");
        e.getFieldKeys().add("matintoentity.seq");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvSpectValidators());
    }



}
