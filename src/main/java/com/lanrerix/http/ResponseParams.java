/*
 * Holds string constants shared by the HTTP layer: names for fields in server responses, the
 * Content-Encoding header name and the "gzip" token. HttpEngine compares getContentEncoding()
 * against GZIP to choose between buffering the body and passing it to
 * MyZIP.readCompressObject_java, or reading it as plain bytes.
 */
package com.lanrerix.http;

public class ResponseParams {
	public static final String NICKNAME = "nickName";
	public static final String PASW = "pwd";
	public static final String ACCOUNT = "account";
	public static final String POPMSG = "popMsg";
	public static final String ROLLMSG = "rollMsg";
	public static final String UPDATEVERSION = "updateVersion";
	public static final String UPDATEDOMAIN = "updateDomain";
	public static final String INVALIDATEDOMAIN = "invalidateDomain";
	public static final String DOMAINZBFLAG = "domainZBFlag";
	public static final String DOMAINGROUP = "domainGroup";
	public static final String UPDATEURL = "updateUrl";
	public static final String UPDATEINFO = "updateInfo";
	public static final String SEX = "sex";
	public static final String USERLEVEL = "userLevel";
	public static final String SIGN = "sign";
	public static final String CONNECTUSER = "recommentdedAccount";
	public static final String PINFO = "pInfo";// 会员图片包含请求参数，需再次发送http请求获取会员头像
	public static final String CONTENT_ENCODING = "Content-Encoding";// http请求头实体内容解析编码信息
	public final static String GZIP = "gzip";// gzip编码字符串
	public static final String DESCRIPTION = "description";
	public static final String ERROR = "error";
	public static final String SUT = "sut";
}
