package com.lanrerix.http;

/**
 * Request field keys together with the status codes returned by HttpEngine.submit.
 */
public class RequestParams {
	/**
	 * 登陆或注册
	 */
	public static final String PN = "pn";
	/**
	 * 短信登陆
	 */
	public static final String MV = "mv";
	/**
	 * 登录失败
	 */
	public static final String Z = "z";
	/**
	 * 会员密码
	 */
	public static final String CD = "cd";
	/**
	 * 会员昵称
	 */
	public static final String CT = "ct";
	/**
	 * 客服电话
	 */
	public static final String PC = "pc";
	/**
	 * 商品数量
	 */
	public static final String AMOUNT = "=";
	/**
	 * 版本信息 "vi"
	 */
	public static final String VI = "vi";
	/**
	 * 升级连接
	 */
	public static final String VC = "vc";
	/**
	 * 闪频开关 "si"
	 */
	public static final String SI = "si";
	/**
	 * 商城启动连接 "g"
	 */
	public static final String G = "g";
	/**
	 * 文件头地址 "fh"
	 */
	public static final String FH = "fh";
	/**
	 * 图片压缩默认计算参数 "ap"
	 */
	public static final String AP = "ap";
	/**
	 * 图片压缩默认计算参数 "im"
	 */
	public static final String IM = "im";
	/**
	 * 图片压缩默认计算参数 "pa"
	 */
	public static final String PA = "pa";
	/**
	 * 图片压缩默认计算参数 "pm"
	 */
	public static final String PM = "pm";
	/**
	 * 成功标识
	 */
	public static final int OK = 0x00;
	/**
	 * 失败标识
	 */
	public static final int ERRO = 0x01;
	/**
	 * 无网络连接
	 */
	public static final int NO_NETWORK = 0xffffffff;
	/**
	 * 读超时
	 */
	public static final int READ_IO_TIMEOUT = 0xfffffffd;
	/**
	 * HTTP方法错误
	 */
	public static final int INVALID_HTTPMETHOD = 0xfffffffc;
	/**
	 * HttpURL错误
	 */
	public static final int INVALID_HTTPURL = 0xfffffffb;
	/**
	 * 链接超时
	 */
	public static final int CONNECT_TIMEOUT = 0xfffffffe;
	/**
	 * 升级浏览器
	 */
	public static final int UPDATE_BROWERS_SI = 0x0012;
	/**
	 * 升级商城
	 */
	public static final int UPDATE_SOFT_SI = 0x0014;
	/**
	 * 参数例如：http://www.baidu.com/bd?wd=139
	 */
	/**
	 * "？"
	 */
	public static final String PARAMS_START = "?";
	/**
	 * "&"
	 */
	public static final String PARAMS_SPLIT = "&";

}
