/*
 * Holds a booking record: linked ids, doctor and department text, the booked date and time, and
 * integer counters. xUtils maps it to the QuickToRegisterEntity table, and it is Serializable so
 * whole instances can be passed. Compared with MyRegisterHospitalEntity, it has no mid or
 * treatmentnotice but adds hospitalnotice. It defines no toString, so printing an instance gives
 * the default Object form.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "QuickToRegisterEntity")
public class QuickToRegisterEntity extends BaseEntity implements
        Serializable {
    @Column(column = "reghistoryid")
    public String reghistoryid;
    @Column(column = "doctorid")
    public String doctorid;
    @Column(column = "reserveid")
    public String reserveid;
    @Column(column = "hospitalid")
    public String hospitalid;
    /**
     * No constructor sets this, so it is filled only by direct assignment or from a stored row.
     */
    @Column(column = "password")
    public String password;
    /**
     * An empty instance has 0 here, the same value a real status of 0 would have.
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
     * This int flag defaults to 0, and so do the three counters after it.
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
     * isexpert and hospitalnotice are outside the long constructor, so callers using it must
     * assign them afterwards if needed.
     */
    @Column(column = "isexpert")
    public String isexpert;
    @Column(column = "hospitalnotice")
    public String hospitalnotice;


    public QuickToRegisterEntity() {
    }

    /**
     * This takes eighteen parameters, with runs of the same type, so a wrong argument order still
     * compiles. For example, passing regdate and regtime in swapped order puts each value in the
     * other's column.
     */
    public QuickToRegisterEntity(String reghistoryid,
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
}
