/*
 * Static pass-throughs for recently chosen cities: insert, conditional list query, and delete by
 * condition.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.RecentCity;

import java.util.List;

/**
 * 最近选择的城市。
 */
public class RecentCityDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, RecentCity entity) {
        DbHelper<RecentCity> dbHelper = new DbHelper<RecentCity>(context, RecentCity.class);
        dbHelper.insert(entity);
    }

    /**
     * 满足条件的全部数据，查询出错时为null
     */
    public static List<RecentCity> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<RecentCity> dbHelper = new DbHelper<RecentCity>(context, RecentCity.class);
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 删除满足条件的数据
     * @param whereSql ：where语句
     */
    public static void delete(Context context, String whereSql) {
        DbHelper<RecentCity> dbHelper = new DbHelper<RecentCity>(context, RecentCity.class);
        // whereSql is appended after "WHERE " unchanged, so it must be a full condition. The table
        // name here is the literal "RecentCity".
        dbHelper.execNonQuery("DELETE FROM RecentCity WHERE " + whereSql);
    }
}
