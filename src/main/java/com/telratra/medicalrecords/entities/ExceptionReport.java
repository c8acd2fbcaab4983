/*
 * Stores a per-report summary in the xUtils table "ExceptionReport", keyed by user, person and
 * report id.
 */
package com.telratra.medicalrecords.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 健康分析报告
 *
 */
@Table(name = "ExceptionReport")
public class ExceptionReport extends BaseEntity {
	@Column(column = "uid")
	public String uid;
	@Column(column = "mraid")
	public String mraid;// id
	@Column(column = "personId")
	public String personId;
	/**
	 * The two counts are Strings, so any ratio between them needs parsing first.
	 */
	@Column(column = "numOfExItems")
	public String numOfExItems;// （存在异常指标数量）
	@Column(column = "numOfItems")
	public String numOfItems;// （总指标数量）
	@Column(column = "smallImageUrl")
	public String smallImageUrl;// （小图标）

	public ExceptionReport() {
	}
}
