package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.DownloadFile;

/**
 * Static access to DownloadFile rows. Every call opens a new DbHelper, which creates the table if
 * needed, and database errors are printed, not thrown.
 */
public class DownloadFileDbHelper {
    /**
     * 查找满足给定条件的数据
     *
     * @param context
     * @param whereSql     ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc       :是否降序
     * @return
     */
    public static DownloadFile selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        // Returns the first matching row, or null if no row matches or the query fails.
        DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 更新一条数据
     *
     * @param context
     * @param entity  更新实体
     * @param colums
     */
    public static void update(Context context, DownloadFile entity, String... colums) {
        DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
        dbHelper.update(entity, colums);
    }

    /**
     * 添加一条数据
     *
     * @param context
     * @param entity  新增实体
     */
    public static void insert(Context context, DownloadFile entity) {
        DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
        dbHelper.insert(entity);
    }


    public static void execNonQuery(Context context, String sql) {
        // The SQL runs as written on the shared database, so it is not limited to the DownloadFile
        // table.
        DbHelper<DownloadFile> dbHelper = new DbHelper<DownloadFile>(context, DownloadFile.class);
        dbHelper.execNonQuery(sql);
    }
}
