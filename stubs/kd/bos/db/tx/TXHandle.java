package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

/**
 * Stand-in for the host platform's transaction handle (stubs/): after markRollback, close puts
 * the in-memory store back as it was when the handle opened.
 */
public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot = InMemoryStore.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            InMemoryStore.restore(snapshot);
        }
    }
}
