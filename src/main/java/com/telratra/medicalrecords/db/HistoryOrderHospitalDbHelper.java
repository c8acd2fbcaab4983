/*
 * Static pass-throughs for recently booked hospitals: an insert and a conditional list query, each
 * through a fresh DbHelper.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.HistoryOrderHospital;

import java.util.List;

/**
 * 最近预约的医院。
 */
public class HistoryOrderHospitalDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, HistoryOrderHospital entity) {
        DbHelper<HistoryOrderHospital> dbHelper = new DbHelper<HistoryOrderHospital>(context, HistoryOrderHospital.class);
        dbHelper.insert(entity);
    }

    /**
     * 满足条件的全部数据，查询出错时为null
     */
    public static List<HistoryOrderHospital> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<HistoryOrderHospital> dbHelper = new DbHelper<HistoryOrderHospital>(context, HistoryOrderHospital.class);
        // Ordering, for example newest first, comes from orderByColum and isDesc. whereSql is
        // forwarded unchanged.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }
}
