/*
 * Stores one indicator result from a report, tied to a user, person and report id, in the xUtils
 * table "ExceptionIndex". All values are Strings.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * @description: 异常指标
 */
@Table(name = "ExceptionIndex")
public class ExceptionIndex extends BaseEntity {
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
	/**
	 * The compValue column is read and written only as text, with no parsing here.
	 */
	@Column(column = "compValue")
	public String compValue;

	public ExceptionIndex() {
	}
}
