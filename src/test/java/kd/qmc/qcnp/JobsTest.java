/*
 * Checks each job on the seeded data set, then the rules the jobs rest on. @Before reseeds the
 * store. Each test runs operations through Example.runOperation or sends events through
 * adjustEvent and resultEvent, then asserts messages and stored values. assertFrozen checks
 * inventory 41's lockqty together with row 101's freeze status.
 */
package kd.qmc.qcnp;

import static kd.qmc.qcnp.example.Example.freezingRow;
import static kd.qmc.qcnp.example.Example.runOperation;
import static kd.qmc.qcnp.example.Example.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcnp.business.helper.datasource.freezeservice.InvPlatformHelper;
import kd.qmc.qcnp.example.Example;
import kd.qmc.qcnp.opplugin.baddeal.BaddealUnauditOp;
import kd.qmc.qcnp.opplugin.evtservice.EventServiceInspResultAduit;
import kd.qmc.qcnp.opplugin.evtservice.EventServiceInspResultUnAduit;
import kd.qmc.qcnp.opplugin.inspect.InspectUnauditOp;
import kd.qmc.qcnp.opplugin.inspect.InvSpectSubmitOP;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectAuditOp;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectSubmitOp;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectUnAuditOp;
import kd.qmc.qcnp.opplugin.inspectappplan.InspectPlanDeleteOp;

/** One test a job of ../shared/JOBS.md on the example's data set, then the rules the jobs rest on. */
public class JobsTest {
    private static final String PLAN = "qcnp_invinspectplan";
    /**
     * %s takes the number of the refused row.
     */
    private static final String LEFT_QTY_ERROR = "error: 物料信息第%s行：数量大于剩余库存调整数量，无法反审核。";

    /**
     * Operations and tests write to one shared store, so reseeding keeps the tests independent.
     */
    @Before
    public void seed() {
        Example.seed();
    }

    private static int lockQty() {
        return stored("im_inv_realbalance", 41L).getBigDecimal("lockqty").intValue();
    }

    private static List<String> audit() {
        return runOperation(new ApplyInspectAuditOp(), "audit", PLAN, 1L);
    }

    private static void assertFrozen(int lockQty, String invFrezStatus) {
        assertEquals(lockQty, lockQty());
        assertEquals(invFrezStatus, freezingRow().getString("invfrezstatus"));
    }

    @Test
    public void submitApplyBillRefusesRowsWithoutQuantity() {
        // Plan 2 rows 2 and 5 have a null applyqty, so one error names both rows and plan 2 stays
        // in status A. Plan 1 then submits cleanly.
        assertEquals(Collections.singletonList("error: PLAN-002：物料明细分录第2,5行的“数量”不能为空。"),
                runOperation(new ApplyInspectSubmitOp(), "submit", PLAN, 2L));
        assertEquals("A", stored(PLAN, 2L).getString("billstatus"));
        assertEquals(Collections.emptyList(), runOperation(new ApplyInspectSubmitOp(), "submit", PLAN, 1L));
        assertEquals("B", stored(PLAN, 1L).getString("billstatus"));
    }

    @Test
    public void auditWarnsOnOtherInventoryAndFreezesOnlyFreezingRows() {
        // Being only a warning, it lets the audit go on and lock 40 on inventory 41. Row 102's
        // scheme does not freeze, so inventory 42 stays at 0 and row 102 gets no status.
        assertEquals(Collections.singletonList(
                "warning: 物料信息第1行：即时库存数量或可用量与库存请检单数量不一致，是否继续进行库存冻结？"), audit());
        assertFrozen(40, "A");
        assertEquals(0, stored("im_inv_realbalance", 42L).getBigDecimal("lockqty").intValue());
        assertNull(stored(PLAN, 1L).getDynamicObjectCollection("materialentry").get(1).getString("invfrezstatus"));
    }

    @Test
    public void auditComparesStyleBWithAvailableQuantityAndRefusesEmptyInventory() {
        // Style B compares with the available quantity: 100 − 60 = 40, which equals row 101's 40,
        // so no warning is expected.
        freezingRow().getDynamicObject("execcasenum").set("inspectnumstyle", "B");
        stored("im_inv_realbalance", 41L).set("lockqty", 60);
        assertEquals(Collections.emptyList(), audit());
        Example.seed();
        // With no material on either balance, nothing matches materials 11 or 12. The audit is
        // then expected to stop with an error and freeze nothing.
        stored("im_inv_realbalance", 41L).set("material", null);
        stored("im_inv_realbalance", 42L).set("material", null);
        assertEquals(Collections.singletonList("error: 即时库存返回信息为空，请确认即时库存配置是否正确。"), audit());
        assertFrozen(0, null);
    }

    @Test
    public void unauditReleasesFrozenRows() {
        audit();
        runOperation(new ApplyInspectUnAuditOp(), "unaudit", PLAN, 1L);
        // A released row ends with an empty status rather than null, which tells it apart from a
        // row never frozen.
        assertFrozen(0, "");
    }

    @Test
    public void deletePlanRemovesItsSourceRowsAndInCheckUnlessAnotherPlanHoldsIt() {
        // Bill 71 is expected to go because both its rows came from plan 1. Record 82 is expected
        // to stay in check because plan 2 still holds inventory 42.
        runOperation(new InspectPlanDeleteOp(), "delete", PLAN, 1L);
        assertNull(stored(PLAN, 1L));
        assertNull(stored("qcnp_imminv_model", 71L));
        assertEquals(false, stored("qcnp_invinsp_info", 81L).getBoolean("incheck"));
        assertEquals(true, stored("qcnp_invinsp_info", 82L).getBoolean("incheck"));
    }

    @Test
    public void deletePlanKeepsSourceBillWithRowsLeft() {
        stored("qcnp_imminv_model", 71L).getDynamicObjectCollection("entryentity").addNew().set("id", 713L);
        runOperation(new InspectPlanDeleteOp(), "delete", PLAN, 1L);
        assertEquals(713L, stored("qcnp_imminv_model", 71L).getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        assertEquals(1, stored("qcnp_imminv_model", 71L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void submitInspectionBillRefusesArrivalBeforeProduction() {
        // With row 1's producedate cleared, the date rule no longer applies and the bill reaches
        // status B.
        assertEquals(Collections.singletonList("error: 物料信息第1行：新到期日期应大于或等于生产日期。"),
                runOperation(new InvSpectSubmitOP(), "submit", "qcnp_invbalinspec", 51L));
        stored("qcnp_invbalinspec", 51L).getDynamicObjectCollection("matintoentity").get(0).set("producedate", null);
        assertEquals(Collections.emptyList(), runOperation(new InvSpectSubmitOP(), "submit", "qcnp_invbalinspec", 51L));
        assertEquals("B", stored("qcnp_invbalinspec", 51L).getString("billstatus"));
    }

    @Test
    public void unauditInspectionBillRefusesRowOverLeftQuantity() {
        // Both rows share check object 61 and one arrival date, and the test expects only row 2 to
        // be refused.
        assertEquals(Collections.singletonList(String.format(LEFT_QTY_ERROR, 2)),
                runOperation(new InspectUnauditOp(), "unaudit", "qcnp_invbalinspec", 51L));
    }

    @Test
    public void leftQuantityIsSharedByBillsOfOneBatchAndDrawnOnlyOnSameArrivalDate() {
        DynamicObject bill = stored("qcnp_invbalinspec", 51L);
        // With a later arrival date, row 2 no longer draws on the shared quantity.
        bill.getDynamicObjectCollection("matintoentity").get(1).set("newarrdate", Example.LATER);
        assertEquals(Collections.emptyList(), runOperation(new InspectUnauditOp(), "unaudit", "qcnp_invbalinspec", 51L));
        // Bill 53 holds a copy of row 1 only. Unauditing 51 and 53 together makes both row 1s draw
        // on one left quantity, and row 1 is refused.
        DynamicObject other = bill.copy();
        other.set("id", 53L);
        other.getDynamicObjectCollection("matintoentity").remove(1);
        SaveServiceHelper.save(new DynamicObject[] { other });
        assertEquals(Collections.singletonList(String.format(LEFT_QTY_ERROR, 1)),
                runOperation(new InspectUnauditOp(), "unaudit", "qcnp_invbalinspec", 51L, 53L));
    }

    @Test
    public void unauditBadDealBillRefusesRowOverLeftQuantityAndSkipsPick() {
        // Only the hand-mode-32 row is refused. The PICK row's larger 100 raises nothing.
        assertEquals(Collections.singletonList(String.format(LEFT_QTY_ERROR, 1)),
                runOperation(new BaddealUnauditOp(), "unaudit", "qcnp_invbalbaddeal", 52L));
    }

    @Test
    public void adjustAuditWritesBackCompletedQuantityAndReleases() {
        audit();
        Map<Object, DynamicObject> inventory = BusinessDataServiceHelper.stored("im_inv_realbalance");
        // With the inventory map unmodifiable, the event is expected to throw and leave
        // bcheckcomqty at 0.
        BusinessDataServiceHelper.STORE.put("im_inv_realbalance", Collections.unmodifiableMap(inventory));
        assertThrows(RuntimeException.class, () -> Example.adjustEvent("audit"));
        assertEquals(0, freezingRow().getBigDecimal("bcheckcomqty").intValue());
        Example.adjustEvent("audit");
        // Expects adjust row 91's 40 to be written back as completed and row 101's 40 to be
        // released.
        assertEquals(40, freezingRow().getBigDecimal("checkcomqty").intValue());
        assertEquals(40, freezingRow().getBigDecimal("bcheckcomqty").intValue());
        assertEquals("A", freezingRow().getString("checkcomstatus"));
        assertFrozen(0, "");
    }

    @Test
    public void adjustWriteBackTakesOnlyInvRowsAndFailedSubEntries() {
        audit();
        freezingRow().set("scsystem", "qm");
        Example.adjustEvent("audit");
        // A row from another source system is expected to get no write-back.
        assertEquals(0, freezingRow().getBigDecimal("bcheckcomqty").intValue());
        freezingRow().set("scsystem", "INV");
        // With subentry 1002 no longer failed, nothing is written back and the 40 stays locked.
        freezingRow().getDynamicObjectCollection("subentryentity").get(1).set("inspresult", "A");
        Example.adjustEvent("audit");
        assertEquals(0, freezingRow().getBigDecimal("bcheckcomqty").intValue());
        assertFrozen(40, "A");
    }

    @Test
    public void adjustUnauditTakesBackAndFreezesAgain() {
        audit();
        Example.adjustEvent("audit");
        Example.adjustEvent("unaudit");
        // Unaudit is expected to undo the write-back and lock the 40 again.
        assertEquals(0, freezingRow().getBigDecimal("checkcomqty").intValue());
        assertEquals(0, freezingRow().getBigDecimal("bcheckcomqty").intValue());
        assertEquals("", freezingRow().getString("checkcomstatus"));
        assertFrozen(40, "A");
    }

    @Test
    public void resultAuditReleasesOnlyCompletedRows() {
        audit();
        Example.resultEvent(new EventServiceInspResultAduit());
        // Row 101 is not yet completed, so it stays frozen. Once checkcomstatus is A, the next
        // event releases it.
        assertFrozen(40, "A");
        freezingRow().set("checkcomstatus", "A");
        Example.resultEvent(new EventServiceInspResultAduit());
        assertFrozen(0, "");
    }

    @Test
    public void resultUnauditFreezesAgain() {
        Example.resultEvent(new EventServiceInspResultUnAduit());
        assertFrozen(40, "A");
    }

    @Test
    public void freezeParaTakesRowsOnFreezingSchemeWithThatStatus() {
        // Plan 2's rows have no scheme, so only row 101 matches the unfrozen status, and nothing
        // is frozen yet.
        DynamicObject[] plans = BusinessDataServiceHelper.load(PLAN, "id", null);
        assertEquals(Collections.singletonMap(1L, Arrays.asList(101L)),
                InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans, ""));
        assertEquals(Collections.emptyMap(), InvPlatformHelper.getNeedFreezeOrUnFreezePara(plans, "A"));
    }
}
