/*
 * Supplies the blood type list. When the table reads back null or empty, it first writes the five
 * fixed names.
 */
package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.BloodType;

import java.util.List;

/**
 * 血型列表。
 */
public class BloodTypeDbHelper {

    /**
     * 血型只有这几种，表里还没有时先写入
     */
    private static final String[] NAMES = {"A型", "B型", "AB型", "O型", "Rh阴性"};

    /**
     * 查询所有数据
     */
    public static List<BloodType> selectAll(Context context) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(context, BloodType.class);
        List<BloodType> bloodTypes = dbHelper.selecteAll();
        // Both null and empty trigger seeding. The rows are inserted in NAMES order and then
        // re-read, so the caller gets stored entities. If the re-read also fails, that result is
        // returned as it is.
        if (bloodTypes == null || bloodTypes.isEmpty()) {
            for (String name : NAMES) {
                dbHelper.insert(new BloodType(name));
            }
            bloodTypes = dbHelper.selecteAll();
        }
        return bloodTypes;
    }
}
