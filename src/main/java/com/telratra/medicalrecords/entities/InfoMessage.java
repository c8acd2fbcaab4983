/*
 * Models one message or news item stored in the xUtils table "ZiXun", which is not named after the
 * class. It can also be nested inside Category as its infoMessage and remindMessage. It carries
 * message-delivery fields (ids, type, state, send time, device, read flag) and article fields
 * (catalog, title, author, counters, agree and collect flags). Only mraid, mtype and isdelete have
 * explicit Gson key names. Every other field is matched by its own field name.
 */
package com.telratra.medicalrecords.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "ZiXun")
public class InfoMessage extends BaseEntity {
  /**
   * These integer ids default to 0, so 0 cannot be told apart from an absent value.
   */
  @Column(column = "mid")
  public int mid;
  @SerializedName(value = "mraid")
  @Column(column = "mraid")
  public int mraid;
  @Column(column = "uid")
  public int uid;
  /**
   * Starts at -1 so that an unset type is not confused with type 0. Any code that checks mtype has
   * to treat -1 as unset.
   */
  @SerializedName(value = "mtype")
  @Column(column = "mtype")
  public int mtype = -1;
  @Column(column = "riid")
  public int riid;
  @Column(column = "mriid")
  public int mriid;
  @Column(column = "zid")
  public String zid;
  /**
   * The JSON key "isdelete" is lowercase, while the field and column are named isDelete.
   */
  @SerializedName(value = "isdelete")
  @Column(column = "isDelete")
  public int isDelete;
  /**
   * createtime is text, while sendtime below is a long, so the two cannot be compared without
   * conversion.
   */
  @Column(column = "createtime")
  public String createtime;
  @Column(column = "category")
  public String category;
  @Column(column = "sendtime")
  public long sendtime;
  @Column(column = "state")
  public int state;
  @Column(column = "sendstate")
  public String sendstate;
  @Column(column = "devicenum")
  public String devicenum;
  @Column(column = "suspend")
  public int suspend;
  /**
   * bsIsRead is an int, whereas bsIsAgreed and bsIsCollected below are Strings.
   */
  @Column(column = "bsIsRead")
  public int bsIsRead;
  @Column(column = "msgcontent")
  public String msgcontent;
  /**
   * Both of these times are kept as longs and default to 0 when missing.
   */
  @Column(column = "bsPublishTime")
  public long  bsPublishTime;
  @Column(column = "bsTime")
  public long bsTime;
  @Column(column = "pkCmsCatalog")
  public String pkCmsCatalog;
  @Column(column = "bsTitle")
  public String bsTitle;
  @Column(column = "bsSubTitle")
  public String bsSubTitle;
  @Column(column = "bsPicUrl")
  public String bsPicUrl;
  @Column(column = "bsAuthor")
  public String bsAuthor;
  @Column(column = "bsSource")
  public String bsSource;
  @Column(column = "bsDescription")
  public String bsDescription;
  @Column(column = "bsFileName")
  public String bsFileName;
  /**
   * As in ADInfo2, the four counters are Strings that must be parsed before any arithmetic.
   */
  @Column(column = "bsCountOfAgree")
  public String bsCountOfAgree;
  @Column(column = "bsCountOfCollection")
  public String bsCountOfCollection;
  @Column(column = "bsCountOfShare")
  public String bsCountOfShare;
  @Column(column = "bsCountOfRead")
  public String bsCountOfRead;
  @Column(column = "bsIsAgreed")
  public String bsIsAgreed;
  @Column(column = "bsIsCollected")
  public String bsIsCollected;
  @Column(column = "type")
  public String type;


  /**
   * The database layer and Gson both need this no-argument constructor to build instances.
   */
  public InfoMessage() {
  }

  /**
   * Sets only the article fields and type, in field order starting at zid. Every id stays 0, and
   * mtype stays -1.
   */
  public InfoMessage(String zid, String pkCmsCatalog, String bsTitle, String bsSubTitle, String bsPicUrl, String bsAuthor, String bsSource, String bsDescription, String bsFileName, String bsCountOfAgree, String bsCountOfCollection, String bsCountOfShare, String bsCountOfRead, String bsIsAgreed, String bsIsCollected, String type) {
    this.zid = zid;
    this.pkCmsCatalog = pkCmsCatalog;
    this.bsTitle = bsTitle;
    this.bsSubTitle = bsSubTitle;
    this.bsPicUrl = bsPicUrl;
    this.bsAuthor = bsAuthor;
    this.bsSource = bsSource;
    this.bsDescription = bsDescription;
    this.bsFileName = bsFileName;
    this.bsCountOfAgree = bsCountOfAgree;
    this.bsCountOfCollection = bsCountOfCollection;
    this.bsCountOfShare = bsCountOfShare;
    this.bsCountOfRead = bsCountOfRead;
    this.bsIsAgreed = bsIsAgreed;
    this.bsIsCollected = bsIsCollected;
    this.type = type;
  }

  /**
   * Lists only the fields the article constructor sets. The ids, state and times are left out of
   * the string.
   */
  @Override
  public String toString() {
    return "InfoMessage{" +
        "zid='" + zid + '\'' +
        ", pkCmsCatalog='" + pkCmsCatalog + '\'' +
        ", bsTitle='" + bsTitle + '\'' +
        ", bsSubTitle='" + bsSubTitle + '\'' +
        ", bsPicUrl='" + bsPicUrl + '\'' +
        ", bsAuthor='" + bsAuthor + '\'' +
        ", bsSource='" + bsSource + '\'' +
        ", bsDescription='" + bsDescription + '\'' +
        ", bsFileName='" + bsFileName + '\'' +
        ", bsCountOfAgree='" + bsCountOfAgree + '\'' +
        ", bsCountOfCollection='" + bsCountOfCollection + '\'' +
        ", bsCountOfShare='" + bsCountOfShare + '\'' +
        ", bsCountOfRead='" + bsCountOfRead + '\'' +
        ", bsIsAgreed='" + bsIsAgreed + '\'' +
        ", bsIsCollected='" + bsIsCollected + '\'' +
        ", type='" + type + '\'' +
        '}';
  }
}
