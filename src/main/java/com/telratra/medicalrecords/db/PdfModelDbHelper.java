package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.PdfModel;

/**
 * Static access to PdfModel rows. Each call builds a new DbHelper that creates the table if it is
 * missing. Errors are printed, not thrown.
 */
public class PdfModelDbHelper {
    /**
     * 查找满足给定条件的数据
     *
     * @param context
     * @param whereSql     ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc       :是否降序
     * @return
     */
    public static PdfModel selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<PdfModel> dbHelper = new DbHelper<PdfModel>(context, PdfModel.class);
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 更新一条数据
     *
     * @param context
     * @param entity  更新实体
     * @param colums
     */
    public static void update(Context context, PdfModel entity, String... colums) {
        DbHelper<PdfModel> dbHelper = new DbHelper<PdfModel>(context, PdfModel.class);
        dbHelper.update(entity, colums);
    }

    /**
     * 添加一条数据
     *
     * @param context
     * @param entity  新增实体
     */
    public static void insert(Context context, PdfModel entity) {
        DbHelper<PdfModel> dbHelper = new DbHelper<PdfModel>(context, PdfModel.class);
        dbHelper.insert(entity);
    }


    public static void execNonQuery(Context context, String sql) {
        // The SQL runs as given on the shared "medical" database, not only on the PdfModel table.
        DbHelper<PdfModel> dbHelper = new DbHelper<PdfModel>(context, PdfModel.class);
        dbHelper.execNonQuery(sql);
    }
}
