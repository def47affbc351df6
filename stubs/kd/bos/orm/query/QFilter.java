// Stand-in of the platform that loads these plug-ins: a filter on stored bills, "=" or "in" (a Collection).
// A property is a bill field ("id") or "entry.field" of an entry row; a base-data value compares by its id.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        ands.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /**
     * For the store: whether a bill passes all filters. A filter on the entry named here is tested on the given row
     * of it; a filter on any other entry passes when one of its rows does.
     */
    public static boolean matches(QFilter[] filters, DynamicObject bill, String entry, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f.test(bill, entry, row));
    }

    private boolean test(DynamicObject bill, String entry, DynamicObject row) {
        int dot = property.indexOf('.');
        boolean own;
        if (dot < 0) {
            own = compare(bill.get(property));
        } else {
            String entryName = property.substring(0, dot);
            Collection<DynamicObject> rows = entryName.equals(entry) ? Collections.singleton(row)
                    : bill.getDynamicObjectCollection(entryName);
            own = rows.stream().anyMatch(r -> compare(r.get(property.substring(dot + 1))));
        }
        return own && ands.stream().allMatch(f -> f.test(bill, entry, row))
                || ors.stream().anyMatch(f -> f.test(bill, entry, row));
    }

    private boolean compare(Object fieldValue) {
        String key = key(fieldValue);
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(x -> key(x).equals(key));
        }
        return key(value).equals(key);
    }

    private static String key(Object value) {
        return String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }
}
