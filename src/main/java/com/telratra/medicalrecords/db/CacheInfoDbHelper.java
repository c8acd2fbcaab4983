/*
 * Static pass-throughs for CacheInfo rows, each building its own DbHelper: insert, a conditional
 * list query and a batch delete.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.CacheInfo;

import java.util.List;

/**
 * 上次查报告时的选择（就诊人等）。
 */
public class CacheInfoDbHelper {

    /**
     * 添加一条数据
     */
    public static void insert(Context context, CacheInfo entity) {
        DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context, CacheInfo.class);
        dbHelper.insert(entity);
    }

    /**
     * 满足条件的全部数据，查询出错时为null
     */
    public static List<CacheInfo> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context, CacheInfo.class);
        // whereSql and the ordering go to DbHelper as given. The result, whatever DbHelper
        // returns, reaches the caller unchanged.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 批量删除
     */
    public static void deleteAll(Context context, List<CacheInfo> entities) {
        DbHelper<CacheInfo> dbHelper = new DbHelper<CacheInfo>(context, CacheInfo.class);
        dbHelper.deleteAll(entities);
    }
}
