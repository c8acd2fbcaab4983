package com.telratra.medicalrecords.db;

import android.content.Context;

import com.telratra.medicalrecords.entities.BloodType;

import java.util.List;

/**
 * 血型列表。
 */
public class BloodTypeDbHelper {

    /**
     * 查询所有数据
     */
    public static List<BloodType> selectAll(Context context) {
        DbHelper<BloodType> dbHelper = new DbHelper<BloodType>(context, BloodType.class);
        return dbHelper.selecteAll();
    }
}
