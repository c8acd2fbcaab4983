/*
 * Static pass-throughs for City rows that cover single and batch inserts, first-match and list
 * queries, a full read, and deletes of a list or of the whole table. Each call builds a fresh
 * DbHelper.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.City;

import java.util.List;

/**
 * 城市表，选择城市与搜索城市用。
 */
public class CityDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, City entity) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        dbHelper.insert(entity);
    }

    /**
     * 批量插入
     */
    public static void insertAll(Context context, List<City> entities) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        // Hands the whole list to DbHelper in one call instead of inserting row by row.
        dbHelper.insertAll(entities);
    }

    /**
     * 满足条件的第一条数据，没有时为null
     */
    public static City selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        // Only the first row under the given ordering comes back. Values in whereSql must already
        // be quoted.
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 满足条件的全部数据，查询出错时为null
     */
    public static List<City> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 查询所有数据
     */
    public static List<City> selectAll(Context context) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        // Reads every row with no condition or ordering.
        return dbHelper.selecteAll();
    }

    /**
     * 批量删除
     */
    public static void deleteAll(Context context, List<City> entities) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        // This overload removes only the given entities.
        dbHelper.deleteAll(entities);
    }

    /**
     * 删除所有
     */
    public static void deleteAll(Context context) {
        DbHelper<City> dbHelper = new DbHelper<City>(context, City.class);
        // This overload, which takes only the context, empties the table.
        dbHelper.deleteAll();
    }
}
