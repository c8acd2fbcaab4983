/*
 * Stores recently booked hospitals in their own xUtils table, "HistoryOrderHospital", reusing
 * every field of Hospital. Instances are built either from raw values or by copying an existing
 * Hospital.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 最近预约的医院表
 *
 */
@Table(name = "HistoryOrderHospital")
public class HistoryOrderHospital extends Hospital {

    /**
     * The database layer needs this no-argument constructor to build rows before it fills them.
     */
    public HistoryOrderHospital() {
        super();
    }

    /**
     * Passes all 24 values unchanged to the matching Hospital constructor, in the same order.
     */
    public HistoryOrderHospital(int id, String name,
                                String code, String ismedicalcard, String key,
                                String value, String description, int provinceId, int cityId,
                                int districtId, String address, String createtime,
                                String isMobile, String isbarcode, String isprint,
                                String isprehospitalwcf, String isdel, String prehospitalurl,
                                int status, String logo, String isidcard, Integer isneedmedicalcard, Integer isneedcid, Integer bsmedicalcardnum) {
        super(id, name, code, ismedicalcard, key, value, description,
                provinceId, cityId, districtId, address, createtime, isMobile,
                isbarcode, isprint, isprehospitalwcf, isdel, prehospitalurl,
                status, logo, isidcard, isneedmedicalcard, isneedcid, bsmedicalcardnum);
    }

    /**
     * 把源数据copy过来
     *
     * @param hospital
     */
    public HistoryOrderHospital(Hospital hospital) {
        // The source's hid becomes the id argument. provinceId, cityId, districtId and status are
        // Integers that may be null, but the target parameters are ints, so null is turned into 0
        // here instead of throwing a NullPointerException on unboxing. For example, a hospital
        // with cityId null is copied with cityId 0. The other three Integer flags pass through as
        // they are.
        super(hospital.hid, hospital.name,
                hospital.code, hospital.ismedicalcard, hospital.key,
                hospital.value, hospital.description,
                hospital.provinceId == null ? 0 : hospital.provinceId, hospital.cityId == null ? 0 : hospital.cityId,
                hospital.districtId == null ? 0 : hospital.districtId, hospital.address,
                hospital.createtime, hospital.isMobile, hospital.isbarcode,
                hospital.isprint, hospital.isprehospitalwcf, hospital.isdel,
                hospital.prehospitalurl, hospital.status == null ? 0 : hospital.status,
                hospital.logo, hospital.isidcard, hospital.isneedmedicalcard, hospital.isneedcid, hospital.bsmedicalcardnum);
    }
}
