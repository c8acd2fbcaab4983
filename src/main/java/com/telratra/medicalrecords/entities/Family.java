package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 家庭成员
 */
@Table(name = "Family")
public class Family {

    /**
     * Not annotated; xUtils takes an int field named id as the auto-increment key, kept apart from
     * fid and userID.
     */
    public int id;

    /**
     * 家庭成员ID
     */
    @Column(column = "familyid")
    public int fid;
    /**
     * 真实姓名
     */
    @Column(column = "name")
    public String name;
    /**
     * 昵称
     */
    @Column(column = "nickName")
    public String nickName;
    /**
     * 手机号
     */
    @Column(column = "mobile")
    public String mobile;
    /**
     * 身份证号
     */
    @Column(column = "cid")
    public String cid;
    /**
     * 是否是注册用户
     */
    @Column(column = "isregbyself")
    public int isregbyself;
    /**
     * 关系中文
     */
    @Column(column = "relation")
    public String relation;
    /**
     * 关系英文
     */
    @Column(column = "relationflag")
    public String relationFlag;
    /**
     * 保险号码
     */
    @Column(column = "insuranceid")
    public String insuranceid;
    /**
     * 病历卡号列表
     */
    @Column(column = "medicalcardlist")
    public String medicalcardlist;
    /**
     * 性别
     */
    @Column(column = "gender")
    public String gender;
    /**
     * 出生年月
     */
    @Column(column = "birthday")
    public String birthday;
    /**
     * 头像地址
     */
    @Column(column = "headshoturl")
    public String headshoturl;

    /**
     * 信息完善度
     */
    @Column(column = "infocompletion")
    public String infoCompletion;
    /**
     * 创建时间
     */
    @Column(column = "createtime")
    public String createtime;

    /**
     * 年龄
     */
    @Column(column = "age")
    public String age;
    /**
     * 用户id
     */
    @Column(column = "userID")
    public int userID;
    /**
     * 是否已实名，1 为已实名
     */
    @Column(column = "isrealname")
    public int isRealName;
    /**
     * 血型
     */
    @Column(column = "blood_type")
    public String bloodType;
    /**
     * 身高
     */
    @Column(column = "height")
    public String height;
    /**
     * 体重
     */
    @Column(column = "weight")
    public String weight;

    /**
     * Needed by xUtils to build instances when loading rows.
     */
    public Family() {
    }

    /**
     * 创建家庭成员方法一
     *
     * @param usrID        用户ID
     * @param name         用户名称
     * @param relation     关系 中文
     * @param relationFlag 关系 英文
     * @param cid          身份证
     */
    public Family(int usrID, String name, String relation, String relationFlag, String cid) {
        // Sets only user, name, relation and cid; fid stays 0 and mobile, nickName stay null.
        this.userID = usrID;
        this.name = name;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.cid = cid;
    }

    /**
     * 创建家庭成员方法二
     *
     * @param userID   用户ID
     * @param fid      家庭成员ID
     * @param name     真实姓名
     * @param nickName 昵称
     * @param phone 手机号
     * @param cid   身份证号
     */
    public Family(int userID, int fid, String name, String nickName, String phone, String cid) {
        // No constructor ever sets the id field itself.
        this.userID = userID;
        this.fid = fid;
        this.name = name;
        this.nickName = nickName;
        this.mobile = phone;
        this.cid = cid;
    }

    /**
     * 创建家庭成员方法三
     *
     * @param userID             用户ID
     * @param fid                家庭成员ID
     * @param name               真实姓名
     * @param nickName           昵称
     * @param mobile             手机号
     * @param cid                身份证号
     * @param isregbyself        是否是注册用户
     * @param relation           关系 中文
     * @param relationFlag       关系 英文
     * @param insuranceid        保险卡号
     * @param medicalcardlist    病历卡号列表
     * @param gender             性别
     * @param birthday           出生日期
     * @param headShotUrl        头像地址
     * @param infoCompletion     信息完善度
     * @param createtime         创建时间
     * @param age                年龄
     */
    public Family(int userID, int fid, String name, String nickName, String mobile, String cid
            , int isregbyself, String relation, String relationFlag, String insuranceid
            , String medicalcardlist, String gender, String birthday, String headShotUrl
            , String infoCompletion, String createtime, String age) {
        // Age and infoCompletion are kept as strings, not numbers.
        this.userID = userID;
        this.fid = fid;
        this.name = name;
        this.nickName = nickName;
        this.mobile = mobile;
        this.cid = cid;
        this.isregbyself = isregbyself;
        this.relation = relation;
        this.relationFlag = relationFlag;
        this.insuranceid = insuranceid;
        this.medicalcardlist = medicalcardlist;
        this.gender = gender;
        this.birthday = birthday;
        this.headshoturl = headShotUrl;
        this.infoCompletion = infoCompletion;
        this.createtime = createtime;
        this.age = age;
    }

    @Override
    public String toString() {
        // The label id prints fid, not the row id; userID comes last.
        return "Family{" +
                "id=" + fid +
                ", name='" + name + '\'' +
                ", nickName='" + nickName + '\'' +
                ", mobile='" + mobile + '\'' +
                ", cid='" + cid + '\'' +
                ", isregbyself=" + isregbyself +
                ", relation='" + relation + '\'' +
                ", relationFlag='" + relationFlag + '\'' +
                ", insuranceid='" + insuranceid + '\'' +
                ", medicalcardlist='" + medicalcardlist + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday='" + birthday + '\'' +
                ", headshoturl='" + headshoturl + '\'' +
                ", infoCompletion='" + infoCompletion + '\'' +
                ", createtime='" + createtime + '\'' +
                ", age='" + age + '\'' +
                ", userID=" + userID +
                '}';
    }
}
