/*
 * Static pass-throughs for CacheInfo2BookingRegister rows. Each call builds a fresh DbHelper for
 * the class and forwards one insert, select or update, so nothing is kept between calls.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.CacheInfo2BookingRegister;

import java.util.List;

/**
 * 上次确认预约挂号时选的就诊人。
 */
public class CacheInfo2BookingRegisterDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, CacheInfo2BookingRegister entity) {
        DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(context, CacheInfo2BookingRegister.class);
        dbHelper.insert(entity);
    }

    /**
     * 满足条件的第一条数据，没有时为null
     */
    public static CacheInfo2BookingRegister selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(context, CacheInfo2BookingRegister.class);
        // whereSql goes to DbHelper unchanged, so any string values in it must already be quoted.
        // orderByColum and isDesc decide which row counts as the first.
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 更新一条数据的所有字段
     */
    public static void update(Context context, CacheInfo2BookingRegister entity) {
        DbHelper<CacheInfo2BookingRegister> dbHelper = new DbHelper<CacheInfo2BookingRegister>(context, CacheInfo2BookingRegister.class);
        // Forwards the whole entity, so fields the caller left unset are written too.
        dbHelper.update(entity);
    }
}
