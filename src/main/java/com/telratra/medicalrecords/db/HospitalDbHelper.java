/*
 * Static access to the Hospital table: each method builds a fresh DbHelper for Hospital.class,
 * which opens the shared database and creates the table if needed, then forwards one call.
 * Failures are swallowed by DbHelper, so reads return null on error.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.Hospital;

import java.util.List;

public class HospitalDbHelper {

    /**
     * 批量删除
     *
     * @param context
     * @param hospitals
     */
    public static void deleteAll(Context context, List<Hospital> hospitals) {
        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        // Removes just the given hospitals; deleteAll(Context) empties the table.
        dbHelper.deleteAll(hospitals);
    }

    // 删除所有
    public static void deleteAll(Context context) {
        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        dbHelper.deleteAll();
    }

    /**
     * 批量插入
     *
     * @param context
     * @param hospitals
     */
    public static void insertAll(Context context, List<Hospital> hospitals) {

        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        dbHelper.insertAll(hospitals);
    }

    /**
     * 查询所有医院
     *
     * @param context
     */
    public static List<Hospital> selectAll(Context context) {

        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        // No filter or ordering, so rows come in SQLite's own order.
        return dbHelper.selecteAll();
    }


    /**
     * 满足条件的第一家医院，没有时为null
     */
    public static Hospital selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * Filtered counterpart of selectAll(Context): same name, extra where and order arguments, and
     * null when the query fails.
     */
    public static List<Hospital> selectAll(Context context, String whereSql, String orderByColum, boolean isDesc){
        DbHelper<Hospital> dbHelper = new DbHelper<Hospital>(context, Hospital.class);
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }
}
