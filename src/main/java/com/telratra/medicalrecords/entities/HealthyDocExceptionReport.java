/*
 * Stores record-level details in the xUtils table "HealthyDocExceptionReport": hospital,
 * department and date, tied to a user and person.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 健康档案分析报告
 *
 */
@Table(name = "HealthyDocExceptionReport")
public class HealthyDocExceptionReport extends BaseEntity {
	@Column(column = "uid")
	public String uid;
	@Column(column = "mraid")
	public String mraid;// 档案id
	/**
	 * The date is kept as text, so it sorts as a string rather than as a time.
	 */
	@Column(column = "date")
	public String date;// 档案时间
	@Column(column = "hospitalName")
	public String hospitalName;// 医院名称
	@Column(column = "deptName")
	public String deptName;// 科室名称
	@Column(column = "personId")
	public String personId;

	public HealthyDocExceptionReport() {
	}

}
