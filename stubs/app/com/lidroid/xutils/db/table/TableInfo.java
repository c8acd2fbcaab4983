/* Stand-in for xUtils 2's table mapping (com.lidroid.xutils), which no registry serves: reads an
 * entity class's @Table / @Column / @Id annotations and fields once, and converts between entity
 * fields, SQL values and cursor rows. Used by DbUtils and Selector. */
package com.lidroid.xutils.db.table;

import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

    public final Class<?> type;
    public final String name;
    public final String execAfterTableCreated;
    /** The primary key, or null when the entity has none. */
    public final ColumnInfo id;
    /** Every column, the id (if any) first. */
    public final List<ColumnInfo> columns;
    private volatile Constructor<?> constructor;

    public static TableInfo get(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    /** Double-quotes an SQL identifier. */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private TableInfo(Class<?> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        name = table != null && table.name().length() > 0 ? table.name() : type.getSimpleName();
        execAfterTableCreated = table == null ? "" : table.execAfterTableCreated();

        // Mapped fields, subclass first (a subclass field hides a superclass field of the same name).
        List<Field> fields = new ArrayList<Field>();
        List<String> fieldNames = new ArrayList<String>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || !ColumnInfo.isSupported(f.getType()) || fieldNames.contains(f.getName())) continue;
                fields.add(f);
                fieldNames.add(f.getName());
            }
        }
        Field idField = null;
        for (Field f : fields) if (idField == null && f.isAnnotationPresent(Id.class)) idField = f;
        for (String n : new String[]{"id", "_id"}) {
            if (idField == null && fieldNames.contains(n)) idField = fields.get(fieldNames.indexOf(n));
        }

        Map<String, ColumnInfo> byName = new LinkedHashMap<String, ColumnInfo>();
        ColumnInfo idColumn = null;
        if (idField != null) {
            idColumn = new ColumnInfo(idField, true);
            byName.put(idColumn.name.toLowerCase(), idColumn);
        }
        for (Field f : fields) {
            if (f == idField) continue;
            ColumnInfo c = new ColumnInfo(f, false);
            if (!byName.containsKey(c.name.toLowerCase())) byName.put(c.name.toLowerCase(), c);
        }
        id = idColumn;
        columns = Collections.unmodifiableList(new ArrayList<ColumnInfo>(byName.values()));
    }

    /** The column with this column name, or else this field name (case-insensitive); null if none. */
    public ColumnInfo column(String nameOrField) {
        for (ColumnInfo c : columns) if (c.name.equalsIgnoreCase(nameOrField)) return c;
        for (ColumnInfo c : columns) if (c.field.getName().equalsIgnoreCase(nameOrField)) return c;
        return null;
    }

    /** Cursor index of each column (same order as {@link #columns}), -1 when absent. */
    public int[] indexes(Cursor cursor) {
        int[] indexes = new int[columns.size()];
        for (int i = 0; i < indexes.length; i++) indexes[i] = cursor.getColumnIndex(columns.get(i).name);
        return indexes;
    }

    /** A new entity filled from the cursor's current row. */
    public Object read(Cursor cursor, int[] indexes) throws DbException {
        Object entity = newInstance();
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] >= 0) columns.get(i).set(entity, cursor, indexes[i]);
        }
        return entity;
    }

    /**
     * Uses the no-arg constructor (any visibility); an entity without one is built through its
     * constructor with the fewest parameters, given null / 0 / false, and then filled from the row.
     */
    private Object newInstance() throws DbException {
        try {
            Constructor<?> k = constructor;
            if (k == null) {
                for (Constructor<?> c : type.getDeclaredConstructors()) {
                    if (k == null || c.getParameterTypes().length < k.getParameterTypes().length) k = c;
                }
                if (k == null) throw new DbException("no constructor for " + type.getName());
                k.setAccessible(true);
                constructor = k;
            }
            Class<?>[] params = k.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                if (params[i].isPrimitive()) args[i] = Array.get(Array.newInstance(params[i], 1), 0);
            }
            return k.newInstance(args);
        } catch (InstantiationException e) {
            throw new DbException("cannot create " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new DbException("cannot create " + type.getName(), e);
        } catch (InvocationTargetException e) {
            throw new DbException("cannot create " + type.getName(), e.getCause());
        }
    }

    /** One mapped field. */
    public static final class ColumnInfo {
        private static final List<Class<?>> INTEGERS = Arrays.<Class<?>>asList(int.class, Integer.class,
                long.class, Long.class, short.class, Short.class, byte.class, Byte.class, boolean.class,
                Boolean.class, java.util.Date.class, java.sql.Date.class);
        private static final List<Class<?>> REALS = Arrays.<Class<?>>asList(float.class, Float.class,
                double.class, Double.class);

        public final Field field;
        public final String name;
        /** An integer primary key that SQLite assigns when the field holds 0 or null. */
        public final boolean autoIncrement;

        static boolean isSupported(Class<?> t) {
            return INTEGERS.contains(t) || REALS.contains(t) || t == String.class || t == byte[].class;
        }

        ColumnInfo(Field field, boolean isId) {
            this.field = field;
            field.setAccessible(true);
            Id id = field.getAnnotation(Id.class);
            Column column = field.getAnnotation(Column.class);
            if (isId && id != null && id.column().length() > 0) name = id.column();
            else if (column != null && column.column().length() > 0) name = column.column();
            else name = field.getName();
            Class<?> t = field.getType();
            autoIncrement = isId && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
        }

        public String sqlType() {
            Class<?> t = field.getType();
            if (INTEGERS.contains(t)) return "INTEGER";
            if (REALS.contains(t)) return "REAL";
            return t == String.class ? "TEXT" : "BLOB";
        }

        /** The field's value as an SQL value: null, Long, Double, String or byte[]. */
        public Object sqlValue(Object entity) throws DbException {
            Object v;
            try {
                v = field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
            if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
            if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
            if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
            if (v instanceof Number) return ((Number) v).longValue();
            return v;
        }

        /** True when this auto-increment id holds 0 or null, i.e. SQLite should assign it. */
        public boolean isUnset(Object entity) throws DbException {
            Object v = sqlValue(entity);
            return autoIncrement && (v == null || ((Long) v) == 0L);
        }

        /** Writes an id assigned by SQLite back into the field. */
        public void setRowId(Object entity, long rowId) throws DbException {
            Class<?> t = field.getType();
            try {
                if (t == int.class || t == Integer.class) field.set(entity, (int) rowId);
                else field.set(entity, rowId);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void set(Object entity, Cursor c, int i) throws DbException {
            Class<?> t = field.getType();
            try {
                if (c.isNull(i)) {
                    if (!t.isPrimitive()) field.set(entity, null);
                    return;
                }
                Object v;
                if (t == int.class || t == Integer.class) v = c.getInt(i);
                else if (t == long.class || t == Long.class) v = c.getLong(i);
                else if (t == short.class || t == Short.class) v = c.getShort(i);
                else if (t == byte.class || t == Byte.class) v = (byte) c.getInt(i);
                else if (t == boolean.class || t == Boolean.class) v = c.getInt(i) != 0;
                else if (t == float.class || t == Float.class) v = c.getFloat(i);
                else if (t == double.class || t == Double.class) v = c.getDouble(i);
                else if (t == String.class) v = c.getString(i);
                else if (t == java.sql.Date.class) v = new java.sql.Date(c.getLong(i));
                else if (t == java.util.Date.class) v = new java.util.Date(c.getLong(i));
                else v = c.getBlob(i);
                field.set(entity, v);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }
}
