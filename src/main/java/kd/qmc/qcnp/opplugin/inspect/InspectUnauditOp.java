/*
 * Handles the unaudit operation on a stock inspection bill. It asks the framework to load the
 * "newarrdate" and "basequaliqty" fields and registers LeftQtyValidator. After the transaction it
 * only writes a log line.
 */
package kd.qmc.qcnp.opplugin.inspect;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcnp.opplugin.validator.LeftQtyValidator;

/**
 * <p>描述：库存检验单反审核</p>
 */
public class InspectUnauditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(InspectUnauditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("newarrdate");
        e.getFieldKeys().add("basequaliqty");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling the base method first keeps any validators the parent class registers, and
        // LeftQtyValidator is added after them.
        super.onAddValidators(e);
        e.addValidator(new LeftQtyValidator());
    }


    /**
     * 方法：操作事务之后执行
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Nothing is written back here, so the unaudit has no follow-up effect beyond this log
        // entry.
        logger.info("库存检验单操作反审核end！");
    }
}
