/*
 * Static access to the MedicalRecordAttach table through DbHelper: each method builds a new helper
 * for MedicalRecordAttach.class, which opens the shared database and creates the table if missing,
 * and then forwards one insert, query, delete or update. No state is kept between calls. DbHelper
 * catches DbException, so writes give no sign of failure and the queries return null.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.MedicalRecordAttach;

import java.util.List;

public class MedicalRecordAttachDbHelper {

    /**
     * 添加一条数据
     *
     * @param context
     * @param entity
     */
    public static void insert(Context context, MedicalRecordAttach entity) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        dbHelper.insert(entity);
    }

    /**
     * 批量插入
     *
     * @param context
     * @param record
     */
    public static void insertAll(Context context, List<MedicalRecordAttach> record) {

        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // Runs in one transaction, since DbHelper allows transactions: a failing row leaves none
        // of the list saved.
        dbHelper.insertAll(record);
    }

    /**
     * 查找满足给定条件的数据
     *
     * @param context
     * @param whereSql     ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc       :是否降序
     * @return
     */
    public static MedicalRecordAttach selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // Returns the first match in the chosen order, or null when none matches or the query
        // fails.
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 查找满足给定条件的集体
     *
     * @param context
     * @param whereSql
     * @param orderByColum
     * @param isDesc
     * @return
     */
    public static List<MedicalRecordAttach> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // Several sort columns may be given comma-separated, all in the isDesc direction.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 查询所有数据
     *
     * @param context
     */
    public static List<MedicalRecordAttach> selectAll(Context context) {

        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // No filter or order, so rows come in SQLite's own order.
        return dbHelper.selecteAll();
    }

    /**
     * 批量删除
     *
     * @param context
     * @param recordAttaches
     */
    public static void deleteAll(Context context, List<MedicalRecordAttach> recordAttaches) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // Each attachment is matched by its primary key; the rest of the table stays.
        dbHelper.deleteAll(recordAttaches);
    }

    /**
     * 删除一条数据
     *
     * @param context
     */
    public static void delete(Context context, MedicalRecordAttach entity) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        dbHelper.delete(entity);
    }

    /**
     * 更新一条数据
     *
     * @param context
     * @param colums
     */
    public static void update(Context context, MedicalRecordAttach entity, String... colums) {
        DbHelper<MedicalRecordAttach> dbHelper = new DbHelper<MedicalRecordAttach>(context, MedicalRecordAttach.class);
        // Only the named columns change; passing none writes every column.
        dbHelper.update(entity, colums);
    }


}
