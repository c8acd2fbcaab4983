/*
 * Stores the detailed indicator values of a health record in the xUtils table
 * "HealthyDocExceptionIndex", tied to a user and person by String ids.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 明细指标
 *
 */
@Table(name = "HealthyDocExceptionIndex")
public class HealthyDocExceptionIndex extends BaseEntity {
	@Column(column = "uid")
	public String uid;
	@Column(column = "itemId")
	public String itemId;
	@Column(column = "projectId")
	public String projectId;// 指标id
	@Column(column = "projectName")
	public String projectName;// 指标名称
	@Column(column = "checkResult")
	public String checkResult;// 检查值
	@Column(column = "personId")
	public String personId;

	public HealthyDocExceptionIndex() {
	}

}
