package com.lanrerix.http;

/**
 * Plain static holders with no initialisation. Each field stays null until assigned elsewhere.
 */
public class HBSysInitData {
	public static String ACCOUNT;	//账号
	public static String PASSWORD;	//密码
	public static String VMASTDOMAIN;	//语音主域名
	public static String VSLAVEDOMAIN;	//语音备用域名
	public static String DMASTDOMAIN;	//数据主域名
	public static String DSLAVEDOMAIN;	//数据备用域名
	public static String CMASTDOMAIN;	//彩铃主域名
	public static String CSLAVEDOMAIN;	//彩铃备用域名
	public static String PROXY;	//代理
	public static String PROXYDOMAIN; 	//手机专门用来获取代理信息的域名
	public static String DOMAINPAGE;    //获取域名的服务器地址
	public static String USERPHONE;	//手机号码
	public static String USERLEVEL;	//用户等级
	public static String USERSETINFO;	//用户配置信息
	public static String FIELD1;	//	预留字段1
	public static String FIELD2; 	//预留字段2
	public static String FIELD3;	//预留字段3
	public static String FIELD4;	//预留字段
	public static String FIELD5;	//预留字段
	public static String FIELD6;	//预留字段
	public static String F;
	public static String VERSION;	//程序版本号
	public static String USERSEX;	//用户性别
	public static String NICKNAME;	//用户昵称
	public static String USERHEAD;	//用户头像
	/**
	 * Holds server address, user number and password together in one string.
	 */
	public static String VOIPADDRESS;	//voip地址（服务器地址，用户号码，密码）
	public static String VOIPFLAG;	//voip地址标准（cisco,avaya,asterisk）
	public static String FIELD7;	//预留字段
	public static String FIELD8;	//预留字段
	public static String FIELD9;	//预留字段
	public static String FIELD10;	//预留字段

}
