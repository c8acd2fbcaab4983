package com.telratra.medicalrecords.entities;

/**
 * 指标异常名称
 *
 */
public class ExceptionIndicator extends BaseEntity {
	/**
	 * Carries no Table or Column annotations, unlike the sibling entities, so it is a plain data
	 * holder.
	 */
	public String projectName;// 指标异常名称
	public String englishName;// 英文名称
	public String englishAbbreviation;// 英文缩写
	public String highResult;// 高值结果
	public String highAbnormalReason;// 高值异常原因
	public String highExpertAdvice;// 高值专家建议
	public String highFocusObservation;// 高值关注和检查
	public String highHealthyTips;// 高健康小贴士
	public String clinicalUse;// 临床应用
	public String compValue;//参考值
	public String introduction;//项目简介
	public String specimenRequirements;//标本要求


}
