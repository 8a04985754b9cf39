package kd.bos.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's queries (stubs/): flat rows, one per matching entry row when
 * the fields or filters read an entry, else one per bill, each read back by the selected names.
 */
public class QueryServiceHelper {

    public static boolean exists(String entityName, Object pk) {
        return InMemoryStore.get(entityName, pk) != null;
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        String[] names = fields.split(",");
        String entry = null;
        for (String name : names) {
            if (name.contains(".")) {
                entry = name.trim().substring(0, name.trim().indexOf('.'));
            }
        }
        Set<String> filterEntries = InMemoryStore.entryNames(filters);
        if (entry == null && !filterEntries.isEmpty()) {
            entry = filterEntries.iterator().next();
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject bill : InMemoryStore.find(entityName, filters)) {
            if (entry == null) {
                addRow(result, names, bill, null);
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                if (InMemoryStore.matches(row, entry, filters)) {
                    addRow(result, names, bill, row);
                }
            }
        }
        return result;
    }

    private static void addRow(DynamicObjectCollection result, String[] names, DynamicObject bill, DynamicObject row) {
        DynamicObject flat = result.addNew();
        for (String name : names) {
            String field = name.trim();
            flat.set(field, field.contains(".") ? row.get(field.substring(field.indexOf('.') + 1)) : bill.get(field));
        }
    }
}
