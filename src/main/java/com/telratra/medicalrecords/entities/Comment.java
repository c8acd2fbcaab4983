/*
 * Plain holder for one doctor rating, with no table mapping, so it is never stored locally.
 */
package com.telratra.medicalrecords.entities;

/**
 * 对医生的一条评价
 */
public class Comment {
    /**
     * 评价人，匿名评价时由服务器给出匿名名称
     */
    public String name;
    /**
     * 星级 1-5
     */
    public int star;
    public String remark;
    public String createTime;
}
