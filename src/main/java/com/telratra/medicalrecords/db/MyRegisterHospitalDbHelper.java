/*
 * Static pass-throughs for stored registrations: batch insert, conditional and full reads, and
 * batch delete, each through a new DbHelper.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.MyRegisterHospitalEntity;

import java.util.List;

/**
 * 我的挂号记录。
 */
public class MyRegisterHospitalDbHelper {

    /**
     * 批量插入
     */
    public static void insertAll(Context context, List<MyRegisterHospitalEntity> entities) {
        DbHelper<MyRegisterHospitalEntity> dbHelper = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
        // The whole list goes to DbHelper in one call.
        dbHelper.insertAll(entities);
    }

    /**
     * 满足条件的全部数据，查询出错时为null
     */
    public static List<MyRegisterHospitalEntity> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<MyRegisterHospitalEntity> dbHelper = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
        // whereSql and the ordering are forwarded unchanged, so any quoting is the caller's job.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 查询所有数据
     */
    public static List<MyRegisterHospitalEntity> selectAll(Context context) {
        DbHelper<MyRegisterHospitalEntity> dbHelper = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
        return dbHelper.selecteAll();
    }

    /**
     * 批量删除
     */
    public static void deleteAll(Context context, List<MyRegisterHospitalEntity> entities) {
        DbHelper<MyRegisterHospitalEntity> dbHelper = new DbHelper<MyRegisterHospitalEntity>(context, MyRegisterHospitalEntity.class);
        // Only the given entities are removed. Other rows stay.
        dbHelper.deleteAll(entities);
    }
}
