package kd.bos.db.tx;

/**
 * Stand-in for the host platform's transactions (stubs/): a new transaction over the in-memory
 * store.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
