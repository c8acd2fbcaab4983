/*
 * Maps a medical card to the MedicalCard table. After the table is created, a unique index on
 * subjection and cardNum is built, so a card number can be stored only once per family member and
 * SQLite rejects a second insert of that pair. The constructor fills the card and owner fields and
 * leaves cardType, area and userID null.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 病历卡信息
 */
@Table(name = "MedicalCard", execAfterTableCreated = "CREATE UNIQUE INDEX index_name ON MedicalCard(subjection,cardNum)")
public class MedicalCard {

    public int id;
    /**
     * 病历卡id
     */
    @Column(column = "mid")
    public int mid;
    /**
     * 医院代码
     */
    @Column(column = "hospitalCode")
    public String hospitalCode;
    /**
     * 医院名称
     */
    @Column(column = "hospitalName")
    public String hospitalName;
    /**
     * 病历卡号码
     */
    @Column(column = "cardNum")
    public String cardNum;
    /**
     * 病历卡所属家庭成员id
     */
    @Column(column = "subjection")
    public int subjectionId;
    /**
     * 卡类型，1 为就诊卡
     */
    @Column(column = "cardtype")
    public String cardType;
    /**
     * 社保卡、健康卡、市民卡所属地区的城市id
     */
    @Column(column = "area")
    public String area;
    /**
     * 所属用户id
     */
    @Column(column = "userID")
    public String userID;

    public MedicalCard() {
    }

    /**
     * 利用病历卡信息创建一个病历卡实例
     *
     * @param mid            病历卡id
     * @param hospitalCode   医院代码
     * @param hospitalName   医院名称
     * @param cardNum        病历卡号码
     * @param subjectionCode 病历卡所属家庭成员Code
     */
    public MedicalCard(int mid, String hospitalCode, String hospitalName,
                       String cardNum, int subjectionCode) {
        // The subjectionCode argument becomes subjectionId, the subjection column that the unique
        // index checks.
        this.mid = mid;
        this.hospitalCode = hospitalCode;
        this.hospitalName = hospitalName;
        this.cardNum = cardNum;
        this.subjectionId = subjectionCode;
    }

}
