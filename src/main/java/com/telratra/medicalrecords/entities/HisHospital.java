/*
 * Keeps one hospital name per row of the xUtils table "HisHospital".
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "HisHospital")
public class HisHospital extends BaseEntity {
	@Column(column = "name")
	public String name;

	public HisHospital() {
	}

	public HisHospital(String name) {
		this.name = name;
	}
}
