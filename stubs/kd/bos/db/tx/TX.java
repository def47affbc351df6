// Stand-in of the platform's transactions: a transaction over the one in-memory store of bills.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String key) {
        return new TXHandle();
    }
}
