/*
 * Handles audit and unaudit events for adjustment bills (im_adjustbill) inside one required
 * transaction. For each event it reads the bills' entry rows and groups them by source entry ID.
 * It then traces the bills back to their source qcnp_invinspectplan bills and adds or subtracts
 * the matched quantities on the plans' material entries. The plans are saved and handed to
 * QcnpFreezeServiceHelper: unfreezeInv after audit, freezeInv after unaudit. getAppPlanEntryIds
 * builds the plan-ID-to-material-entry-ID map, which the helper uses both to load the plans and to
 * act on them.
 */
package kd.qmc.qcnp.opplugin.evtservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.QcnpFreezeServiceHelper;

public class EventServiceImadjustAction implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(EventServiceImadjustAction.class);

	@Override
	public Object handleEvent(KDBizEvent evt) {
		// TX.required joins a transaction already open or starts one, so the plan save and the
		// helper's work commit or roll back together.
		TXHandle tx = TX.required("EventServiceImadjustAction");
		try {
			EntityEvent event = (EntityEvent) evt;
			List<String> businessKeys = event.getBusinesskeys();
			String entityNumber = event.getEntityNumber();
			String opKey = event.getOperation();
			// Only the exact keys audit and unaudit trigger a write-back; any other operation
			// closes the transaction without changes and still returns the event ID.
			switch (opKey) {
			case "audit":
				doAuditImadjust(businessKeys, entityNumber);
				break;
			case "unaudit":
				doUnAuditImadjust(businessKeys, entityNumber);
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// A failure rolls back the write-back and reaches the platform, so the event can be retried.
			tx.markRollback();
			logger.error(ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			tx.close();
		}
		// Reached only when no exception was thrown, after the transaction has closed.
		return evt.getEventId();
	}

	/**
	 * 调拨单反审核-数据回写
	 */
	private void doUnAuditImadjust(List<String> businessKeys, String entityNumber) throws Exception {
		Map<Long, List<DynamicObject>> imAdjustBillInfos = getImAdjustInfos(businessKeys);
		// Returns early when none of the bills' entries match the source-entity filter in
		// getImAdjustInfos, so no plan is loaded, changed or passed to the helper.
		if (imAdjustBillInfos.isEmpty()) {
			return;
		}
		Map<Long, List<Long>> paraMap = getAppPlanEntryIds(businessKeys, entityNumber);
		QcnpFreezeServiceHelper qcnpFreezeServiceHelper = new QcnpFreezeServiceHelper();
		// Order matters: quantities are subtracted and the plans saved first, then the same saved
		// objects go to freezeInv.
		DynamicObject[] appPlanObjs = dealComQty(imAdjustBillInfos, qcnpFreezeServiceHelper.getDynamicObjects(paraMap),
				"unaudit");
		qcnpFreezeServiceHelper.freezeInv(paraMap, appPlanObjs);
	}

	/**
	 * 调拨单审核-数据回写
	 */
	private void doAuditImadjust(List<String> businessKeys, String entityNumber) throws Exception {
		Map<Long, List<DynamicObject>> imAdjustBillInfos = getImAdjustInfos(businessKeys);
		if (imAdjustBillInfos.isEmpty()) {
			return;
		}
		Map<Long, List<Long>> paraMap = getAppPlanEntryIds(businessKeys, entityNumber);
		QcnpFreezeServiceHelper qcnpFreezeServiceHelper = new QcnpFreezeServiceHelper();
		// Quantities are added and saved before the updated plan objects are passed to
		// unfreezeInv.
		DynamicObject[] appPlanObjs = dealComQty(imAdjustBillInfos, qcnpFreezeServiceHelper.getDynamicObjects(paraMap),
				"audit");
		qcnpFreezeServiceHelper.unfreezeInv(paraMap, appPlanObjs, true);
	}

	/**
	 * 获取源头库存检验计划单ID及其物料分录ID
	 */
	public Map<Long, List<Long>> getAppPlanEntryIds(List<String> businessKeys, String entityNumber) {
		// Keys are source plan bill IDs, and values are the IDs of every material entry on that
		// plan; the map stays empty when nothing traces back.
		Map<Long, List<Long>> paraMap = new HashMap<Long, List<Long>>(16);
		if (businessKeys.isEmpty()) {
			return paraMap;
		}
		// Every business key must parse as a long, otherwise NumberFormatException reaches
		// handleEvent, which rolls back and rethrows it.
		List<Long> idList = businessKeys.stream().map(o1 -> Long.parseLong(o1)).collect(Collectors.toList());
		// Per target bill, this returns tracked source rows; only their source bill IDs are kept,
		// and the set removes duplicates when several bills share a plan.
		Map<Long, List<BFRow>> inspectMap = BFTrackerServiceHelper.findDirtSourceBills(entityNumber,
				idList.toArray(new Long[0]));
		if (inspectMap.isEmpty()) {
			return paraMap;
		}
		Set<Long> sourceIds = new HashSet<Long>();
		for (Map.Entry<Long, List<BFRow>> entry : inspectMap.entrySet()) {
			List<BFRow> listBFrow = entry.getValue();
			if (listBFrow.isEmpty()) {
				continue;
			}
			for (BFRow row : listBFrow) {
				Long billId = row.getSId().getBillId();
				sourceIds.add(billId);
			}
		}
		// Source IDs that do not exist as qcnp_invinspectplan bills load nothing and so never
		// enter the map.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("qcnp_invinspectplan",
				"id,materialentry.id", new QFilter[] { new QFilter("id", "in", sourceIds) });
		if (dynamicObjects.length > 0) {
			for (DynamicObject obj : dynamicObjects) {
				Long id = obj.getLong("id");
				DynamicObjectCollection materialentry = obj.getDynamicObjectCollection("materialentry");
				List<Long> entryIdList = new ArrayList<Long>();
				for (DynamicObject dyn : materialentry) {
					entryIdList.add(dyn.getLong("id"));
				}
				paraMap.put(id, entryIdList);
			}
		}
		return paraMap;
	}

	/**
	 * 获取调拨单信息，存放到Map中
	 * 
	 */
	private Map<Long, List<DynamicObject>> getImAdjustInfos(List<String> businessKeys) {
		// Only entry rows whose srcbillentity equals this fixed value are read, and only for the
		// event's bill IDs.
		QFilter filter = new QFilter("billentry.srcbillentity", "=", "1437089692662117376").and("id", "in",
				businessKeys.stream().map(o -> Long.parseLong(o)).collect(Collectors.toSet()));
		String selectField = "billentry.srcbillentryid, "// 源单分录ID
				+ "billentry.baseqty, "// 基本单位数量
				+ "billentry.qty";// 实发调拨数量
		// Rows are grouped by source entry ID. For example, two entries with srcbillentryid 7 and
		// baseqty 3 and 2 become key 7 holding both rows.
		return QueryServiceHelper.query("im_adjustbill", selectField, filter.toArray()).stream()
				.collect(Collectors.groupingBy(x -> x.getLong("billentry.srcbillentryid")));// key：来源单据分录ID
	}

	/**
	 * 累计数量
	 */
	public DynamicObject[] dealComQty(Map<Long, List<DynamicObject>> imAdjustBillInfos, DynamicObject[] appPlanObjs,
			String operate) {
		// Every material entry of every plan is processed, then all plans are saved in one call;
		// the same changed array is returned.
		for (DynamicObject appPlanObj : appPlanObjs) {
			DynamicObjectCollection materialentry = appPlanObj.getDynamicObjectCollection("materialentry");
			for (DynamicObject matRow : materialentry) {
				dealMatRowComQty(imAdjustBillInfos, operate, matRow);
			}
		}
		SaveServiceHelper.save(appPlanObjs);
		return appPlanObjs;
	}

	/**
	 * 处理检验计划物料分录的累计完成数量、累计完成基本数量及完成状态
	 * 
	 */
	private void dealMatRowComQty(Map<Long, List<DynamicObject>> imAdjustBillInfos, String operate,
			DynamicObject matRow) {
		String scsystem = matRow.getString("scsystem");
		// Only material rows whose scsystem is inv, in any letter case, are changed.
		if (!StringUtils.equalsIgnoreCase("inv", scsystem)) {
			return;
		}
		// Totals restart at zero for each material row, so a row with no matched sub-entries
		// changes no quantity but still gets the status step below.
		BigDecimal bcheckcomqty = BigDecimal.ZERO;
		BigDecimal checkcomqty = BigDecimal.ZERO;
		DynamicObjectCollection subEntry = matRow.getDynamicObjectCollection("subentryentity");
		for (DynamicObject subRow : subEntry) {
			Long subRowId = subRow.getLong("id");
			// A sub-entry counts only when inspresult is B and its own ID is a key in the
			// adjustment map. For example, two matched rows with baseqty 3 and 2 and qty 6 and 4
			// give bcheckcomqty 5 and checkcomqty 10.
			if ("B".equals(subRow.getString("inspresult")) && imAdjustBillInfos.containsKey(subRowId)) {
				List<DynamicObject> relaObjs = imAdjustBillInfos.get(subRowId);
				for (DynamicObject relaObj : relaObjs) {
					bcheckcomqty = bcheckcomqty.add(relaObj.getBigDecimal("billentry.baseqty"));
					checkcomqty = checkcomqty.add(relaObj.getBigDecimal("billentry.qty"));
				}
			}
		}
		if ("audit".equals(operate)) {
			matRow.set("bcheckcomqty", matRow.getBigDecimal("bcheckcomqty").add(bcheckcomqty));
			matRow.set("checkcomqty", matRow.getBigDecimal("checkcomqty").add(checkcomqty));
			// The check reads the total just set, so status becomes A only on an exact match. For
			// example, baseqty 10 and an old total of 5 plus 5 gives A, while 4 plus 5 leaves the
			// status unchanged.
			if (matRow.getBigDecimal("baseqty").compareTo(matRow.getBigDecimal("bcheckcomqty")) == 0) {
				matRow.set("checkcomstatus", "A");
			}
		} else if ("unaudit".equals(operate)) {
			matRow.set("bcheckcomqty", matRow.getBigDecimal("bcheckcomqty").subtract(bcheckcomqty));
			matRow.set("checkcomqty", matRow.getBigDecimal("checkcomqty").subtract(checkcomqty));
			// Unaudit clears the status whatever the totals are after subtracting.
			matRow.set("checkcomstatus", "");
		}
	}

}
