/*
 * Runs on a worker thread. It answers the ringing call through TelecomManager, logging a
 * SecurityException if answering isn't permitted, and then sets Common.deleteCalllogFlag.
 */
package com.lanrerix.autoanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

import com.lanrerix.Common;

/**
 * 回拨来电响铃时由 AutoAnswerReceiver 启动，自动接听一次
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		try {
			// The flag below is set whether or not answering succeeded.
			telecomManager.acceptRingingCall();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// 回拨来电的私人号码记录在回到最近通话时删除
		Common.deleteCalllogFlag = true;
	}
}
