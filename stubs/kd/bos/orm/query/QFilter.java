package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter (stubs/): conditions joined by and, with the
 * compares =, !=, in and not in. A property is a header field, or "entry.field" for a field of
 * an entry's rows; a reference compares by its pk, numbers by value.
 */
public class QFilter {

    private final List<String[]> properties = new ArrayList<>();

    private final List<Object> values = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public QFilter and(String property, String compare, Object value) {
        properties.add(new String[]{property, compare.trim().toLowerCase()});
        values.add(value);
        return this;
    }

    public QFilter and(QFilter filter) {
        properties.addAll(filter.properties);
        values.addAll(filter.values);
        return this;
    }

    /**
     * The entries whose rows some condition reads.
     */
    public Set<String> entryNames() {
        Set<String> names = new LinkedHashSet<>();
        for (String[] property : properties) {
            if (property[0].contains(".")) {
                names.add(property[0].substring(0, property[0].indexOf('.')));
            }
        }
        return names;
    }

    /**
     * Whether the conditions on the header (entry null) or on the given entry hold for the row.
     */
    public boolean test(DynamicObject row, String entry) {
        for (int i = 0; i < properties.size(); i++) {
            String property = properties.get(i)[0];
            String field = property.substring(property.indexOf('.') + 1);
            boolean ofEntry = property.contains(".");
            if (entry == null ? ofEntry : !property.startsWith(entry + ".")) {
                continue;
            }
            if (!compare(row.get(field), properties.get(i)[1], values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean compare(Object actual, String compare, Object expected) {
        switch (compare) {
            case "=":
                return same(actual, expected);
            case "!=":
                return !same(actual, expected);
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            default:
                throw new IllegalArgumentException("compare not supported: " + compare);
        }
    }

    private static boolean contains(Object expected, Object actual) {
        Collection<?> items = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
        return items.stream().anyMatch(item -> same(actual, item));
    }

    private static boolean same(Object actual, Object expected) {
        Object left = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        Object right = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return Objects.equals(left, right);
    }
}
