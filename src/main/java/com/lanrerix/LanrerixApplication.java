/*
 * Sets up process-wide state at startup. onCreate stores the singleton, loads the native library
 * "lanrerix", reads the screen metrics and calls systemInfo. systemInfo copies the screen size, a
 * resolution string and a SIM type taken from the subscriber ID into static fields of Common, so
 * other code can read them once onCreate has run.
 */
package com.lanrerix;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class LanrerixApplication extends Application {

	private static LanrerixApplication instance;

	private DisplayMetrics displayMetrics;

	public LanrerixActivity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		System.loadLibrary("lanrerix");
		displayMetrics = this.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Must come after the metrics are read, because systemInfo reads displayMetrics.
		systemInfo();
	}

	public static LanrerixApplication getInstance() {
		return instance;
	}

	private void systemInfo() {
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iheightPixels = displayMetrics.heightPixels;
		// For a 720 by 1280 screen this gives "720*1280".
		Common.iResolution = Common.iWidthPixels + "*"
				+ Common.iheightPixels;

		TelephonyManager telManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取Subscriber ID 获得用户的IMSI码
		String imsi = telManager.getSubscriberId();
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				Common.iSIM_TYPE = 1;
			} else if (imsi.startsWith("46001")) {
				Common.iSIM_TYPE = 2;
			} else if (imsi.startsWith("46003")) {
				Common.iSIM_TYPE = 3;
			} else {
				Common.iSIM_TYPE = 100;
			}
			Common.iImsi = imsi;
		} else {
			// The prefix checks give type 1, 2 or 3, any other ID gives 100, and a null ID gives
			// -1, leaving Common.iImsi unset.
			Common.iSIM_TYPE = -1;
		}

	}

}
