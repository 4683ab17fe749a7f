package com.lanrerix;

import android.content.Context;
import android.content.Intent;

public class SysUtil {

	public static final int EXIT_APPLICATION = 1;

	private Context mContext;
	public static boolean bExit = false;

	public SysUtil(Context c) {
		mContext = c;
	}

	/**
	 * This raises the static exit flag, clears the stack down to LanrerixActivity, and passes flag=1
	 * so that activity knows to shut down.
	 */
	public void exit() {
		bExit = true;
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, LanrerixActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("flag", EXIT_APPLICATION);
		mContext.startActivity(mIntent);
	}

}
