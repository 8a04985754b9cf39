package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's bill loading (stubs/): copies of the bills in the in-memory
 * store, with every field whatever the field list names.
 */
public class BusinessDataServiceHelper {

    /**
     * For the host's part: a new bill of the entity, with a new Long pk.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return InMemoryStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * The stored bills of the given pks, each once.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : new LinkedHashSet<>(Arrays.asList(pks))) {
            DynamicObject bill = InMemoryStore.get(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return InMemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> bills = InMemoryStore.find(entityName, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }
}
