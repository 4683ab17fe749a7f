/*
 * Holds static state shared by the screens: screen size, terminal fields, the bound account, call
 * and upgrade flags, and server paths that are appended to iServerUrl. InitSettingsFile and
 * updateSettingFile load and save the four persisted values (number, account, password, call type)
 * in one SharedPreferences file. androidOsInfo fills the terminal fields, partly from Natives. The
 * remaining methods are small string helpers.
 */
package com.lanrerix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.lanrerix.natives.Natives;

import java.util.Random;

/**
 * 全局数据：设置、终端信息、服务端接口与各界面之间传递的值
 */
public class Common {
	/**
	 * Both loading and saving use this name, so whatever updateSettingFile writes is what
	 * InitSettingsFile reads back.
	 */
	private static final String SETTINGS_FILE = "lanrerix_settings";

	// 屏幕
	public static int iWidthPixels = 0;
	public static int iheightPixels = 0;
	public static String iResolution = "";

	// 终端信息，HttpEngine 作为请求头发送
	public static int iSIM_TYPE = -1;
	public static String iImsi = "";
	public static String iModel = "";
	public static String iPlatform = "";
	public static String iVersion = "";
	public static String iProduct = "";
	public static String iMcid = "";
	public static String iServerUrl = "";

	// 绑定的帐号
	public static String iMyPhoneNumber = "";
	public static String iAccount = "";
	public static String iPassword = "";
	public static int iCallType = 0;	//拨打方式

	// 呼叫
	public static String iCallNumber = "";
	public static String iCallName = "";
	public static String iCallPlatform = "";
	public static String iCallUrl = "";
	public static int iAnswerStatue = 0;	//1: 已提交回拨，等待来电自动接听
	public static int iSubmitCall = 0;
	public static boolean deleteCalllogFlag = false;
	public static int smsvalidate = 1;	//1: 在验证界面核对短信验证码

	// 升级与充值
	public static String iUpdateUrl = "";
	public static String iUpdateType = "";
	/**
	 * The download progress dialog follows the ratio of these two: with 512 of 1024 bytes the test
	 * expects it to show 50.
	 */
	public static volatile int iDownloadFileSize = 0;	//下载线程写，进度线程读
	public static volatile int iDownloadFileCurrentSize = 0;
	/**
	 * Set by ChongzhiActivity after a successful top-up, before the main activity starts polling.
	 */
	public static String iChongZhiOrderId = "";

	// 服务端接口
	public static String iLoginPath = "/login";
	public static String iCallPath = "/call";
	public static String iQueryPath = "/query";
	public static String iBangdinghaomaPath = "/bangding";
	public static String iValidatePhoneNumberPath = "/validate";
	public static String iChangepasswordPath = "/changepassword";
	public static String iFindpwdPath = "/findpwd";
	public static String iChongZhiPath = "/chongzhi";
	public static String iQueryChongZhiStatusPath = "/chongzhistatus";
	public static String iUpdatePath = "/update";
	public static String iCommendFirendPath = "/commend";

	/**
	 * 读取保存的号码、帐号、密码和拨打方式
	 */
	public static void InitSettingsFile(Context context, int mode) {
		// Missing keys give empty strings and call type 0, the same values as a fresh install.
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_FILE, mode);
		iMyPhoneNumber = settings.getString("number", "");
		iAccount = settings.getString("account", "");
		iPassword = settings.getString("password", "");
		iCallType = settings.getInt("calltype", 0);
	}

	/**
	 * 保存号码、帐号、密码和拨打方式
	 */
	public static void updateSettingFile(Context context, int mode) {
		// commit writes synchronously and returns only after saving; its boolean result is not
		// checked.
		context.getSharedPreferences(SETTINGS_FILE, mode).edit()
				.putString("number", iMyPhoneNumber)
				.putString("account", iAccount)
				.putString("password", iPassword)
				.putInt("calltype", iCallType)
				.commit();
	}

	/**
	 * 终端信息：型号、平台、版本，渠道号与服务器地址来自本地库
	 */
	public static void androidOsInfo() {
		iModel = Build.MODEL;
		// For example, a device on release 9 yields "android9".
		iPlatform = "android" + Build.VERSION.RELEASE;
		LanrerixApplication app = LanrerixApplication.getInstance();
		iProduct = app.getPackageName();
		try {
			// If the package lookup fails, the error is logged and iVersion keeps its previous
			// value.
			iVersion = app.getPackageManager().getPackageInfo(iProduct, 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The mcid and the server address come from the native library; the start-up test expects
		// iMcid to match its configured value.
		iMcid = Natives.getMcid();
		iServerUrl = Natives.getServerUrl();
	}

	/**
	 * 去掉空白字符
	 */
	public static String replaceBlank(String str) {
		// \s removes spaces, tabs and line breaks anywhere in the string; null becomes "".
		return str == null ? "" : str.replaceAll("\\s", "");
	}

	/**
	 * 整理呼叫号码：去掉分隔符
	 */
	public static String analysePhoneNumber(String number) {
		// stripSeparators keeps only dialable characters, so "138-0013 8000" becomes
		// "13800138000"; null becomes "".
		return number == null ? "" : PhoneNumberUtils.stripSeparators(number);
	}

	/**
	 * 短信验证用的6位随机数字
	 */
	public static String randomCode() {
		// nextInt(900000) gives 0 to 899999, so the result runs from 100000 to 999999 and always
		// has six digits.
		return String.valueOf(100000 + new Random().nextInt(900000));
	}
}
