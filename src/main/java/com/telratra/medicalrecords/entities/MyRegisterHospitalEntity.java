/*
 * Holds one registration record: ids linking it to a doctor, reservation and hospital, display
 * text for the doctor and department, the booked date and time, and several integer counters.
 * xUtils maps each annotated field to a column of the MyRegisterHospitalEntity table. Serializable
 * lets whole instances be passed wherever Java serialization is used. The empty constructor leaves
 * strings null and ints zero. The long constructor sets everything except mid, password,
 * treatmentnotice and isexpert.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "MyRegisterHospitalEntity")
public class MyRegisterHospitalEntity extends BaseEntity implements
        Serializable {
    /**
     * No constructor sets this and toString does not print it, so its value comes only from direct
     * assignment or a stored row.
     */
    @Column(column = "mid")
    public String mid;
    @Column(column = "reghistoryid")
    public String reghistoryid;
    @Column(column = "doctorid")
    public String doctorid;
    @Column(column = "reserveid")
    public String reserveid;
    @Column(column = "hospitalid")
    public String hospitalid;
    /**
     * No constructor sets this value and toString does not include it.
     */
    @Column(column = "password")
    public String password;
    /**
     * This is a plain int, and the code here gives no meaning to its values. Zero is also what an
     * empty-constructed instance carries, so a zero cannot tell an unset status apart from a real
     * status of zero.
     */
    @Column(column = "status")
    public int status;
    @Column(column = "hospitalname")
    public String hospitalname;
    @Column(column = "departmentname")
    public String departmentname;
    @Column(column = "doctorname")
    public String doctorname;
    @Column(column = "doctorphoto")
    public String doctorphoto;
    @Column(column = "doctorrank")
    public String doctorrank;
    @Column(column = "realname")
    public String realname;
    @Column(column = "regdate")
    public String regdate;
    @Column(column = "regtime")
    public String regtime;
    @Column(column = "doctorspecialty")
    public String doctorspecialty;
    /**
     * Stored as an int rather than a boolean. Like the three counters after it, it reads 0 on an
     * empty instance.
     */
    @Column(column = "isreviewed")
    public int isreviewed;
    @Column(column = "countofcollection")
    public int countofcollection;
    @Column(column = "countofreghistory")
    public int countofreghistory;
    @Column(column = "countofreview")
    public int countofreview;

    /**
     * No constructor sets these two text columns, and toString does not show them.
     */
    @Column(column = "treatmentnotice")
    public String treatmentnotice;
    @Column(column = "isexpert")
    public String isexpert;


    public MyRegisterHospitalEntity() {
    }

    /**
     * The order must match exactly, because many neighbouring parameters share a type. For
     * example, swapping hospitalname and departmentname still compiles and stores each value in
     * the other's column.
     */
    public MyRegisterHospitalEntity(String reghistoryid,
                                    String doctorid,
                                    String reserveid,
                                    String hospitalid,
                                    int status,
                                    String hospitalname,
                                    String departmentname,
                                    String doctorname,
                                    String doctorphoto,
                                    String doctorrank,
                                    String realname,
                                    String regdate,
                                    String regtime,
                                    String doctorspecialty,
                                    int isreviewed,
                                    int countofcollection,
                                    int countofreghistory,
                                    int countofreview) {
        this.reghistoryid = reghistoryid;
        this.doctorid = doctorid;
        this.reserveid = reserveid;
        this.hospitalid = hospitalid;
        this.status = status;
        this.hospitalname = hospitalname;
        this.departmentname = departmentname;
        this.doctorname = doctorname;
        this.doctorphoto = doctorphoto;
        this.doctorrank = doctorrank;
        this.realname = realname;
        this.regdate = regdate;
        this.regtime = regtime;
        this.doctorspecialty = doctorspecialty;
        this.isreviewed = isreviewed;
        this.countofcollection = countofcollection;
        this.countofreghistory = countofreghistory;
        this.countofreview = countofreview;
    }


    /**
     * Lists the constructor's fields in its order, except that hospitalid is left out. mid,
     * password, treatmentnotice and isexpert are also absent.
     */
    @Override
    public String toString() {
        return "MyRegisterHospitalEntity{" +
                "reghistoryid='" + reghistoryid + '\'' +
                ", doctorid='" + doctorid + '\'' +
                ", reserveid='" + reserveid + '\'' +
                ", status=" + status +
                ", hospitalname='" + hospitalname + '\'' +
                ", departmentname='" + departmentname + '\'' +
                ", doctorname='" + doctorname + '\'' +
                ", doctorphoto='" + doctorphoto + '\'' +
                ", doctorrank='" + doctorrank + '\'' +
                ", realname='" + realname + '\'' +
                ", regdate='" + regdate + '\'' +
                ", regtime='" + regtime + '\'' +
                ", doctorspecialty='" + doctorspecialty + '\'' +
                ", isreviewed=" + isreviewed +
                ", countofcollection=" + countofcollection +
                ", countofreghistory=" + countofreghistory +
                ", countofreview=" + countofreview +
                '}';
    }
}
