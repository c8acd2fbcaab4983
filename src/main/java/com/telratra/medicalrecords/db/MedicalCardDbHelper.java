/*
 * Static access to the MedicalCard table, each call building a new DbHelper for MedicalCard.class
 * that opens the shared database and ensures the table exists. Most methods forward one call; the
 * paged selecte instead loads every matching card through selecteAll and slices the list in
 * memory. DbHelper swallows DbException, so writes report nothing and reads give null on failure.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.MedicalCard;

import java.util.ArrayList;
import java.util.List;

public class MedicalCardDbHelper {
    /**
     * 批量删除
     *
     * @param context
     * @param cards
     */
    public static void deleteAll(Context context, List<MedicalCard> cards) {
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        dbHelper.deleteAll(cards);
    }

    // 删除所有
    public static void deleteAll(Context context) {
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        dbHelper.deleteAll();
    }

    /**
     * 批量插入
     *
     * @param context
     * @param cards
     */
    public static void insertAll(Context context, List<MedicalCard> cards) {

        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        dbHelper.insertAll(cards);
    }

    /**
     * 查找满足给定条件的数据
     * @param context
     * @param whereSql ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc :是否降序
     * @return
     */
    public static MedicalCard selecte(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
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
    public static List<MedicalCard> selecteAll(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }

    /**
     * 满足条件的数据中，从第offset条起最多limit条；查询出错时为null
     */
    public static List<MedicalCard> selecte(Context context, String whereSql, String orderByColum, boolean isDesc,
                                            int limit, int offset) {
        // All matching rows are loaded first, so paging does not reduce what is read from the
        // database.
        List<MedicalCard> cards = selecteAll(context, whereSql, orderByColum, isDesc);
        if (cards == null) {
            return null;
        }
        // Clamping keeps an offset past the end from throwing: with 5 cards, offset 7 and limit
        // 10, from is 5 and an empty list comes back, while offset 3 gives cards 3 and 4. Limit
        // and offset must not be negative, since subList then throws. Unlike DbHelper's SQL
        // paging, a limit of 0 returns an empty list.
        int from = Math.min(offset, cards.size());
        // Copying detaches the result from the full list, so callers can change it freely.
        return new ArrayList<MedicalCard>(cards.subList(from, Math.min(from + limit, cards.size())));
    }

    /**
     * 查询所有数据
     *
     * @param context
     */
    public static List<MedicalCard> selectAll(Context context) {

        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        return dbHelper.selecteAll();
    }
    /**
     * 插入一条数据
     * @param context
     * @param medicalcard
     */
    public static void insert(Context context , MedicalCard medicalcard){
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        dbHelper.insert(medicalcard);
    }

    /**
     * 更新一条数据
     * @param context
     * @param medicalcard
     */
    public static void update(Context context , MedicalCard medicalcard){
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        // No column names are passed, so every column of the card is written.
        dbHelper.update(medicalcard);
    }

    /**
     * 删除一条数据
     * @param context
     */
    public static void delete(Context context , MedicalCard medicalcard){
        DbHelper<MedicalCard> dbHelper = new DbHelper<MedicalCard>(context, MedicalCard.class);
        dbHelper.delete(medicalcard);
    }
}
