/*
 * Wraps one xUtils DbUtils handle over SQLite so that each entity class gets the same insert,
 * replace, select, update, delete and raw-SQL calls. The package-private constructor opens the
 * shared medical database, allows transactions and creates the table for its entity class, so the
 * other methods can then be called in any order. Queries read from the table of the class given at
 * construction, while writes act on the table of the objects passed in. Every method catches
 * DbException and only prints it, so writes fail silently and queries return null.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.telratra.medicalrecords.common.manager.LogManager;

import java.util.List;

public class DbHelper<T> implements DbUtils.DbUpgradeListener {

    private DbUtils mDbUtils;
    /**
     * Each helper built by the package-private constructor opens this same database file, so all
     * entity tables sit in it and share this version.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "medical";
    /**
     * Read by the select methods, selecteItemById and deleteAll(); the other writes take their
     * table from the objects they are given.
     */
    private Class<T> entityType;

    DbHelper(Context context, Class<T> entiryType) {
        LogManager.d("DbHelper", " construct !");
        //创建指定数据库名数据库
        mDbUtils = DbUtils.create(context, DB_NAME, DB_VERSION, null);
        // With transactions allowed, xUtils runs a multi-row call such as saveAll in one SQLite
        // transaction, so a failing row leaves none of the batch written.
        mDbUtils.configAllowTransaction(true);
        entityType = entiryType;
        // Creating the table here lets every later call assume it exists; since the wrapper
        // classes build a helper per call, this check runs on each of them.
        createTableIfExsist(entiryType);
    }


    /**
     * Opens a database in the given directory, for the given entity class, with the caller's own
     * version and upgrade listener.
     */
    public DbHelper(Context context, Class<T> entiryType, String dbDir, String dbName, int dbVersion, DbUtils.DbUpgradeListener dbUpgradeListener) {
        // Unlike the package-private constructor, this one neither allows transactions nor creates
        // the entity table, so createTableIfExsist has to be called first if the table may not
        // exist yet.
        mDbUtils = DbUtils.create(context, dbDir, dbName, dbVersion, dbUpgradeListener);
        entityType = entiryType;
    }

    /**
     * 创建table 如果table不存在
     *
     */
    public void createTableIfExsist(Class<T> entityType) {
        try {
            mDbUtils.createTableIfNotExist(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入一条数据
     *
     * @param t
     */
    public void insert(T t) {
        try {
            mDbUtils.save(t);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入list集合
     *
     * @param ts
     */
    public void insertAll(List<T> ts) {
        try {
            mDbUtils.saveAll(ts);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一条数据，若数据不存在则insert
     *
     * @param t
     */
    public void replace(T t) {
        try {
            mDbUtils.replace(t);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一组数据，若数据不存在则insert
     *
     * @param ts
     */
    public void replaceAll(List<T> ts) {
        try {
            mDbUtils.replaceAll(ts);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找满足给定条件的数据
     *
     * @param whereSql     ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc       :是否降序
     * @param <T>
     * @return
     */
    public <T> List<T> selecte(String whereSql, String orderByColum, boolean isDesc, int limit, int offset) {
        List<T> selectList = null;
        try {
            Selector selector;
            if (TextUtils.isEmpty(orderByColum)) {
                // TextUtils.isEmpty treats null and "" alike as no ordering. whereSql goes into
                // the WHERE clause as raw SQL text, so it must already be a valid expression over
                // the entity's columns.
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
            } else {
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
                // Every comma-separated column gets the same direction: "date,id" with isDesc true
                // sorts by date DESC, then id DESC.
                String[] colums = orderByColum.split(",");
                for (int i = 0; i < colums.length; i++) {
                    selector.orderBy(colums[i], isDesc);
                }
            }
            // As in xUtils, a limit of 0 or less means no LIMIT, and then no OFFSET either.
            selector.limit(limit).offset(offset);
            selectList = mDbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return selectList;
    }
    /**
     * Single-row form of the query above: the same WHERE and ORDER BY, with findFirst taking the
     * first row in that order, or null when none matches or the query fails. The method's own <T>
     * hides the class's T, so the cast is unchecked and the returned type is whatever the caller
     * assigns it to.
     */
    public <T> T selecte(String whereSql, String orderByColum, boolean isDesc) {
        T selected = null;
        try {
            Selector selector;
            if (TextUtils.isEmpty(orderByColum)) {
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
            } else {
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
                String[] colums = orderByColum.split(",");
                for (int i = 0; i < colums.length; i++) {
                    selector.orderBy(colums[i], isDesc);
                }
            }
            selected = (T) mDbUtils.findFirst(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return selected;
    }

    /**
     * 根据id查找item
     *
     * @param id
     * @return
     */
    public <T> T selecteItemById(Object id) {
        T t = null;
        try {
            t = (T) mDbUtils.findById(entityType, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * 查找满足给定条件的集体
     *
     * @param whereSql
     * @param orderByColum
     * @param isDesc
     * @return
     */
    public <T> List<T> selecteAll(String whereSql, String orderByColum, boolean isDesc) {
        List<T> selectList = null;
        try {
            Selector selector;
            if (TextUtils.isEmpty(orderByColum)) {
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
            } else {
                selector = Selector.from(entityType).where(WhereBuilder.b().expr(whereSql));
                String[] colums = orderByColum.split(",");
                for (int i = 0; i < colums.length; i++) {
                    selector.orderBy(colums[i], isDesc);
                }
            }

            selectList = mDbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return selectList;
    }

    /**
     * 查找所有的数据
     *
     * @param <T>
     * @return
     */
    public <T> List<T> selecteAll() {
        List<T> selectList = null;
        try {
            // With no WHERE or ORDER BY, every row of the entityType table comes back in SQLite's
            // own order.
            Selector selector = Selector.from(entityType);
            selectList = mDbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }

        return selectList;
    }

    /**
     * 删除一条数据
     *
     * @param t
     */
    public void delete(T t) {

        try {
            mDbUtils.delete(t);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除所有数据
     */
    public void deleteAll() {

        try {
            // Empties the whole entityType table, unlike deleteAll(List), which removes only the
            // given objects' rows.
            mDbUtils.deleteAll(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除一组数据
     *
     * @param ts
     */
    public void deleteAll(List<T> ts) {

        try {
            mDbUtils.deleteAll(ts);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新一条数据 指定更新字段
     *
     * @param t
     * @param colums
     */
    public void update(T t, String... colums) {
        try {
            // The row is found by t's primary key; with no column names, xUtils writes every
            // column.
            mDbUtils.update(t, colums);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新一组数据 指定更新字段
     *
     * @param t
     * @param colums
     */
    public void updateAll(List<T> t, String... colums) {
        try {
            mDbUtils.updateAll(t, colums);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * execute statements or simple query
     */

    public void execNonQuery(String sql) {

        try {
            mDbUtils.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * execute query and return cursor
     */
    public Cursor execQuery(String sql) {
        Cursor cursor = null;
        try {
            // The caller owns the returned Cursor and must close it, and must check for null,
            // which means the query failed.
            cursor = mDbUtils.execQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
        // Only logs the versions and changes no schema. The package-private constructor passes
        // null as listener and the public one passes the caller's, so neither registers this
        // method by itself.
        LogManager.d("DbHelper" , "onUpgrade olde ：" + oldVersion + " new : " +newVersion);
    }
}
