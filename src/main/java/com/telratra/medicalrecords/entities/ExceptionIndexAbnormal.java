/*
 * Has the same String fields as ExceptionIndex but writes to its own xUtils table,
 * "ExceptionIndexAbnormal". This keeps these indicator rows apart from the other two indicator
 * tables.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * @description: 异常指标(异常)
 */
@Table(name = "ExceptionIndexAbnormal")
public class ExceptionIndexAbnormal extends BaseEntity {
	@Column(column = "uid")
	public String uid;
	@Column(column = "mraid")
	public String mraid;//报告id
	@Column(column = "personId")
	public String personId;
	@Column(column = "projectName")
	public String projectName;//（指标名称）
	@Column(column = "projectId")
	public String projectId;//（指标编码）
	@Column(column = "checkResult")
	public String checkResult;//（指标结果）
	@Column(column = "itemId")
	public String itemId;
	@Column(column = "compValue")
	public String compValue;


	/**
	 * The database layer needs this no-argument constructor to build rows before it fills them.
	 */
	public ExceptionIndexAbnormal() {
	}
}
