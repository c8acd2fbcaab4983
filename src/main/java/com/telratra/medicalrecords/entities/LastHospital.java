/*
 * Records the hospital last used for each of four purposes, as an id and name pair per purpose.
 * The records come from JSON and are stored in the xUtils table named "LastHosital".
 */
package com.telratra.medicalrecords.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "LastHosital")
public class LastHospital extends BaseEntity {
    /**
     * Each pair maps a short JSON prefix (q, c, r, remind) onto a field name stating its purpose.
     */
    @SerializedName(value = "qhospitalid")
    @Column(column = "queryHospitalId")
    public String queryHospitalId;
    @SerializedName(value = "qhospitalname")
    @Column(column = "queryHospitalName")
    public String queryHospitalName;
    @SerializedName(value = "chospitalid")
    @Column(column = "physicalHospitalId")
    public String physicalHospitalId;
    @SerializedName(value = "chospitalname")
    @Column(column = "physicalHospitalName")
    public String physicalHospitalName;
    @SerializedName(value = "rhospitalid")
    @Column(column = "orderHospitalId")
    public String orderHospitalId;
    @SerializedName(value = "rhospitalname")
    @Column(column = "orderHospitalName")
    public String orderHospitalName;
    /**
     * uid has no SerializedName, so Gson reads it only from a JSON key named "uid".
     */
    @Column(column = "uid")
    public String uid;
    @SerializedName(value = "remindhospitalid")
    @Column(column = "remindHospitalId")
    public String remindHospitalId;
    @SerializedName(value = "remindhospitalname")
    @Column(column = "remindHospitalName")
    public String remindHospitalName;

    /**
     * The database layer and Gson need this no-argument constructor to build instances.
     */
    public LastHospital() {
    }
}
