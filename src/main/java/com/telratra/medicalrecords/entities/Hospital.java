package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 医院列表
 */
@Table(name = "Hospital")
public class Hospital {
    /**
     * Unannotated id acts as the xUtils auto-increment key; hid holds the hospital's own id.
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
     * Required by xUtils to create instances from rows.
     */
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
        // ismedicalcard is stored as text, so the codes 0 to 3 arrive as strings such as "3". The
        // id field stays unset.
        this.hid = hid;
        this.name = name;
        this.code = code;
        this.ismedicalcard = ismedicalcard;
        this.key = key;
        this.value = value;
        this.description = description;
    }
}
