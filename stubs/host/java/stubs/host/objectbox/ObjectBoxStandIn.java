/*
 * Stand-in for ObjectBox's native core, used where its native library can't be had: ObjectBox
 * serves it (objectbox-linux) for x86_64 Linux only, and the tests also run on Arm (README,
 * "Stand-ins"). The app keeps ObjectBox's real Java API; on such a machine, or with
 * -Dobjectbox.stand-in=true, HostRunner has Robolectric instrument io.objectbox and routes the
 * native methods the app reaches to these shadows, which hand them to NativeStore and NativeQuery.
 * Any other native method still calls the missing library and fails loudly (UnsatisfiedLinkError).
 */
package stubs.host.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.NativeLibraryLoader;
import io.objectbox.query.PropertyQuery;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Maps ObjectBox's native entry points onto the Java NativeStore and NativeQuery, and SHADOWS
 * lists the shadow classes for the runner to install. ACTIVE is computed once, when the class
 * loads, from the system properties. Stores, transactions, cursors, query builders and queries all
 * travel as long handles: NativeStore.get resolves a handle to its object, and NativeStore.free
 * releases it. A transaction carries a write flag, an owner thread and active and recycled flags,
 * and reports itself active only while it is active and not recycled. Cursor counts and deletes go
 * through the cursor's own transaction, so they act on that transaction's view. Query conditions
 * become predicates over long values or strings; when matching ignores case, both the wanted value
 * and the stored value are folded.
 */
public final class ObjectBoxStandIn {

    /** True where the native library can't be loaded (not x86_64 Linux) or when asked for. */
    public static final boolean ACTIVE = Boolean.getBoolean("objectbox.stand-in")
            || !System.getProperty("os.name").toLowerCase().contains("linux")
            || !(System.getProperty("os.arch").equals("amd64") || System.getProperty("os.arch").equals("x86_64"));

    public static final Class<?>[] SHADOWS = {
        ShadowNativeLibraryLoader.class, ShadowBoxStore.class, ShadowTransaction.class, ShadowCursor.class,
        ShadowQueryBuilder.class, ShadowQuery.class, ShadowPropertyQuery.class,
    };

    /** Loads no native library. */
    @Implements(value = NativeLibraryLoader.class, isInAndroidSdk = false)
    public static class ShadowNativeLibraryLoader {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(value = BoxStore.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowBoxStore {
        @Implementation
        protected static long nativeCreateWithFlatOptions(byte[] options, byte[] model) {
            return NativeStore.open(options, model);
        }

        @Implementation
        protected static int nativeRegisterEntityClass(long store, String entityName, Class<?> entityClass) {
            return NativeStore.registerEntityClass(store, entityName, entityClass);
        }

        @Implementation
        protected static void nativeRegisterCustomType(long store, int entityId, int propertyId, String propertyName,
                Class<?> converterClass, Class<?> customType) {
            NativeStore.registerCustomType(store, entityId, propertyName, converterClass);
        }

        @Implementation
        protected static void nativeDelete(long store) {
            NativeStore.free(store);
        }

        @Implementation
        protected static void nativeDropAllData(long store) {
            NativeStore.dropAllData(store);
        }

        @Implementation
        protected static long nativeBeginTx(long store) {
            return NativeStore.begin(store, true);
        }

        @Implementation
        protected static long nativeBeginReadTx(long store) {
            return NativeStore.begin(store, false);
        }

        @Implementation
        protected static boolean nativeRemoveDbFiles(String directory, boolean removeDir) {
            // The removeDir flag is not passed on, so NativeStore.removeDbFiles decides on its own
            // what happens to the directory itself. The real native call also removes the
            // directory when removeDir is true.
            return NativeStore.removeDbFiles(directory);
        }
    }

    @Implements(value = Transaction.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowTransaction {
        @Implementation
        protected boolean nativeIsReadOnly(long tx) {
            return !NativeStore.<NativeStore.Tx>get(tx).write;
        }

        @Implementation
        protected int[] nativeCommit(long tx) {
            return NativeStore.commit(tx);
        }

        @Implementation
        protected void nativeAbort(long tx) {
            NativeStore.<NativeStore.Tx>get(tx).end();
        }

        @Implementation
        protected void nativeDestroy(long tx) {
            NativeStore.<NativeStore.Tx>get(tx).end();
            NativeStore.free(tx);
        }

        @Implementation
        protected void nativeRecycle(long tx) {
            NativeStore.<NativeStore.Tx>get(tx).recycled = true;
        }

        @Implementation
        protected void nativeRenew(long tx) {
            NativeStore.renew(tx);
        }

        @Implementation
        protected long nativeCreateCursor(long tx, String entityName, Class<?> entityClass) {
            return NativeStore.createCursor(tx, entityName);
        }

        @Implementation
        protected boolean nativeIsActive(long tx) {
            NativeStore.Tx t = NativeStore.get(tx);
            return t.active && !t.recycled;
        }

        @Implementation
        protected boolean nativeIsOwnerThread(long tx) {
            return NativeStore.<NativeStore.Tx>get(tx).owner == Thread.currentThread();
        }

        @Implementation
        protected boolean nativeIsRecycled(long tx) {
            return NativeStore.<NativeStore.Tx>get(tx).recycled;
        }
    }

    @Implements(value = Cursor.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowCursor {
        private static NativeStore.Cursor cursor(long cursor) {
            return NativeStore.get(cursor);
        }

        @Implementation
        protected void nativeDestroy(long cursor) {
            NativeStore.free(cursor);
        }

        /** Reads go through the cursor's transaction, which renewing refreshed. */
        @Implementation
        protected long nativeRenew(long cursor) {
            return cursor;
        }

        @Implementation
        protected void nativeSetBoxStoreForEntities(long cursor, Object boxStore) {
            cursor(cursor).boxStore = boxStore;
        }

        @Implementation
        protected long nativeGetCursorFor(long cursor, int entityId) {
            return NativeStore.cursorFor(cursor, entityId);
        }

        @Implementation
        protected int nativePropertyId(long cursor, String propertyName) {
            return NativeStore.propertyId(cursor, propertyName);
        }

        @Implementation
        protected static long collect313311(long cursor, long keyIfComplete, int flags,
                int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
                int idBA1, byte[] valueBA1, int idLong1, long valueLong1, int idLong2, long valueLong2,
                int idLong3, long valueLong3, int idInt1, int valueInt1, int idInt2, int valueInt2,
                int idInt3, int valueInt3, int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
            return cursor(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                    idBA1, valueBA1, idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3,
                    idInt1, valueInt1, idInt2, valueInt2, idInt3, valueInt3, idFloat1, valueFloat1, idDouble1, valueDouble1);
        }

        @Implementation
        protected static long collect430000(long cursor, long keyIfComplete, int flags,
                int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
                int idStr4, String valueStr4, int idBA1, byte[] valueBA1, int idBA2, byte[] valueBA2,
                int idBA3, byte[] valueBA3) {
            return cursor(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                    idStr4, valueStr4, idBA1, valueBA1, idBA2, valueBA2, idBA3, valueBA3);
        }

        @Implementation
        protected static long collect400000(long cursor, long keyIfComplete, int flags,
                int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
                int idStr4, String valueStr4) {
            return cursor(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                    idStr4, valueStr4);
        }

        @Implementation
        protected static long collect004000(long cursor, long keyIfComplete, int flags,
                int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
                int idLong4, long valueLong4) {
            return cursor(cursor).collect(keyIfComplete, flags, idLong1, valueLong1, idLong2, valueLong2,
                    idLong3, valueLong3, idLong4, valueLong4);
        }

        @Implementation
        protected static Object nativeGetEntity(long cursor, long key) {
            return cursor(cursor).get(key);
        }

        @Implementation
        protected static Object nativeFirstEntity(long cursor) {
            return cursor(cursor).next(true);
        }

        @Implementation
        protected static Object nativeNextEntity(long cursor) {
            return cursor(cursor).next(false);
        }

        @Implementation
        protected long nativeCount(long cursor, long maxCountOrZero) {
            int count = cursor(cursor).tx.table(cursor(cursor).entity.id).size();
            return maxCountOrZero > 0 ? Math.min(count, maxCountOrZero) : count;
        }

        @Implementation
        protected static boolean nativeDeleteEntity(long cursor, long key) {
            return cursor(cursor).tx.remove(cursor(cursor).entity, id -> id == key) > 0;
        }

        @Implementation
        protected void nativeDeleteAll(long cursor) {
            cursor(cursor).tx.remove(cursor(cursor).entity, id -> true);
        }

        @Implementation
        protected List<?> nativeGetBacklinkEntities(long cursor, int entityId, int propertyId, long key) {
            return NativeStore.backlinkEntities(cursor, propertyId, key);
        }

        @Implementation
        protected List<?> nativeGetRelationEntities(long cursor, int sourceEntityId, int relationId, long key,
                boolean backlink) {
            return NativeStore.relationEntities(cursor, relationId, key, backlink);
        }

        @Implementation
        protected void nativeModifyRelations(long cursor, int relationId, long key, long[] targetKeys, boolean remove) {
            NativeStore.modifyRelations(cursor, relationId, key, targetKeys, remove);
        }
    }

    @Implements(value = QueryBuilder.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowQueryBuilder {
        @Implementation
        protected long nativeCreate(long store, String entityName) {
            return NativeQuery.create(store, entityName);
        }

        @Implementation
        protected void nativeDestroy(long builder) {
            NativeStore.free(builder);
        }

        @Implementation
        protected long nativeBuild(long builder) {
            return NativeQuery.build(builder);
        }

        @Implementation
        protected void nativeOrder(long builder, int propertyId, int flags) {
            NativeQuery.order(builder, propertyId, flags);
        }

        @Implementation
        protected long nativeCombine(long builder, long condition1, long condition2, boolean combineUsingOr) {
            return NativeQuery.combine(builder, condition1, condition2, combineUsingOr);
        }

        @Implementation
        protected long nativeEqual(long builder, int propertyId, long value) {
            return NativeQuery.whereNumber(builder, propertyId, v -> v == value);
        }

        @Implementation
        protected long nativeNotEqual(long builder, int propertyId, long value) {
            return NativeQuery.whereNumber(builder, propertyId, v -> v != value);
        }

        @Implementation
        protected long nativeLess(long builder, int propertyId, long value, boolean withEqual) {
            return NativeQuery.whereNumber(builder, propertyId, v -> v < value || withEqual && v == value);
        }

        @Implementation
        protected long nativeGreater(long builder, int propertyId, long value, boolean withEqual) {
            return NativeQuery.whereNumber(builder, propertyId, v -> v > value || withEqual && v == value);
        }

        @Implementation
        protected long nativeBetween(long builder, int propertyId, long value1, long value2) {
            return NativeQuery.whereNumber(builder, propertyId, v -> v >= value1 && v <= value2);
        }

        @Implementation
        protected long nativeIn(long builder, int propertyId, int[] values, boolean negate) {
            long[] longs = Arrays.stream(values).asLongStream().toArray();
            return NativeQuery.whereNumber(builder, propertyId, v -> NativeQuery.in(longs, v) != negate);
        }

        @Implementation
        protected long nativeIn(long builder, int propertyId, long[] values, boolean negate) {
            return NativeQuery.whereNumber(builder, propertyId, v -> NativeQuery.in(values, v) != negate);
        }

        @Implementation
        protected long nativeEqual(long builder, int propertyId, String value, boolean caseSensitive) {
            String wanted = caseSensitive ? value : NativeQuery.fold(value);
            return NativeQuery.whereString(builder, propertyId, caseSensitive, wanted::equals);
        }

        @Implementation
        protected long nativeNotEqual(long builder, int propertyId, String value, boolean caseSensitive) {
            String wanted = caseSensitive ? value : NativeQuery.fold(value);
            return NativeQuery.whereString(builder, propertyId, caseSensitive, v -> !wanted.equals(v));
        }

        @Implementation
        protected long nativeContains(long builder, int propertyId, String value, boolean caseSensitive) {
            String wanted = caseSensitive ? value : NativeQuery.fold(value);
            return NativeQuery.whereString(builder, propertyId, caseSensitive, v -> v.contains(wanted));
        }

        @Implementation
        protected long nativeStartsWith(long builder, int propertyId, String value, boolean caseSensitive) {
            String wanted = caseSensitive ? value : NativeQuery.fold(value);
            return NativeQuery.whereString(builder, propertyId, caseSensitive, v -> v.startsWith(wanted));
        }

        @Implementation
        protected long nativeIn(long builder, int propertyId, String[] values, boolean caseSensitive) {
            Set<String> wanted = new HashSet<>();
            for (String value : values) wanted.add(caseSensitive ? value : NativeQuery.fold(value));
            return NativeQuery.whereString(builder, propertyId, caseSensitive, wanted::contains);
        }
    }

    @Implements(value = Query.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowQuery {
        @Implementation
        protected void nativeDestroy(long query) {
            NativeStore.free(query);
        }

        @Implementation
        protected List<?> nativeFind(long query, long cursor, long offset, long limit) {
            return NativeQuery.find(query, cursor, offset, limit);
        }

        @Implementation
        protected Object nativeFindFirst(long query, long cursor) {
            return NativeQuery.findFirst(query, cursor, false);
        }

        @Implementation
        protected Object nativeFindUnique(long query, long cursor) {
            return NativeQuery.findFirst(query, cursor, true);
        }

        @Implementation
        protected long nativeCount(long query, long cursor) {
            return NativeQuery.count(query, cursor);
        }

        @Implementation
        protected long nativeRemove(long query, long cursor) {
            return NativeQuery.remove(query, cursor);
        }
    }

    @Implements(value = PropertyQuery.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowPropertyQuery {
        @Implementation
        protected long[] nativeFindLongs(long query, long cursor, int propertyId, boolean distinct, boolean enableNull,
                long nullValue) {
            return NativeQuery.findLongs(query, cursor, propertyId, distinct, enableNull, nullValue);
        }

        @Implementation
        protected String[] nativeFindStrings(long query, long cursor, int propertyId, boolean distinct,
                boolean distinctNoCase, boolean enableNull, String nullValue) {
            return NativeQuery.findStrings(query, cursor, propertyId, distinct, distinctNoCase, enableNull, nullValue);
        }
    }

    private ObjectBoxStandIn() {
    }
}
