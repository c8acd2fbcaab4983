/* Stand-in for xUtils 2's DbUtils (com.lidroid.xutils), which no registry serves: a small ORM on
 * android.database.sqlite covering what this project calls. One instance (and one open
 * SQLiteDatabase) per database file is shared by every create() call for that file. Entities map
 * to tables as described in db.table.TableInfo; each operation first creates the entity's table if
 * it is missing. SQLite errors come out as DbException. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.table.TableInfo;
import com.lidroid.xutils.db.table.TableInfo.ColumnInfo;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

    private final SQLiteDatabase database;
    private volatile boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** Opens (or reuses) the database named dbName in the app's default database folder. */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        return create(context, null, dbName, dbVersion, listener);
    }

    /**
     * Opens (or reuses) dbDir/dbName; a null or empty dbDir means the default database folder.
     * When the stored version (PRAGMA user_version) is set and differs from dbVersion, the
     * listener (if any) gets onUpgrade(old, new); then dbVersion is stored. Nothing is dropped.
     */
    public static synchronized DbUtils create(Context context, String dbDir, String dbName, int dbVersion,
                                              DbUpgradeListener listener) {
        File file = TextUtils.isEmpty(dbDir) ? context.getDatabasePath(dbName) : new File(dbDir, dbName);
        String key = file.getAbsolutePath();
        DbUtils db = INSTANCES.get(key);
        if (db == null || !db.database.isOpen()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            db = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
            INSTANCES.put(key, db);
        }
        int oldVersion = db.database.getVersion();
        if (oldVersion != dbVersion) {
            // With no listener this stub keeps every table as it is, unlike xUtils, which drops
            // all tables when the stored version is set, differs, and no listener is given.
            if (oldVersion != 0 && listener != null) listener.onUpgrade(db, oldVersion, dbVersion);
            db.database.setVersion(dbVersion);
        }
        return db;
    }

    /** When true, the list operations (saveAll, replaceAll, updateAll, deleteAll(List)) run in one transaction. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    // ---- schema ----

    /** Creates the entity's table if absent and then runs its @Table.execAfterTableCreated, atomically. */
    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        table(entityType);
    }

    private TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        try {
            if (tableExists(table.name)) return table;
            if (table.columns.isEmpty()) throw new DbException("no columns in " + entityType.getName());
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(TableInfo.quote(table.name)).append(" (");
            for (ColumnInfo c : table.columns) {
                if (c != table.columns.get(0)) sql.append(", ");
                sql.append(TableInfo.quote(c.name)).append(' ').append(c.sqlType());
                if (c == table.id) sql.append(c.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            sql.append(')');
            database.beginTransaction();
            try {
                if (!tableExists(table.name)) { // another thread may have created it meanwhile
                    database.execSQL(sql.toString());
                    if (!TextUtils.isEmpty(table.execAfterTableCreated)) database.execSQL(table.execAfterTableCreated);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return table;
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(String name) {
        return DatabaseUtils.longForQuery(database,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
                new String[]{name}) > 0;
    }

    // ---- writes ----

    /** INSERT; an unset (0/null) integer id is left to SQLite and the new rowid written back. */
    public void save(Object entity) throws DbException {
        insert(entity, false);
    }

    /** INSERT OR REPLACE by primary key; with an unset integer id it behaves like save. */
    public void replace(Object entity) throws DbException {
        insert(entity, true);
    }

    public void saveAll(List<?> entities) throws DbException {
        batch(entities, 's');
    }

    public void replaceAll(List<?> entities) throws DbException {
        batch(entities, 'r');
    }

    /** UPDATE the given columns (all non-id columns when none are given) of the row with the entity's id. */
    public void update(Object entity, String... columns) throws DbException {
        if (entity == null) return;
        TableInfo table = table(entity.getClass());
        ColumnInfo id = requireId(table);
        List<ColumnInfo> targets = new ArrayList<ColumnInfo>();
        if (columns == null || columns.length == 0) {
            for (ColumnInfo c : table.columns) if (c != id) targets.add(c);
        } else {
            for (String name : columns) {
                ColumnInfo c = table.column(name == null ? "" : name.trim());
                if (c == null) throw new DbException("no column " + name + " in " + table.name);
                targets.add(c);
            }
        }
        if (targets.isEmpty()) return;
        StringBuilder sql = new StringBuilder("UPDATE ").append(TableInfo.quote(table.name)).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo c : targets) {
            sql.append(args.isEmpty() ? "" : ", ").append(TableInfo.quote(c.name)).append("=?");
            args.add(c.sqlValue(entity));
        }
        sql.append(" WHERE ").append(TableInfo.quote(id.name)).append("=?");
        args.add(id.sqlValue(entity));
        execute(sql.toString(), args, false);
    }

    public void updateAll(List<?> entities, String... columns) throws DbException {
        batch(entities, 'u', columns);
    }

    /** Deletes the row with the entity's id (a null entity is ignored). */
    public void delete(Object entity) throws DbException {
        if (entity == null) return;
        TableInfo table = table(entity.getClass());
        ColumnInfo id = requireId(table);
        List<Object> args = new ArrayList<Object>();
        args.add(id.sqlValue(entity));
        execute("DELETE FROM " + TableInfo.quote(table.name) + " WHERE " + TableInfo.quote(id.name) + "=?", args, false);
    }

    /** Deletes every row of the entity's table. */
    public void deleteAll(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        execute("DELETE FROM " + TableInfo.quote(table.name), new ArrayList<Object>(), false);
    }

    /** Deletes each entity by id. */
    public void deleteAll(List<?> entities) throws DbException {
        batch(entities, 'd');
    }

    private void insert(Object entity, boolean replace) throws DbException {
        if (entity == null) return;
        TableInfo table = table(entity.getClass());
        boolean omitId = table.id != null && table.id.isUnset(entity);
        StringBuilder sql = new StringBuilder(replace && !omitId ? "INSERT OR REPLACE" : "INSERT")
                .append(" INTO ").append(TableInfo.quote(table.name));
        StringBuilder values = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (ColumnInfo c : table.columns) {
            if (omitId && c == table.id) continue;
            sql.append(args.isEmpty() ? " (" : ", ").append(TableInfo.quote(c.name));
            values.append(args.isEmpty() ? "?" : ", ?");
            args.add(c.sqlValue(entity));
        }
        if (args.isEmpty()) sql.append(" DEFAULT VALUES");
        else sql.append(") VALUES (").append(values).append(')');
        long rowId = execute(sql.toString(), args, true);
        // This stub writes the new rowid back to the entity on every save or replace of an unset
        // id, unlike xUtils, whose plain save leaves the entity's id untouched and only
        // saveBindingId sets it.
        if (omitId) table.id.setRowId(entity, rowId);
    }

    /** Runs one operation per entity ('s'ave, 'r'eplace, 'u'pdate, 'd'elete), in one transaction if allowed. */
    private void batch(List<?> entities, char op, String... columns) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        boolean tx = allowTransaction;
        try {
            if (tx) database.beginTransaction();
            try {
                for (Object entity : entities) {
                    if (op == 's') save(entity);
                    else if (op == 'r') replace(entity);
                    else if (op == 'u') update(entity, columns);
                    else delete(entity);
                }
                if (tx) database.setTransactionSuccessful();
            } finally {
                if (tx) database.endTransaction();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private static ColumnInfo requireId(TableInfo table) throws DbException {
        if (table.id == null) throw new DbException("no id column in " + table.name);
        return table.id;
    }

    /** Runs one statement with bound args; returns the new rowid for an insert, else the changed-row count. */
    private long execute(String sql, List<Object> args, boolean insert) throws DbException {
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            try {
                for (int i = 0; i < args.size(); i++) {
                    Object v = args.get(i);
                    if (v == null) statement.bindNull(i + 1);
                    else if (v instanceof Long) statement.bindLong(i + 1, (Long) v);
                    else if (v instanceof Double) statement.bindDouble(i + 1, (Double) v);
                    else if (v instanceof byte[]) statement.bindBlob(i + 1, (byte[]) v);
                    else statement.bindString(i + 1, v.toString());
                }
                return insert ? statement.executeInsert() : statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    // ---- reads ----

    /** All rows the selector matches, as new entities; an empty list when none match. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        // table() creates a missing table here, so the result is an empty list, unlike xUtils,
        // whose findAll, findFirst and findById return null when the entity's table does not
        // exist.
        return (List<T>) query(table(selector.getEntityType()), selector.toString(), null);
    }

    /** The first row the selector matches, or null. */
    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<?> rows = query(table(selector.getEntityType()), selector.limit(1).toString(), null);
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    /** The row whose primary key equals idValue, or null. */
    @SuppressWarnings("unchecked")
    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = table(entityType);
        ColumnInfo id = requireId(table);
        if (idValue == null) return null;
        String sql = "SELECT * FROM " + TableInfo.quote(table.name) + " WHERE " + TableInfo.quote(id.name) + "=? LIMIT 1";
        List<?> rows = query(table, sql, new String[]{String.valueOf(idValue)});
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<Object> query(TableInfo table, String sql, String[] args) throws DbException {
        List<Object> result = new ArrayList<Object>();
        try {
            Cursor cursor = database.rawQuery(sql, args);
            try {
                int[] indexes = table.indexes(cursor);
                while (cursor.moveToNext()) result.add(table.read(cursor, indexes));
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
        return result;
    }

    // ---- raw SQL ----

    /** Runs one SQL statement that returns no rows. */
    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Runs a query; the caller must close the returned cursor. */
    public Cursor execQuery(String sql) throws DbException {
        try {
            return database.rawQuery(sql, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
