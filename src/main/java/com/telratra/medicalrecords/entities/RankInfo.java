/*
 * Keeps one ranking entry with its id and three further values, all stored as Strings in the
 * RankInfo table through xUtils annotations.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 医技排行信息
 */
@Table(name = "RankInfo")
public class RankInfo extends BaseEntity {
    @Column(column = "rid")
    public String rid;

    /**
     * Held as text, so sorting by this field compares characters, not numbers; "10" sorts before
     * "9".
     */
    @Column(column = "ranking")
    public String ranking;

    @Column(column = "referrerNum")
    public String referrerNum;

    @Column(column = "recommendNum")
    public String recommendNum;

    public RankInfo() {

    }

    /**
     * Fills all four columns, while the empty constructor leaves them null.
     */
    public RankInfo(String rid, String ranking, String referrerNum, String recommendNum) {
        this.rid = rid;
        this.ranking = ranking;
        this.referrerNum = referrerNum;
        this.recommendNum = recommendNum;
    }

    @Override
    public String toString() {
        return "RankInfo{" +
                "rid='" + rid + '\'' +
                ", ranking='" + ranking + '\'' +
                ", referrerNum='" + referrerNum + '\'' +
                ", recommendNum='" + recommendNum + '\'' +
                '}';
    }
}
