/*
 * Handles the audit event of an inventory inspection result inside one required transaction.
 * InspectResultJsonHelper turns the event source, a JSON array, into a plan-ID-to-entry-ID map.
 * The matching plans are loaded through QcnpFreezeServiceHelper and passed to its unfreezeInv. Any
 * exception marks the transaction for rollback, is logged and is rethrown wrapped in a
 * RuntimeException.
 */
package kd.qmc.qcnp.opplugin.evtservice;

import com.alibaba.fastjson.JSON;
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

public class EventServiceInspResultAduit implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(EventServiceInspResultAduit.class);

	@Override
	public Object handleEvent(KDBizEvent evt) {
		logger.info("库存检验单审核事件begin！");
		TXHandle tx = TX.required("EventServiceInspResultAduit");
		try {
			String srcDataStr = evt.getSource();
			// The event source must be a JSON array; a parse failure reaches the platform.
			JSONArray srcObjArray = JSON.parseArray(srcDataStr);
			Map<Long, List<Long>> paraMap = InspectResultJsonHelper.getParaMap(srcObjArray);
			QcnpFreezeServiceHelper qcnpFreezeServiceHelper = new QcnpFreezeServiceHelper();
			qcnpFreezeServiceHelper.unfreezeInv(paraMap, qcnpFreezeServiceHelper.getDynamicObjects(paraMap), true);
		} catch (Exception ex) {
			tx.markRollback();
			logger.error(ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			tx.close();
		}
		logger.info("库存检验单审核事件end！");
		// The event ID is returned only after the transaction closes without error.
		return evt.getEventId();
	}
}
