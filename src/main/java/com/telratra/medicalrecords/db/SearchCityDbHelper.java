/*
 * Static pass-throughs for stored city searches: insert, read all, clear all, and delete by
 * condition.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.SearchCity;

import java.util.List;

/**
 * 城市搜索记录。
 */
public class SearchCityDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, SearchCity entity) {
        DbHelper<SearchCity> dbHelper = new DbHelper<SearchCity>(context, SearchCity.class);
        dbHelper.insert(entity);
    }

    /**
     * 查询所有数据
     */
    public static List<SearchCity> selectAll(Context context) {
        DbHelper<SearchCity> dbHelper = new DbHelper<SearchCity>(context, SearchCity.class);
        return dbHelper.selecteAll();
    }

    /**
     * 删除所有
     */
    public static void deleteAll(Context context) {
        DbHelper<SearchCity> dbHelper = new DbHelper<SearchCity>(context, SearchCity.class);
        dbHelper.deleteAll();
    }

    /**
     * 删除满足条件的数据
     * @param whereSql ：where语句
     */
    public static void delete(Context context, String whereSql) {
        DbHelper<SearchCity> dbHelper = new DbHelper<SearchCity>(context, SearchCity.class);
        // The literal table here is "scity", not the class name, so it must stay in step with the
        // table that SearchCity is stored in.
        dbHelper.execNonQuery("DELETE FROM scity WHERE " + whereSql);
    }
}
