/*
 * Static entry points for the Department table: each builds a new DbHelper for Department.class,
 * which opens the shared database and creates the table if needed, then makes one call. No state
 * is kept between calls, and DbHelper swallows errors, so writes give no result and reads return
 * null on failure.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.Department;

import java.util.List;

public class DepartmentDbHelper {

    /**
     * 批量删除
     *
     * @param context
     * @param departments
     */
    public static void deleteAll(Context context, List<Department> departments) {
        // Removes only the rows of the listed departments; deleteAll(Context) below clears the
        // whole table.
        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        dbHelper.deleteAll(departments);
    }

    // 删除所有
    public static void deleteAll(Context context) {
        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        dbHelper.deleteAll();
    }

    /**
     * 批量插入
     *
     * @param context
     * @param departments
     */
    public static void insertAll(Context context, List<Department> departments) {

        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        dbHelper.insertAll(departments);
    }

    /**
     * 查询所有科室
     *
     * @param context
     */
    public static List<Department> selectAll(Context context) {

        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        return dbHelper.selecteAll();
    }

    /**
     * 满足条件的第一个科室，没有时为null
     */
    public static Department selecte(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        return dbHelper.selecte(whereSql, orderByColum, isDesc);
    }

    /**
     * 满足条件的科室，查询出错时为null
     */
    public static List<Department> selecteAll(Context context, String whereSql, String orderByColum, boolean isDesc) {
        DbHelper<Department> dbHelper = new DbHelper<Department>(context, Department.class);
        // orderByColum may list several comma-separated columns, all sorted in the same direction.
        return dbHelper.selecteAll(whereSql, orderByColum, isDesc);
    }
}
