/*
 * Shared constants for question records: the recharge question type, the state and completion
 * flags of a new question, the replier name stored for player replies, and the lowest VIP grade.
 */
package com.obvario.gms.constant;

public class QuestionParam {
	/**
	 * 充值问题类型，即TypeMapping.ONE
	 */
	public static final int BILLQUESTION = 1;
	/**
	 * 新问题的处理状态
	 */
	public static final int STATEDEFAULT = 0;
	/**
	 * 未完结
	 */
	public static final int COMPLETEDEFAULT = 0;
	/**
	 * 已完结
	 */
	public static final int IS_COMPLETED = 1;
	/**
	 * 玩家自己回复时记录的回复人
	 */
	public static final String USERNAME = "player";
	/**
	 * 最低VIP等级
	 */
	public static final int MINGRADE = 0;
}
