package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.Message;

import java.util.List;

/**
 * Static access to Message rows. Each call builds a new DbHelper, which creates the table if
 * needed, and database errors are only printed.
 */
public class MessageDbHelper {

    /**
     * 批量删除
     *
     * @param context
     * @param messages
     */
    public static void deleteAll(Context context, List<Message> messages) {
        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        dbHelper.deleteAll(messages);
    }

    // 删除所有
    public static void deleteAll(Context context) {
        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        // Clears the whole message table.
        dbHelper.deleteAll();
    }

    /**
     * 批量插入
     *
     * @param context
     * @param messages
     */
    public static void insertAll(Context context, List<Message> messages) {

        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        dbHelper.insertAll(messages);
    }

    /**
     * 查找满足给定条件的数据
     * @param context
     * @param whereSql ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc :是否降序
     * @return
     */
    public static Message selecte(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        // Returns the first matching message, or null when nothing matches or the query fails.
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
    public static List<Message> selecteAll(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        // Order columns may be comma-separated and all share one direction.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }
    /**
     * 查询所有消息
     *
     * @param context
     */
    public static List<Message> selectAll(Context context) {

        DbHelper<Message> dbHelper = new DbHelper<Message>(context, Message.class);
        return dbHelper.selecteAll();
    }

}
