/*
 * Static access to the Family table, one DbHelper per call: each method opens the shared database
 * through the package-private DbHelper constructor, which also creates the Family table if absent,
 * and forwards one insert, query, update, delete or raw query. Nothing is cached between calls.
 * DbHelper swallows DbException, so writes report no failure and reads return null.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;
import android.database.Cursor;

import com.telratra.medicalrecords.entities.Family;

import java.util.List;

public class FamilyDbHelper {

    /**
     * 添加一条数据
     * @param context
     * @param entity
     */
    public static void insert(Context context , Family entity){
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        dbHelper.insert(entity);
    }
    /**
     * 批量插入
     *
     * @param context
     * @param families
     */
    public static void insertAll(Context context, List<Family> families) {

        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        dbHelper.insertAll(families);
    }

    /**
     * 查找满足给定条件的数据
     * @param context
     * @param whereSql ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc :是否降序
     * @return
     */
    public static Family selecte(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        // Returns the first matching family in the chosen order, or null when none matches or the
        // query fails.
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 查找满足给定条件的集体
     * @param context
     * @param whereSql
     * @param orderByColum
     * @param isDesc
     * @return
     */
    public static List<Family> selecteAll(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }
    /**
     * 查询所有数据
     *
     * @param context
     */
    public static List<Family> selectAll(Context context) {

        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        return dbHelper.selecteAll();
    }

    /**
     * 批量删除
     *
     * @param context
     * @param families
     */
    public static void deleteAll(Context context, List<Family> families) {
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        dbHelper.deleteAll(families);
    }

    /**
     * 更新一条数据
     * @param context
     * @param colums
     */
    public static void update(Context context , Family entity ,  String ... colums){
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        // Only the named columns are written; with none given, every column is written.
        dbHelper.update(entity, colums);
    }

    /**
     * 删除一条数据
     * @param context
     */
    public static void delete(Context context , Family entity){
        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        // The row is matched by the entity's primary key.
        dbHelper.delete(entity);
    }

    public static Cursor execQuery(Context context, String sql){

        DbHelper<Family> dbHelper = new DbHelper<Family>(context, Family.class);
        // Raw SQL runs against the whole database, not just the Family table; the caller must
        // close the returned Cursor and handle null when the query failed.
        return dbHelper.execQuery(sql);
    }
}
