/*
 * Static pass-throughs for stored hospital searches: insert, read all, clear all, and delete by
 * condition.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.HisHospital;

import java.util.List;

/**
 * 医院搜索记录。
 */
public class HisHospitalDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, HisHospital entity) {
        DbHelper<HisHospital> dbHelper = new DbHelper<HisHospital>(context, HisHospital.class);
        dbHelper.insert(entity);
    }

    /**
     * 查询所有数据
     */
    public static List<HisHospital> selectAll(Context context) {
        DbHelper<HisHospital> dbHelper = new DbHelper<HisHospital>(context, HisHospital.class);
        return dbHelper.selecteAll();
    }

    /**
     * 删除所有
     */
    public static void deleteAll(Context context) {
        DbHelper<HisHospital> dbHelper = new DbHelper<HisHospital>(context, HisHospital.class);
        dbHelper.deleteAll();
    }

    /**
     * 删除满足条件的数据
     * @param whereSql ：where语句
     */
    public static void delete(Context context, String whereSql) {
        DbHelper<HisHospital> dbHelper = new DbHelper<HisHospital>(context, HisHospital.class);
        // whereSql is appended after "WHERE " as it is, so it must be a complete condition with
        // its values already quoted. The table name is written literally and has to match the
        // table that HisHospital is stored in.
        dbHelper.execNonQuery("DELETE FROM HisHospital WHERE " + whereSql);
    }
}
