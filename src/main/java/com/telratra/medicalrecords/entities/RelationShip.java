/*
 * Stores one name string in the RelationShip table through xUtils annotations; it can be set by
 * the constructor or directly.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 联系接种人关系
 */
@Table(name = "RelationShip")
public class RelationShip extends BaseEntity {
    @Column(column = "name")
    public String name;

    public RelationShip() {

    }

    public RelationShip(String name) {
        this.name = name;
    }
}
