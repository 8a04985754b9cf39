package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

/**
 * Stand-in for the host platform's bill links (stubs/): a bill links to its source through its
 * "sourcebilltype" and "sourcebillid" fields.
 */
public class BFTrackerServiceHelper {

    /**
     * The bills whose source is one of the given bills, as pks by entity name.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] pks) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", pks);
        for (String target : InMemoryStore.entities()) {
            for (DynamicObject bill : InMemoryStore.find(target, new QFilter[]{filter})) {
                targets.computeIfAbsent(target, key -> new HashSet<>()).add((Long) bill.getPkValue());
            }
        }
        return targets;
    }

    /**
     * The source bills of the given bills, as pks by entity name.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] pks) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject bill : InMemoryStore.find(entityName, new QFilter[]{new QFilter("id", "in", pks)})) {
            if (bill.getString("sourcebilltype") != null) {
                sources.computeIfAbsent(bill.getString("sourcebilltype"), key -> new HashSet<>()).add(bill.getLong("sourcebillid"));
            }
        }
        return sources;
    }
}
