/*
 * Holds one type entry with a code, name, parent id, level and a number, stored in the ZiXunType
 * table via xUtils annotations. It is Serializable so whole instances can be passed, and a
 * toString prints all six fields.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "ZiXunType")
public class ZiXunType extends BaseEntity implements
		Serializable {
	
	@Column(column = "tid")
	public String tid;
	@Column(column = "bsCode")
	public String bsCode;
	@Column(column = "bsName")
	public String bsName;
	@Column(column = "parentId")
	public String parentId;
	@Column(column = "bsLevel")
	public String bsLevel;
	@Column(column = "bsNumber")
	public int bsNumber;
	
	public ZiXunType(){}
	
	/**
	 * Sets all six columns. Unlike the String fields, bsNumber cannot be null, and it is 0 on an
	 * empty instance.
	 */
	public ZiXunType(String tid,
			String bsCode,
			String bsName,
			String parentId,
			String bsLevel,
			int bsNumber){
			this.tid = tid;
			this.bsCode = bsCode;
			this.bsName = bsName;
			this.parentId = parentId;
			this.bsLevel = bsLevel;
			this.bsNumber = bsNumber;
		}

	/**
	 * Prints every declared field in declaration order.
	 */
	@Override
	public String toString() {
		return "ZiXunType{" +
				"tid='" + tid + '\'' +
				", bsCode='" + bsCode + '\'' +
				", bsName='" + bsName + '\'' +
				", parentId='" + parentId + '\'' +
				", bsLevel='" + bsLevel + '\'' +
				", bsNumber=" + bsNumber +
				'}';
	}
}
