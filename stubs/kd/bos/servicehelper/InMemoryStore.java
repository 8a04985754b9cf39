package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database (stubs/): bills by entity name and pk. It keeps
 * copies, so a bill changes here only when it is saved.
 */
public class InMemoryStore {

    private static Map<String, Map<Object, DynamicObject>> bills = new HashMap<>();

    public static synchronized void put(DynamicObject bill) {
        bills.computeIfAbsent(bill.getDataEntityType().getName(), key -> new LinkedHashMap<>())
                .put(bill.getPkValue(), bill.copy());
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject bill = bills.getOrDefault(entity, new HashMap<>()).get(pk);
        return bill == null ? null : bill.copy();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(bills.keySet());
    }

    /**
     * Copies of the bills that meet every filter: the header conditions, and for each entry a
     * filter reads, one row that meets them all.
     */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : bills.getOrDefault(entity, new HashMap<>()).values()) {
            if (matches(bill, null, filters) && entryNames(filters).stream().allMatch(entry ->
                    bill.getDynamicObjectCollection(entry).stream().anyMatch(row -> matches(row, entry, filters)))) {
                found.add(bill.copy());
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject row, String entry, QFilter[] filters) {
        for (QFilter filter : filters) {
            if (!filter.test(row, entry)) {
                return false;
            }
        }
        return true;
    }

    public static Set<String> entryNames(QFilter[] filters) {
        Set<String> names = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            names.addAll(filter.entryNames());
        }
        return names;
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        bills.forEach((entity, byPk) -> copy.put(entity, new LinkedHashMap<>(byPk)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        bills = snapshot;
    }
}
