/*
 * Reacts to phone-state broadcasts. When the phone is ringing, it can first skip the call if the
 * no_second_call setting is on and the audio mode shows a call in progress. Otherwise it starts
 * AutoAnswerIntentService, but only while Common.iAnswerStatue is 1.
 */
package com.lanrerix.autoanswer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanrerix.Common;

public class AutoAnswerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// 呼叫的电话状态
		String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			// 来电响铃时，若设置了不接第二个电话且当前正在通话，则不自动接听
			if (prefs.getBoolean("no_second_call", false)) {
				// 获取音频模式
				AudioManager audiomanager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				if (audiomanager.getMode() == AudioManager.MODE_IN_CALL)
					// 通话状态下结束
					return;
			}

			if (Common.iAnswerStatue == 1) {
				// The flag is reset before the service starts, so a later ring does nothing until
				// other code sets it back to 1.
				Common.iAnswerStatue = 0;
				context.startService(new Intent(context,
						AutoAnswerIntentService.class));
			}
		}

	}
}
