// Stand-in of the platform that loads these plug-ins: one link from a row to the bill it was made from.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId sId;

    public BFRow(Long sourceBillId) {
        this.sId = new BFRowId(sourceBillId);
    }

    public BFRowId getSId() {
        return sId;
    }

    public static class BFRowId {
        private final Long billId;

        BFRowId(Long billId) {
            this.billId = billId;
        }

        public Long getBillId() {
            return billId;
        }
    }
}
