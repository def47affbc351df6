/*
 * Operation plugin for unauditing a bad-deal bill. It asks the platform to load newhandmode,
 * newarrdate and baseqty, and adds a LeftQtyValidator to the validators the base class registers.
 */
package kd.qmc.qcnp.opplugin.baddeal;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.qmc.qcnp.opplugin.validator.LeftQtyValidator;

/**
 * @Description 不良处理单反审核操作插件
 * 
 */
public class BaddealUnauditOp extends AbstractOperationServicePlugIn {

	/**
	 * 
	 * @Description 增加字段
	 * 
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("newhandmode");
		e.getFieldKeys().add("newarrdate");
		e.getFieldKeys().add("baseqty");
	}

	/**
	 * 
	 * @Description 增加校验器
	 * 
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Keeps the base class's validators before adding the quantity check.
		super.onAddValidators(e);
		e.addValidator(new LeftQtyValidator());
	}
}
