/*
 * Static access to the MedicalLRecord table: each method builds a new DbHelper for
 * MedicalLRecord.class, which opens the shared database and creates the table if missing, and
 * forwards one call. Nothing is cached between calls, and because DbHelper catches DbException,
 * writes fail silently and queries return null on error.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.MedicalLRecord;

import java.util.List;

public class MedicalRecordDbHelper {

    /**
     * 添加一条数据
     *
     * @param context
     * @param entity
     */
    public static void insert(Context context, MedicalLRecord entity) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        dbHelper.insert(entity);
    }

    /**
     * 批量插入
     *
     * @param context
     * @param record
     */
    public static void insertAll(Context context, List<MedicalLRecord> record) {

        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // Saved in one transaction, so one failing record keeps the whole list out.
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
    public static MedicalLRecord selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // The first record of the ordered result, or null when none matches or the query fails.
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
    public static List<MedicalLRecord> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // whereSql is raw SQL passed straight into the WHERE clause.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 查询所有数据
     *
     * @param context
     */
    public static List<MedicalLRecord> selectAll(Context context) {

        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // Rows come back unfiltered and unsorted.
        return dbHelper.selecteAll();
    }

    /**
     * 批量删除
     *
     * @param context
     * @param records
     */
    public static void deleteAll(Context context, List<MedicalLRecord> records) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // Deletes only the listed records, each matched by primary key.
        dbHelper.deleteAll(records);
    }

    /**
     * 删除一条数据
     *
     * @param context
     */
    public static void delete(Context context, MedicalLRecord entity) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // The record is matched by its primary key.
        dbHelper.delete(entity);
    }

    /**
     * 更新一条数据
     *
     * @param context
     * @param colums
     */
    public static void update(Context context, MedicalLRecord entity, String... colums) {
        DbHelper<MedicalLRecord> dbHelper = new DbHelper<MedicalLRecord>(context, MedicalLRecord.class);
        // Only the named columns are written; with none, all are.
        dbHelper.update(entity, colums);
    }


}
