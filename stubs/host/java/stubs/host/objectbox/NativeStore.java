/*
 * Stand-in for ObjectBox's native core, used where its native library can't be had: ObjectBox
 * serves that library for x86_64 Linux only, and the tests also run on Arm (README, "Stand-ins").
 * The Java API of io.objectbox stays the real one; the shadows in ObjectBoxStandIn route its native
 * methods here. This class is the store: the model read from the ModelBuilder bytes, transactions,
 * cursors, and the objects kept in memory per store directory, built back into entity objects the
 * way the native core does it.
 */
package stubs.host.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.config.FlatStoreOptions;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.exception.DbException;
import io.objectbox.exception.DbSchemaException;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.Model;
import io.objectbox.model.ModelEntity;
import io.objectbox.model.ModelProperty;
import io.objectbox.model.ModelRelation;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;
import io.objectbox.relation.ToOne;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongPredicate;

final class NativeStore {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    /** The committed content of each store directory, so a store opened again on it finds it. */
    private static final Map<String, Files> FILES = new HashMap<>();

    static long handle(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        Object object = HANDLES.get(handle);
        if (object == null) throw new IllegalStateException("Invalid native handle: " + handle);
        return (T) object;
    }

    static void free(long handle) {
        HANDLES.remove(handle);
    }

    /** One version of a store's content. A write transaction changes a copy; commit publishes it. */
    static final class Data {
        final Map<Integer, TreeMap<Long, Object[]>> tables = new HashMap<>();
        final Map<Integer, Long> lastIds = new HashMap<>();
        /** relation id: source id to target ids */
        final Map<Integer, TreeMap<Long, TreeSet<Long>>> relations = new HashMap<>();

        Data copy() {
            Data copy = new Data();
            copy.tables.putAll(tables);
            copy.lastIds.putAll(lastIds);
            copy.relations.putAll(relations);
            return copy;
        }
    }

    /** What the native core keeps in a store directory's files. */
    static final class Files {
        final Semaphore writer = new Semaphore(1);
        volatile Data data = new Data();
    }

    static final class Prop {
        final String name;
        final String target;
        final String virtualTarget;
        final int id;
        final int type;
        final int index;
        final long flags;
        Field field;
        Class<?> converterClass;
        PropertyConverter<Object, Object> converter;

        Prop(ModelProperty property, int index) {
            name = property.name();
            target = property.targetEntity();
            virtualTarget = (property.flags() & PropertyFlags.VIRTUAL) != 0 ? property.virtualTarget() : null;
            id = (int) property.id().id();
            type = property.type();
            flags = property.flags();
            this.index = index;
        }

        boolean isString() {
            return type == PropertyType.String;
        }

        /** Integers of every width, dates and relation ids are kept as Long, Float and Double as Double. */
        Object normalize(Object value) {
            if (value instanceof Number number) {
                boolean floating = type == PropertyType.Float || type == PropertyType.Double;
                return floating ? (Object) number.doubleValue() : (Object) number.longValue();
            }
            return value;
        }
    }

    static final class Entity {
        final String name;
        final int id;
        final long flags;
        final Prop[] props;
        final Map<Integer, Prop> byId = new HashMap<>();
        Prop idProp;
        Class<?> type;
        Constructor<?> constructor;
        boolean allArgs;
        Field boxStoreField;

        Entity(ModelEntity entity) {
            name = entity.name();
            id = (int) entity.id().id();
            flags = entity.flags();
            props = new Prop[entity.propertiesLength()];
            for (int i = 0; i < props.length; i++) {
                props[i] = new Prop(entity.properties(i), i);
                byId.put(props[i].id, props[i]);
                if ((props[i].flags & PropertyFlags.ID) != 0) idProp = props[i];
            }
            if (idProp == null) throw new DbSchemaException("No ID property in entity " + name);
            if ((idProp.flags & PropertyFlags.NOT_NULL) != 0) {
                // As the native core checks the model: an ID property takes no NOT_NULL flag.
                throw new DbSchemaException("Incompatible flags for ID property Property " + idProp.name + " ("
                        + idProp.id + ", Long) (" + name + "): " + PropertyFlags.NOT_NULL);
            }
        }

        Prop prop(int propertyId) {
            Prop prop = byId.get(propertyId);
            if (prop == null) throw new IllegalArgumentException("Property ID " + propertyId + " not found in entity " + name);
            return prop;
        }

        /** Looks up, once, how objects of the registered class are built: constructor and fields. */
        synchronized void prepare() throws ReflectiveOperationException {
            if (constructor != null) return;
            if (type == null) throw new DbException("No entity class registered for " + name);
            allArgs = (flags & EntityFlags.USE_NO_ARG_CONSTRUCTOR) == 0;
            int stored = 0;
            for (Prop prop : props) {
                prop.field = field(type, prop.virtualTarget != null ? prop.virtualTarget : prop.name);
                if (prop.field == null && prop.virtualTarget == null && !allArgs) {
                    throw new DbException("No field " + prop.name + " in " + type.getName());
                }
                if (prop.virtualTarget == null) stored++;
                if (prop.converterClass != null) {
                    Constructor<?> converter = prop.converterClass.getDeclaredConstructor();
                    converter.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    PropertyConverter<Object, Object> instance = (PropertyConverter<Object, Object>) converter.newInstance();
                    prop.converter = instance;
                }
            }
            boxStoreField = field(type, "__boxStore");
            Constructor<?> found = null;
            for (Constructor<?> candidate : type.getDeclaredConstructors()) {
                if (candidate.getParameterCount() == (allArgs ? stored : 0)) found = candidate;
            }
            if (found == null) {
                throw new DbException((allArgs ? "No all-properties constructor in " : "No no-arg constructor in ") + type.getName());
            }
            found.setAccessible(true);
            constructor = found;
        }
    }

    static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    // ---- store

    static final class Store {
        final Files files;
        final Map<String, Entity> byName = new HashMap<>();
        final Map<Integer, Entity> byId = new HashMap<>();
        /** relation id: {source entity id, target entity id} */
        final Map<Integer, int[]> relations = new HashMap<>();

        Store(Files files, Model model) {
            this.files = files;
            for (int i = 0; i < model.entitiesLength(); i++) {
                ModelEntity modelEntity = model.entities(i);
                Entity entity = new Entity(modelEntity);
                byName.put(entity.name, entity);
                byId.put(entity.id, entity);
                for (int j = 0; j < modelEntity.relationsLength(); j++) {
                    ModelRelation relation = modelEntity.relations(j);
                    relations.put((int) relation.id().id(), new int[] {entity.id, (int) relation.targetEntityId().id()});
                }
            }
        }

        Entity entity(String name) {
            Entity entity = byName.get(name);
            if (entity == null) throw new DbException("Entity " + name + " not found in the model");
            return entity;
        }

        Entity entity(int id) {
            Entity entity = byId.get(id);
            if (entity == null) throw new DbException("Entity ID " + id + " not found in the model");
            return entity;
        }
    }

    static long open(byte[] options, byte[] model) {
        // Only the directory path is read from the options. Every other setting is ignored here,
        // unlike the native core, which applies them when it opens the store.
        String path = FlatStoreOptions.getRootAsFlatStoreOptions(ByteBuffer.wrap(options)).directoryPath();
        Files files;
        synchronized (FILES) {
            // Directories deleted since (test temp folders) take their content with them.
            FILES.keySet().removeIf(p -> !p.startsWith(BoxStore.IN_MEMORY_PREFIX) && !new File(p).isDirectory());
            // Content lives only in this map for the life of the JVM. Nothing is written to the
            // directory, unlike the native core, which keeps the content in database files there.
            files = FILES.computeIfAbsent(path, p -> new Files());
            // The native core starts each entity's ID sequence at its highest stored ID on opening.
            Data data = files.data.copy();
            data.lastIds.clear();
            data.tables.forEach((entityId, table) -> {
                if (!table.isEmpty()) data.lastIds.put(entityId, table.lastKey());
            });
            files.data = data;
        }
        return handle(new Store(files, Model.getRootAsModel(ByteBuffer.wrap(model))));
    }

    static int registerEntityClass(long store, String entityName, Class<?> entityClass) {
        Entity entity = NativeStore.<Store>get(store).entity(entityName);
        entity.type = entityClass;
        return entity.id;
    }

    static void registerCustomType(long store, int entityId, String propertyName, Class<?> converterClass) {
        for (Prop prop : NativeStore.<Store>get(store).entity(entityId).props) {
            if (prop.name.equals(propertyName)) prop.converterClass = converterClass;
        }
    }

    /** BoxStore.removeAllObjects: every object and relation goes; the id sequences stay. */
    static void dropAllData(long store) {
        Files files = NativeStore.<Store>get(store).files;
        files.writer.acquireUninterruptibly();
        try {
            Data empty = new Data();
            empty.lastIds.putAll(files.data.lastIds);
            files.data = empty;
        } finally {
            files.writer.release();
        }
    }

    static boolean removeDbFiles(String directory) {
        synchronized (FILES) {
            FILES.remove(directory);
        }
        // Only the map entry and an empty directory are removed. True is returned whatever delete
        // did, unlike the native core, which reports whether the files were removed.
        new File(directory).delete();
        return true;
    }

    // ---- transactions

    static final class Tx {
        final Store store;
        final boolean write;
        final Thread owner = Thread.currentThread();
        Data data;
        boolean active = true;
        boolean recycled;
        final Set<Integer> copied = new HashSet<>();
        final Set<Integer> changed = new TreeSet<>();

        Tx(Store store, boolean write) {
            this.store = store;
            this.write = write;
            data = write ? store.files.data.copy() : store.files.data;
        }

        TreeMap<Long, Object[]> table(int entityId) {
            TreeMap<Long, Object[]> table = data.tables.get(entityId);
            return table != null ? table : new TreeMap<>();
        }

        /** The entity's table, copied once in this transaction so readers of the old version keep theirs. */
        TreeMap<Long, Object[]> writable(int entityId) {
            if (!write) throw new DbException("Cannot write in a read transaction");
            changed.add(entityId);
            if (copied.add(entityId)) data.tables.put(entityId, new TreeMap<>(table(entityId)));
            return data.tables.get(entityId);
        }

        TreeMap<Long, TreeSet<Long>> links(int relationId, boolean write) {
            TreeMap<Long, TreeSet<Long>> links = data.relations.get(relationId);
            if (links == null) links = new TreeMap<>();
            if (write && copied.add(-relationId)) {
                TreeMap<Long, TreeSet<Long>> copy = new TreeMap<>();
                links.forEach((source, targets) -> copy.put(source, new TreeSet<>(targets)));
                data.relations.put(relationId, copy);
                changed.add(store.relations.get(relationId)[0]);
                return copy;
            }
            return links;
        }

        long put(Entity entity, long key, Object[] row) {
            long last = data.lastIds.getOrDefault(entity.id, 0L);
            long id = key != 0 ? key : last + 1;
            if (id > last && key != 0 && (entity.idProp.flags & PropertyFlags.ID_SELF_ASSIGNABLE) == 0) {
                throw new IllegalArgumentException("ID is higher or equal to internal ID sequence: " + id
                        + " (vs. " + (last + 1) + "). Use ID 0 (zero) to insert new objects.");
            }
            if (id > last) data.lastIds.put(entity.id, id);
            row[entity.idProp.index] = id;
            writable(entity.id).put(id, row);
            return id;
        }

        /** Removes the objects, their standalone relations and the to-one ids that point at them. */
        int remove(Entity entity, LongPredicate removed) {
            List<Long> ids = new ArrayList<>();
            for (Long id : table(entity.id).keySet()) {
                if (removed.test(id)) ids.add(id);
            }
            if (ids.isEmpty()) return 0;
            writable(entity.id).keySet().removeAll(ids);
            store.relations.forEach((relationId, ends) -> {
                if (ends[0] != entity.id && ends[1] != entity.id) return;
                TreeMap<Long, TreeSet<Long>> links = links(relationId, true);
                if (ends[0] == entity.id) links.keySet().removeIf(removed::test);
                if (ends[1] == entity.id) links.values().forEach(targets -> targets.removeIf(removed::test));
            });
            for (Entity source : store.byId.values()) {
                for (Prop prop : source.props) {
                    if (prop.type != PropertyType.Relation || !entity.name.equals(prop.target)) continue;
                    Map<Long, Object[]> cleared = new HashMap<>();
                    table(source.id).forEach((id, row) -> {
                        if (row[prop.index] instanceof Long target && target != 0 && removed.test(target)) {
                            Object[] copy = row.clone();
                            copy[prop.index] = 0L;
                            cleared.put(id, copy);
                        }
                    });
                    if (!cleared.isEmpty()) writable(source.id).putAll(cleared);
                }
            }
            return ids.size();
        }

        void end() {
            if (active && write) store.files.writer.release();
            active = false;
        }
    }

    static long begin(long store, boolean write) {
        Store s = get(store);
        if (write) s.files.writer.acquireUninterruptibly();
        return handle(new Tx(s, write));
    }

    static int[] commit(long tx) {
        Tx t = get(tx);
        if (!t.active) throw new IllegalStateException("Transaction is not active");
        if (t.write) t.store.files.data = t.data;
        t.end();
        return t.changed.stream().mapToInt(Integer::intValue).toArray();
    }

    static void renew(long tx) {
        Tx t = get(tx);
        t.recycled = false;
        t.data = t.store.files.data;
    }

    // ---- cursors

    static final class Cursor {
        final Tx tx;
        final Entity entity;
        Object boxStore;
        long position;
        Object[] pending;

        Cursor(Tx tx, Entity entity) {
            this.tx = tx;
            this.entity = entity;
        }

        /** Collects one put's values (id, value pairs); the call with the complete flag writes them. */
        long collect(long key, int flags, Object... pairs) {
            if ((flags & 1) != 0 || pending == null) pending = new Object[entity.props.length];
            for (int i = 0; i < pairs.length; i += 2) {
                int propertyId = (Integer) pairs[i];
                if (propertyId != 0) {
                    Prop prop = entity.prop(propertyId);
                    pending[prop.index] = prop.normalize(pairs[i + 1]);
                }
            }
            if ((flags & 2) == 0) return 0;
            Object[] row = pending;
            pending = null;
            return tx.put(entity, key, row);
        }

        Object get(long key) {
            position = key;
            Object[] row = tx.table(entity.id).get(key);
            return row != null ? read(row) : null;
        }

        Object next(boolean first) {
            Map.Entry<Long, Object[]> entry = first ? tx.table(entity.id).firstEntry() : tx.table(entity.id).higherEntry(position);
            if (entry == null) return null;
            position = entry.getKey();
            return read(entry.getValue());
        }

        List<Object> read(Iterable<Long> ids) {
            List<Object> list = new ArrayList<>();
            TreeMap<Long, Object[]> table = tx.table(entity.id);
            for (Long id : ids) {
                Object[] row = table.get(id);
                if (row != null) list.add(read(row));
            }
            return list;
        }

        /** Builds the entity object as the native core does: by constructor, fields and to-one ids. */
        Object read(Object[] row) {
            try {
                entity.prepare();
                Object object;
                if (entity.allArgs) {
                    Class<?>[] types = entity.constructor.getParameterTypes();
                    Object[] args = new Object[types.length];
                    int i = 0;
                    for (Prop prop : entity.props) {
                        if (prop.virtualTarget == null) args[i] = value(prop, row[prop.index], types[i++]);
                    }
                    object = entity.constructor.newInstance(args);
                } else {
                    object = entity.constructor.newInstance();
                }
                for (Prop prop : entity.props) {
                    if (prop.virtualTarget != null) {
                        ToOne<?> toOne = prop.field != null ? (ToOne<?>) prop.field.get(object) : null;
                        if (toOne != null) toOne.setTargetId(row[prop.index] != null ? (Long) row[prop.index] : 0);
                    } else if (!entity.allArgs) {
                        prop.field.set(object, value(prop, row[prop.index], prop.field.getType()));
                    }
                }
                if (entity.boxStoreField != null && boxStore != null) entity.boxStoreField.set(object, boxStore);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new DbException("Could not create an object of " + entity.name + ": " + e);
            }
        }
    }

    static long createCursor(long tx, String entityName) {
        Tx t = get(tx);
        return handle(new Cursor(t, t.store.entity(entityName)));
    }

    static long cursorFor(long cursor, int entityId) {
        Cursor c = get(cursor);
        Cursor target = new Cursor(c.tx, c.tx.store.entity(entityId));
        target.boxStore = c.boxStore;
        return handle(target);
    }

    static int propertyId(long cursor, String name) {
        Entity entity = NativeStore.<Cursor>get(cursor).entity;
        for (Prop prop : entity.props) {
            if (prop.name.equals(name)) return prop.id;
        }
        throw new IllegalArgumentException("Property " + name + " not found in entity " + entity.name);
    }

    static List<Object> relationEntities(long cursor, int relationId, long key, boolean backlink) {
        Cursor c = get(cursor);
        TreeMap<Long, TreeSet<Long>> links = c.tx.links(relationId, false);
        if (!backlink) return c.read(links.getOrDefault(key, new TreeSet<>()));
        List<Long> sources = new ArrayList<>();
        links.forEach((source, targets) -> {
            if (targets.contains(key)) sources.add(source);
        });
        return c.read(sources);
    }

    static List<Object> backlinkEntities(long cursor, int propertyId, long key) {
        Cursor c = get(cursor);
        Prop prop = c.entity.prop(propertyId);
        List<Object> list = new ArrayList<>();
        for (Object[] row : c.tx.table(c.entity.id).values()) {
            if (Long.valueOf(key).equals(row[prop.index])) list.add(c.read(row));
        }
        return list;
    }

    static void modifyRelations(long cursor, int relationId, long key, long[] targetKeys, boolean remove) {
        Cursor c = get(cursor);
        TreeMap<Long, TreeSet<Long>> links = c.tx.links(relationId, true);
        TreeSet<Long> targets = links.computeIfAbsent(key, k -> new TreeSet<>());
        for (long target : targetKeys) {
            if (remove) targets.remove(target);
            else targets.add(target);
        }
        if (targets.isEmpty()) links.remove(key);
    }

    // ---- values

    /** A stored value as the Java type of the field or parameter it goes to; converters first. */
    static Object value(Prop prop, Object stored, Class<?> type) {
        if (prop.converter != null) {
            return prop.converter.convertToEntityProperty(stored != null ? toJava(stored, databaseType(prop.type)) : null);
        }
        return toJava(stored, type);
    }

    static Object toJava(Object value, Class<?> type) {
        if (value == null) return type.isPrimitive() ? toJava(0L, type) : null;
        if (!(value instanceof Number number)) return value;
        if (type == boolean.class || type == Boolean.class) return number.longValue() != 0;
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == long.class || type == Long.class) return number.longValue();
        if (type == short.class || type == Short.class) return number.shortValue();
        if (type == byte.class || type == Byte.class) return number.byteValue();
        if (type == char.class || type == Character.class) return (char) number.intValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == double.class || type == Double.class) return number.doubleValue();
        if (type == Date.class) return new Date(number.longValue());
        return value;
    }

    /** The Java type a property converter gets for a property's database type. */
    static Class<?> databaseType(int propertyType) {
        switch (propertyType) {
            case PropertyType.Bool: return Boolean.class;
            case PropertyType.Byte: return Byte.class;
            case PropertyType.Short: return Short.class;
            case PropertyType.Char: return Character.class;
            case PropertyType.Int: return Integer.class;
            case PropertyType.Float: return Float.class;
            case PropertyType.Double: return Double.class;
            case PropertyType.Date: return Date.class;
            case PropertyType.String: return String.class;
            case PropertyType.ByteVector: return byte[].class;
            default: return Long.class;
        }
    }

    private NativeStore() {
    }
}
