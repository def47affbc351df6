/*
 * Handles the unaudit event of an inventory inspection result in one required transaction. The
 * JSON-array source becomes a plan-ID-to-entry-ID map, and the loaded plans are passed to
 * QcnpFreezeServiceHelper.freezeInv.
 */
package kd.qmc.qcnp.opplugin.evtservice;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InspectResultJsonHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;

/**
 * 检验结果单反审核事件冻结库存数量
 * 
 */
public class EventServiceInspResultUnAduit implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(EventServiceInspResultUnAduit.class);

	@Override
	public Object handleEvent(KDBizEvent evt) {
		logger.info("库存检验单反审核事件begin！");
		TXHandle tx = TX.required("EventServiceInspResultUnAduit");
		try {
			String srcDataStr = evt.getSource();
			// JSONArray inherits parseArray from JSON, so this parses the same way as the audit
			// handler; a source that is not a JSON array throws and rolls back.
			JSONArray srcObjArray = JSONArray.parseArray(srcDataStr);
			Map<Long, List<Long>> paraMap = InspectResultJsonHelper.getParaMap(srcObjArray);
			QcnpFreezeServiceHelper qcnpFreezeServiceHelper = new QcnpFreezeServiceHelper();
			qcnpFreezeServiceHelper.freezeInv(paraMap, qcnpFreezeServiceHelper.getDynamicObjects(paraMap));
		} catch (Exception ex) {
			// Rollback is marked before rethrowing so that no partial freezeInv work commits.
			tx.markRollback();
			logger.error(ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			tx.close();
		}
		logger.info("库存检验单反审核事件end！");
		return evt.getEventId();
	}

}
