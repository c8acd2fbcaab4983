/*
 * Static access to the UserEntity table, each call building a new DbHelper for UserEntity.class.
 * Two fixed queries pick users by the state column, 0 for the single-row lookup and 1 for the
 * list, and the rest forward generic select, update, insert and delete calls. DbHelper swallows
 * DbException, so writes report nothing and reads return null on failure.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.UserEntity;

import java.util.List;

public class UserEntityDbHelper {

    public static UserEntity selectLoginUser(Context context){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        // No order column is given, so when several rows have state 0, which one comes back is up
        // to SQLite.
        String whereSql = "state=0";
        return dbHelper.selecte(whereSql, null, false);
    }

    public static List<UserEntity> selectLogOutUser(Context context){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        String whereSql = "state=1";
        // A limit of 0 makes DbHelper drop both LIMIT and OFFSET, so the offset of 1 skips
        // nothing: the result is every state 1 row, highest id first.
        return dbHelper.selecte(whereSql, "id", true , 0 , 1);
    }
    /**
     * 查找满足给定条件的数据
     * @param context
     * @param whereSql ：where语句
     * @param orderByColum :用于排序的字段
     * @param isDesc :是否降序
     * @return
     */
    public static UserEntity selecte(Context context , String whereSql, String orderByColum, boolean isDesc){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 查询所有用户
     *
     * @param context
     */
    public static List<UserEntity> selecteAll(Context context) {
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        return dbHelper.selecteAll();
    }

    /**
     * 更新一条数据
     * @param context
     * @param entity  更新实体
     * @param colums
     */
    public static void update(Context context , UserEntity entity ,  String ... colums){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        dbHelper.update(entity, colums);
    }

    /**
     * 更新一组数据
     * @param context
     * @param entitys  更新实体
     * @param colums
     */
    public static void updateAll(Context context , List<UserEntity> entitys , String ... colums){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        // Each user in the list gets the same named columns written.
        dbHelper.updateAll(entitys, colums);
    }

    /**
     * 添加一条数据
     * @param context
     * @param entity  新增实体
     */
    public static void insert(Context context , UserEntity entity  ){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        dbHelper.insert(entity);
    }

    /**
     * 删除一条数据
     * @param context
     * @param entity
     */
    public static void delete(Context context , UserEntity entity){
        DbHelper<UserEntity> dbHelper = new DbHelper<UserEntity>(context, UserEntity.class);
        dbHelper.delete(entity);
    }
}
