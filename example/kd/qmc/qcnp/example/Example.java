/*
 * Runs the plug-ins against a fixed data set kept in BusinessDataServiceHelper's store. seed()
 * fills the store with plans, an inspection bill, a bad-deal bill, an adjust bill, inventory
 * balances and in-check records. main() then runs the jobs in turn. runOperation walks an
 * operation plug-in through the hooks in a fixed order: prepare fields, validate, before, write,
 * end, after. adjustEvent and resultEvent hand ready-made events to the event plug-ins. Every job
 * shares the one store, so each run sees what earlier runs wrote, and tests call seed() to start
 * over.
 */
package kd.qmc.qcnp.example;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.invhelper.InventoryInspHelper;
import kd.qmc.qcnp.opplugin.baddeal.BaddealUnauditOp;
import kd.qmc.qcnp.opplugin.evtservice.EventServiceImadjustAction;
import kd.qmc.qcnp.opplugin.evtservice.EventServiceInspResultAduit;
import kd.qmc.qcnp.opplugin.evtservice.EventServiceInspResultUnAduit;
import kd.qmc.qcnp.opplugin.inspect.InspectUnauditOp;
import kd.qmc.qcnp.opplugin.inspect.InvSpectSubmitOP;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectAuditOp;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectSubmitOp;
import kd.qmc.qcnp.opplugin.inspectappplan.ApplyInspectUnAuditOp;
import kd.qmc.qcnp.opplugin.inspectappplan.InspectPlanDeleteOp;

/**
 * The start: plays the platform's part. It stores a small data set in the platform stand-in (stubs/) and runs each
 * job once through the real plug-ins, printing the messages and what changed.
 */
public class Example {
    /**
     * Used as the arrival date on plan subentry 1001 and on both inspection rows. LATER falls
     * after it, and as inspection row 1's producedate it puts that row's arrival before its
     * production.
     */
    public static final Date ARRIVAL = Date.valueOf("2026-03-01");
    public static final Date LATER = Date.valueOf("2026-03-02");
    /**
     * Payload for inspection-result events, in the shape getParaMap reads. Traced through
     * getParaMap it gives {1=[101]}, which is plan 1, material row 101.
     */
    public static final String RESULT_SOURCE = "[{\"srcbillid\":1,\"srcentryid\":101}]";

    /**
     * Runs an operation plug-in on stored bills as the platform does. Errors stop the operation; warnings are taken as
     * confirmed. Returns the validators' messages.
     */
    public static List<String> runOperation(AbstractOperationServicePlugIn plugIn, String operation, String entity,
            Long... ids) {
        // The plug-in names its fields first, and the joined keys become the field list of the
        // load below.
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIn.onPreparePropertys(prepareArgs);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, String.join(",", prepareArgs.getFieldKeys()),
                new QFilter("id", "in", Arrays.asList(ids)).toArray());
        // Each validator gets its own ExtendedDataEntity wrappers over the same bills, and all
        // their messages are pooled in validator order.
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            messages.addAll(validator.getMessages());
        }
        // Any message starting with AbstractValidator.ERROR ends the run here, so no later hook
        // runs and nothing is saved or deleted. Warnings do not stop it, which acts as if the user
        // had confirmed them.
        if (messages.stream().anyMatch(x -> x.startsWith(AbstractValidator.ERROR))) {
            return messages;
        }
        // This runs before the write, so changes the plug-in makes to the bills here are saved
        // along with the new status.
        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
        if ("delete".equals(operation)) {
            // The stored bills are removed by id, but the loaded copies still reach the end and
            // after hooks.
            DeleteServiceHelper.delete(entity, ids);
        } else {
            // submit gives B, audit gives C and any other name, such as unaudit, gives A. Example:
            // a clean submit of plan 1 leaves billstatus B.
            String status = "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "A";
            Arrays.stream(bills).forEach(x -> x.set("billstatus", status));
            SaveServiceHelper.save(bills);
        }
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(bills));
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
        return messages;
    }

    /** A new bill, row or base-data reference with the given field values. */
    public static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // keyValues alternate key and value, so ("id", 1L, "billno", "X") sets two fields. An odd
        // count throws ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Appends the new row to the parent's named collection, so it is saved and loaded with the
     * parent. The row is returned so subentries can be hung under it.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObject row = newObject("", keyValues);
        parent.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    /**
     * Reads straight from the store's per-entity map by id and returns null when nothing has that
     * id, as after a delete. Tests change the returned objects and expect later operations to see
     * those changes.
     */
    public static DynamicObject stored(String entity, Long id) {
        return BusinessDataServiceHelper.stored(entity).get(id);
    }

    /** The stored plan 1's first material row, the one on a freezing scheme. */
    public static DynamicObject freezingRow() {
        // Throws NullPointerException once plan 1 has been deleted.
        return stored("qcnp_invinspectplan", 1L).getDynamicObjectCollection("materialentry").get(0);
    }

    /** Clears the store and stores the data set. */
    public static void seed() {
        // Clearing first makes seed() repeatable, so every test starts from the same data.
        BusinessDataServiceHelper.STORE.clear();
        // Scheme 21 freezes inventory and uses inspectnumstyle A. Row 102's scheme 22 does not
        // freeze, so only row 101 is ever picked for freezing.
        DynamicObject freezing = newObject("", "id", 21L, "inspectfreezeinv", true, "inspectnumstyle", "A");
        DynamicObject plan = newObject("qcnp_invinspectplan", "id", 1L, "billno", "PLAN-001", "billstatus", "A");
        // Row 101 asks for 40 while inventory 41 holds 100, the mismatch the audit test expects a
        // warning for. Its source is imminv bill 71, row 711.
        DynamicObject matRow = row(plan, "materialentry", "id", 101L, "seq", 1, "materialid", newObject("", "id", 11L),
                "nowinvid", 41L, "applyqty", 40, "baseqty", 40, "execcasenum", freezing, "scsystem", "inv",
                "srcbillentity", "qcnp_imminv_model", "srcbillid", 71L, "srcbillentryid", 711L);
        // Subentry 1001 passed and subentry 1002 failed with hand method 32 and 40 dealt. Adjust
        // bill 91 points at 1002.
        row(matRow, "subentryentity", "id", 1001L, "inspresult", "A", "newarrdate", ARRIVAL, "dealqtybase", 30);
        row(matRow, "subentryentity", "id", 1002L, "inspresult", "B", "handmethod", newObject("", "id", 32L),
                "dealqtybase", 40);
        row(plan, "materialentry", "id", 102L, "seq", 2, "materialid", newObject("", "id", 12L), "nowinvid", 42L,
                "applyqty", 50, "baseqty", 50, "execcasenum", newObject("", "id", 22L, "inspectfreezeinv", false),
                "srcbillentity", "qcnp_imminv_model", "srcbillid", 71L, "srcbillentryid", 712L);
        // plan 2: rows 2 and 5 have no quantity; its row 1 holds inventory 42 too
        DynamicObject plan2 = newObject("qcnp_invinspectplan", "id", 2L, "billno", "PLAN-002", "billstatus", "A");
        for (int seq = 1; seq <= 5; seq++) {
            row(plan2, "materialentry", "id", 200L + seq, "seq", seq, "applyqty", seq == 2 || seq == 5 ? null : 5);
        }
        // Only row 1 gets inventory 42, so plan 2 still holds inventory 42 after plan 1 is
        // deleted.
        plan2.getDynamicObjectCollection("materialentry").get(0).set("nowinvid", 42L);
        DynamicObject inspect = newObject("qcnp_invbalinspec", "id", 51L, "billno", "INSP-001");
        // Row 1 is produced after its arrival date, while row 2's production date equals it. Both
        // rows share check object 61 and qualify 20 each.
        row(inspect, "matintoentity", "seq", 1, "chkobjid", 61L, "newarrdate", ARRIVAL, "producedate", LATER,
                "basequaliqty", 20);
        row(inspect, "matintoentity", "seq", 2, "chkobjid", 61L, "newarrdate", ARRIVAL, "producedate", ARRIVAL,
                "basequaliqty", 20);
        DynamicObject badDeal = newObject("qcnp_invbalbaddeal", "id", 52L, "billno", "BAD-001");
        row(badDeal, "materialentry", "chkobjid", 61L, "newhandmode", newObject("", "id", 32L), "baseqty", 50);
        // Hand mode 32 with 50 and PICK with 100. By PICK's own comment, PICK rows do not draw on
        // the plan's left quantity.
        row(badDeal, "materialentry", "chkobjid", 61L, "newhandmode", newObject("", "id", InventoryInspHelper.PICK),
                "baseqty", 100);
        DynamicObject adjust = newObject("im_adjustbill", "id", 91L);
        row(adjust, "billentry", "srcbillentity", "1437089692662117376", "srcbillid", 1L, "srcbillentryid", 1002L,
                "baseqty", 40, "qty", 40);
        DynamicObject imminv = newObject("qcnp_imminv_model", "id", 71L);
        row(imminv, "entryentity", "id", 711L);
        row(imminv, "entryentity", "id", 712L);
        // Everything is stored in one call. Check object 61 links back to plan 1 row 101, and
        // records 81 and 82 start in check for inventories 41 and 42.
        SaveServiceHelper.save(new DynamicObject[] { plan, plan2, inspect, badDeal, adjust, imminv,
                newObject("im_inv_realbalance", "id", 41L, "material", newObject("", "id", 11L), "qty", 100, "lockqty", 0),
                newObject("im_inv_realbalance", "id", 42L, "material", newObject("", "id", 12L), "qty", 50, "lockqty", 0),
                newObject("qcbd_checkobj", "id", 61L, "srcbillid", 1L, "srcentryid", 101L),
                newObject("qcnp_invinsp_info", "id", 81L, "inventoryid", 41L, "materialid", 11L, "incheck", true),
                newObject("qcnp_invinsp_info", "id", 82L, "inventoryid", 42L, "materialid", 12L, "incheck", true) });
    }

    /**
     * Sends an im_adjustbill event for bill 91, with its id given as the string "91".
     */
    public static Object adjustEvent(String operation) {
        return new EventServiceImadjustAction().handleEvent(
                new EntityEvent(1L, "im_adjustbill", operation, Collections.singletonList("91")));
    }

    public static Object resultEvent(IEventServicePlugin plugin) {
        return plugin.handleEvent(new KDBizEvent(2L, RESULT_SOURCE));
    }

    private static void print(String job, Object messages) {
        // freezingRow re-reads the store on each call, so each printed line shows the state left
        // by that job.
        DynamicObject matRow = freezingRow();
        System.out.println(job + ": " + messages + "\n    lockqty of inventory 41 = "
                + stored("im_inv_realbalance", 41L).getBigDecimal("lockqty") + ", plan row 101: invfrezstatus="
                + matRow.getString("invfrezstatus") + " checkcomqty=" + matRow.getBigDecimal("checkcomqty")
                + " bcheckcomqty=" + matRow.getBigDecimal("bcheckcomqty") + " checkcomstatus="
                + matRow.getString("checkcomstatus"));
    }

    public static void main(String[] args) {
        seed();
        // PLAN-002 is expected to be refused for its empty quantities and stay in status A.
        print("1 submit PLAN-002", runOperation(new ApplyInspectSubmitOp(), "submit", "qcnp_invinspectplan", 2L));
        print("1 submit PLAN-001", runOperation(new ApplyInspectSubmitOp(), "submit", "qcnp_invinspectplan", 1L)
                + " billstatus=" + stored("qcnp_invinspectplan", 1L).getString("billstatus"));
        // The audit must come before the events, since it freezes row 101 and gives them something
        // to write back, release or freeze again.
        print("2 audit PLAN-001", runOperation(new ApplyInspectAuditOp(), "audit", "qcnp_invinspectplan", 1L));
        print("8 adjust bill audited, event", adjustEvent("audit"));
        print("11 inspection result unaudited, event", resultEvent(new EventServiceInspResultUnAduit()));
        print("10 inspection result audited, event", resultEvent(new EventServiceInspResultAduit()));
        print("9 adjust bill unaudited, event", adjustEvent("unaudit"));
        print("3 unaudit PLAN-001", runOperation(new ApplyInspectUnAuditOp(), "unaudit", "qcnp_invinspectplan", 1L));
        print("5 submit INSP-001", runOperation(new InvSpectSubmitOP(), "submit", "qcnp_invbalinspec", 51L));
        print("6 unaudit INSP-001", runOperation(new InspectUnauditOp(), "unaudit", "qcnp_invbalinspec", 51L));
        print("7 unaudit BAD-001", runOperation(new BaddealUnauditOp(), "unaudit", "qcnp_invbalbaddeal", 52L));
        Function<Long, Object> inCheck = id -> stored("qcnp_invinsp_info", id).getBoolean("incheck");
        // Deletion runs last and prints directly instead of through print, because freezingRow
        // would dereference the deleted plan 1. Record 82 is expected to stay in check because
        // plan 2 still holds inventory 42.
        System.out.println("4 delete PLAN-001: " + runOperation(new InspectPlanDeleteOp(), "delete",
                "qcnp_invinspectplan", 1L) + "\n    plan 1 stored: " + (stored("qcnp_invinspectplan", 1L) != null)
                + ", qcnp_imminv_model 71 stored: " + (stored("qcnp_imminv_model", 71L) != null)
                + ", incheck of inventory 41: " + inCheck.apply(81L) + ", of inventory 42 (held by PLAN-002): "
                + inCheck.apply(82L));
    }
}
