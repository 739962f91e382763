/*
 * Stand-in for ObjectBox's native core, used where its native library can't be had (see
 * NativeStore and README, "Stand-ins"): the query builder and queries behind the native methods of
 * io.objectbox.query, evaluated over the objects NativeStore keeps. Matches the native core where
 * the app can see it: results in id order unless ordered, ties in id order, null values match no
 * comparison, case-insensitive means ASCII letters only, nulls first (strings) or lowest (scalars)
 * unless NULLS_LAST, and property queries ignore the order.
 */
package stubs.host.objectbox;

import io.objectbox.exception.NonUniqueResultException;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

final class NativeQuery {

    final NativeStore.Entity entity;
    final List<Predicate<Object[]>> conditions = new ArrayList<>();
    /** Conditions not yet combined into another; build() joins them with AND. */
    final Set<Integer> open = new LinkedHashSet<>();
    Comparator<Object[]> order;

    NativeQuery(NativeStore.Entity entity) {
        this.entity = entity;
    }

    static long create(long store, String entityName) {
        return NativeStore.handle(new NativeQuery(NativeStore.<NativeStore.Store>get(store).entity(entityName)));
    }

    static long build(long builder) {
        NativeQuery query = NativeStore.get(builder);
        NativeQuery built = new NativeQuery(query.entity);
        List<Predicate<Object[]>> all = new ArrayList<>();
        for (int condition : query.open) all.add(query.conditions.get(condition - 1));
        built.conditions.add(row -> all.stream().allMatch(condition -> condition.test(row)));
        built.order = query.order;
        return NativeStore.handle(built);
    }

    static long combine(long builder, long first, long second, boolean or) {
        NativeQuery query = NativeStore.get(builder);
        Predicate<Object[]> a = query.conditions.get((int) first - 1);
        Predicate<Object[]> b = query.conditions.get((int) second - 1);
        query.open.remove((int) first);
        query.open.remove((int) second);
        return add(builder, or ? a.or(b) : a.and(b));
    }

    static long add(long builder, Predicate<Object[]> condition) {
        NativeQuery query = NativeStore.get(builder);
        query.conditions.add(condition);
        query.open.add(query.conditions.size());
        return query.conditions.size();
    }

    /** A condition on a property's non-null value. */
    static long where(long builder, int propertyId, Predicate<Object> test) {
        int index = NativeStore.<NativeQuery>get(builder).entity.prop(propertyId).index;
        return add(builder, row -> row[index] != null && test.test(row[index]));
    }

    static long whereNumber(long builder, int propertyId, LongPredicate test) {
        return where(builder, propertyId, value -> test.test(((Number) value).longValue()));
    }

    static long whereString(long builder, int propertyId, boolean caseSensitive, Predicate<String> test) {
        return where(builder, propertyId, value -> test.test(caseSensitive ? (String) value : fold((String) value)));
    }

    /** Case-insensitive as the native core does it: ASCII letters only. */
    static String fold(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'A' && chars[i] <= 'Z') chars[i] += 'a' - 'A';
        }
        return new String(chars);
    }

    static void order(long builder, int propertyId, int flags) {
        NativeQuery query = NativeStore.get(builder);
        NativeStore.Prop prop = query.entity.prop(propertyId);
        boolean descending = (flags & QueryBuilder.DESCENDING) != 0;
        boolean nullsLast = (flags & QueryBuilder.NULLS_LAST) != 0;
        boolean caseSensitive = (flags & QueryBuilder.CASE_SENSITIVE) != 0;
        Comparator<Object[]> comparator = (left, right) -> {
            Object a = left[prop.index];
            Object b = right[prop.index];
            if (prop.isString()) {
                if (a == null || b == null) return a == b ? 0 : (a == null) == nullsLast ? 1 : -1;
                int result = caseSensitive ? ((String) a).compareTo((String) b) : fold((String) a).compareTo(fold((String) b));
                return descending ? -result : result;
            }
            if ((flags & QueryBuilder.NULLS_ZERO) != 0) {
                if (a == null) a = 0L;
                if (b == null) b = 0L;
            }
            int result;
            if (a == null || b == null) result = a == b ? 0 : (a == null) == nullsLast ? 1 : -1;
            else result = a instanceof Double || b instanceof Double
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare((Long) a, (Long) b);
            return descending ? -result : result;
        };
        query.order = query.order == null ? comparator : query.order.thenComparing(comparator);
    }

    /** The matching rows of the cursor's transaction, in id order or the query's order. */
    List<Object[]> rows(long cursor, boolean ordered) {
        NativeStore.Cursor c = NativeStore.get(cursor);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : c.tx.table(entity.id).values()) {
            // Each row of the table is tested in turn by the combined Java predicates, unlike the
            // native core, which can look up indexed properties; the results are the same, only
            // the cost differs.
            if (conditions.get(0).test(row)) rows.add(row);
        }
        if (ordered && order != null) rows.sort(order);
        return rows;
    }

    static List<Object> find(long query, long cursor, long offset, long limit) {
        List<Object[]> rows = NativeStore.<NativeQuery>get(query).rows(cursor, true);
        int from = (int) Math.min(offset, rows.size());
        int to = limit > 0 ? (int) Math.min(from + limit, rows.size()) : rows.size();
        NativeStore.Cursor c = NativeStore.get(cursor);
        List<Object> list = new ArrayList<>();
        for (Object[] row : rows.subList(from, to)) list.add(c.read(row));
        return list;
    }

    static Object findFirst(long query, long cursor, boolean unique) {
        List<Object[]> rows = NativeStore.<NativeQuery>get(query).rows(cursor, true);
        if (unique && rows.size() > 1) {
            throw new NonUniqueResultException("Query does not have a unique result (more than one result): " + rows.size());
        }
        return rows.isEmpty() ? null : NativeStore.<NativeStore.Cursor>get(cursor).read(rows.get(0));
    }

    static long count(long query, long cursor) {
        return NativeStore.<NativeQuery>get(query).rows(cursor, false).size();
    }

    static long remove(long query, long cursor) {
        NativeQuery q = NativeStore.get(query);
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : q.rows(cursor, false)) ids.add((Long) row[q.entity.idProp.index]);
        return NativeStore.<NativeStore.Cursor>get(cursor).tx.remove(q.entity, ids::contains);
    }

    /**
     * A property's values in id order, nulls left out or replaced. Distinct values come in the
     * order of the native core's hash set for small numbers (last first): callers get no order.
     */
    static List<Object> values(long query, long cursor, int propertyId, boolean distinct, boolean noCase,
            boolean enableNull, Object nullValue) {
        NativeQuery q = NativeStore.get(query);
        int index = q.entity.prop(propertyId).index;
        List<Object> values = new ArrayList<>();
        Map<Object, Object> unique = new LinkedHashMap<>();
        for (Object[] row : q.rows(cursor, false)) {
            Object value = row[index] != null ? row[index] : enableNull ? nullValue : null;
            if (value == null) continue;
            if (!distinct) values.add(value);
            else unique.putIfAbsent(noCase && value instanceof String s ? fold(s) : value, value);
        }
        if (distinct) {
            values.addAll(unique.values());
            Collections.reverse(values);
        }
        return values;
    }

    static long[] findLongs(long query, long cursor, int propertyId, boolean distinct, boolean enableNull, long nullValue) {
        return values(query, cursor, propertyId, distinct, false, enableNull, nullValue).stream()
                .mapToLong(value -> ((Number) value).longValue()).toArray();
    }

    static String[] findStrings(long query, long cursor, int propertyId, boolean distinct, boolean noCase,
            boolean enableNull, String nullValue) {
        return values(query, cursor, propertyId, distinct, noCase, enableNull, nullValue).toArray(new String[0]);
    }

    static boolean in(long[] values, long value) {
        return Arrays.stream(values).anyMatch(v -> v == value);
    }
}
