/*
 * Holds compile-time constants shared across the code, plus two values built at class load: a
 * server config file path and a mutable name map. Reading SERVERINFO_URL or operateNameMap first
 * initializes the class, which calls Config.getInstance() once.
 */
package com.obvario.gms.constant;

import com.obvario.gms.conf.Config;

import java.util.HashMap;
import java.util.Map;

public class ConstantInfo {
	/**
	 * 获取接口中用到的常量
	 */	
	public ConstantInfo() {}


	//记录登录失败认证非法日志时，该字段操作
	public static final  String LOCATION_LOGIN_FAILED = "login";
   
	/**
	 * With the three fields below, gives a statistics start time of 00:00:00.000.
	 */
	public static final int STATISTIC_TIME_HOUR = 0;//统计数据开始时间（小时）
	public static final int STATISTIC_TIME_MINIUTE = 0;//统计数据开始时间（分）
	public static final int STATISTIC_TIME_SECOND = 0;//统计数据开始时间（秒）
	public static final int STATISTIC_TIME_MILLISECOND = 0;//统计数据开始时间（毫秒）
	 
	/**
	 * Not a compile-time constant, so it is computed once at class initialization by appending the
	 * file name to the Config path.
	 */
	public static final String SERVERINFO_URL = Config.getInstance()
			.getDefaultCommonConfigPath()+
			"serverconfig.xml";
	/**
	 * 编码
	 */
	public static final String SERVERCONFIGINFO_ENCODE = "GBK";
	public static final String SYSTEMENCODEING = "UTF-8";

	/**
	 * 区服配置信息存储路径
	 */
	public static final String SYSTEMSERVERPATH = "serverlist//";

	/**
	 * 校验文件日期
	 */
	public static final int DATE_INVALID =-1;//无效
	/**
	 * The values -1, 0 and 1 form a three-way result for a checked file date.
	 */
	public static final int DATE_VALID_FUTURE =0;//未来
	public static final int DATE_VALID_PAST =1;//过去
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**XML文件后缀名*/
	public static final String FILE_XML_SUFFIX = ".xml";
	
	/**锁后被锁定的时间*/
	public static final long INIT_LOCK_TIME = 5;
	
	/**
	 * ios平台名
	 */
	public static final String PLATFORM_IOS="ios";
	
	/**
	 * 用来存放操作WEB中文名与最终写入DB中文名的对应关系
	 */
	public static final Map<String,String> operateNameMap = new HashMap<String, String>(); 
	
	/**
	 * 开启操作记录标志，1开启，0关闭，写入文件
	 */
	public static final int OPERATE_RECORD_OPEN = 1;
	
	public static final int QUESTION_STATUS_YIGUAQI = 5;
}
