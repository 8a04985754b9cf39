package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's metadata cache (stubs/). An entity's operations are a live
 * list of maps with "key" and "name", which the host's part fills.
 */
public class EntityMetadataCache {

    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(entityName);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        return OPERATIONS.computeIfAbsent(entityName, key -> new ArrayList<>());
    }
}
