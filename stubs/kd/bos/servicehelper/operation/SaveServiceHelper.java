package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

/**
 * Stand-in for the host platform's saving (stubs/): stores copies of the bills in the in-memory
 * store; what a bill refers to is not saved with it.
 */
public class SaveServiceHelper {

    public static void update(DynamicObject bill) {
        InMemoryStore.put(bill);
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            InMemoryStore.put(bill);
        }
    }
}
