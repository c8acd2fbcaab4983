/*
 * Holds a hospital row for the Hospital table. An instance is built either by the 7-argument
 * constructor, which sets the basic fields, or by the full constructor, which calls that one first
 * and then fills the signed-hospital fields. Most switches are strings, so a check must compare
 * against the string "1", not the number 1. isOrder is the exception: it is an int.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 医院列表
 */
@Table(name = "Hospital")
public class Hospital {
    /**
     * Has no annotation and no constructor sets it, so it stays 0 unless something assigns it
     * directly.
     */
    public int id;
    /**
     * 医院Id
     */
    @Column(column = "hid")
    public int hid;
    /**
     * 医院代码
     */
    @Column(column = "code")
    public String code;
    /**
     * 医院名称
     */
    @Column(column = "name")
    public String name;
    /**
     * 病历卡号码
     * <p/>
     * 0：不需要验证
     * <p/>
     * 1：身份证被验证
     * <p/>
     * 2：档案号被验证
     * <p/>
     * 3：档案号和身份证号都被验证过
     */
    @Column(column = "ismedicalcard")
    public String ismedicalcard;
    /**
     * 险种代号 key
     */
    @Column(column = "key")
    public String key;
    /**
     * 险种代号 value
     */
    @Column(column = "value")
    public String value;
    /**
     * 描述
     */
    @Column(column = "description")
    public String description;
    /**
     * 以下为签约医院的信息。查报告方式的开关 isMobile、isbarcode、isidcard、ischecknum、ismedicalcard
     * 为 "1" 开、"0" 关；isorder 为 1 的医院可预约挂号，ischeckup 为 "1" 的医院可查体检报告。
     */
    @Column(column = "provinceId")
    public Integer provinceId;
    @Column(column = "cityId")
    public Integer cityId;
    @Column(column = "districtId")
    public Integer districtId;
    @Column(column = "address")
    public String address;
    @Column(column = "createtime")
    public String createtime;
    @Column(column = "isMobile")
    public String isMobile;
    @Column(column = "isbarcode")
    public String isbarcode;
    @Column(column = "isprint")
    public String isprint;
    @Column(column = "isprehospitalwcf")
    public String isprehospitalwcf;
    @Column(column = "isdel")
    public String isdel;
    @Column(column = "prehospitalurl")
    public String prehospitalurl;
    @Column(column = "status")
    public Integer status;
    @Column(column = "logo")
    public String logo;
    @Column(column = "isidcard")
    public String isidcard;
    @Column(column = "ischecknum")
    public String ischecknum;
    @Column(column = "ischeckup")
    public String ischeckup;
    /**
     * Unlike the string switches this is a primitive int, so an unset value reads as 0, not null,
     * and the full constructor never assigns it.
     */
    @Column(column = "isorder")
    public int isOrder;
    @Column(column = "level")
    public Integer level;
    /**
     * These three stay null after the short or no-argument constructor, and they can still be null
     * after the full one, because it takes them as Integer.
     */
    @Column(column = "isneedmedicalcard")
    public Integer isneedmedicalcard;
    @Column(column = "isneedcid")
    public Integer isneedcid;
    @Column(column = "bsmedicalcardnum")
    public Integer bsmedicalcardnum;

    public Hospital() {
    }

    /**
     * 通过hid，code，name，ismedicalcard，key，value，description来表示数据库中的对应字段
     *
     * @param hid         hid
     * @param code        医院代码
     * @param name        医院名称
     * @param ismedicalcard 病例卡号
     * @param key         key
     * @param value       value
     * @param description 描述
     */
    public Hospital(int hid, String code, String name, String ismedicalcard, String key, String value, String description) {
        // Sets only the seven basic fields. Every other field keeps its default: null for strings
        // and boxed numbers, 0 for id and isOrder.
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.ismedicalcard = ismedicalcard;
        this.key = key;
        this.value = value;
        this.description = description;
    }

    /**
     * 签约医院的全部信息。注意这里 name 在 code 前，与上面的构造方法相反。
     */
    public Hospital(int hid, String name, String code, String ismedicalcard, String key, String value,
                    String description, int provinceId, int cityId, int districtId, String address,
                    String createtime, String isMobile, String isbarcode, String isprint,
                    String isprehospitalwcf, String isdel, String prehospitalurl, int status, String logo,
                    String isidcard, Integer isneedmedicalcard, Integer isneedcid, Integer bsmedicalcardnum) {
        // Passes code before name to match the short constructor's parameter order, so each value
        // lands in the right field even though this constructor takes name first. For example,
        // Hospital(1, "A", "B", ...) ends with name "A" and code "B".
        this(hid, code, name, ismedicalcard, key, value, description);
        // provinceId, cityId, districtId and status arrive as int and are autoboxed, so on this
        // path they are never null. ischecknum, ischeckup and level are not parameters here and
        // stay null.
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.districtId = districtId;
        this.address = address;
        this.createtime = createtime;
        this.isMobile = isMobile;
        this.isbarcode = isbarcode;
        this.isprint = isprint;
        this.isprehospitalwcf = isprehospitalwcf;
        this.isdel = isdel;
        this.prehospitalurl = prehospitalurl;
        this.status = status;
        this.logo = logo;
        this.isidcard = isidcard;
        this.isneedmedicalcard = isneedmedicalcard;
        this.isneedcid = isneedcid;
        this.bsmedicalcardnum = bsmedicalcardnum;
    }
}
