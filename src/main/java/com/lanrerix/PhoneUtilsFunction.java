/*
 * Static helpers that write to the system call log through the content resolver: one adds an
 * outgoing entry, one deletes the entries for a single number, and one deletes all entries.
 */
package com.lanrerix;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/**
 * 通话记录操作
 */
public class PhoneUtilsFunction {

	/**
	 * 回拨后在通话记录里加一条拨出记录
	 */
	public static void insertRecentContact(Context context, String number) {
		ContentValues values = new ContentValues();
		// The entry records the current time, zero duration, outgoing type, and is not marked as
		// new.
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.NEW, 0);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * 删除某号码的全部通话记录
	 */
	public static boolean deleteCallLogByNumber(Context context, String number) {
		try {
			// Matches the stored number exactly, so a form with separators or a country prefix is
			// not deleted. Returns true even when no row matched.
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
					CallLog.Calls.NUMBER + "=?", new String[] { number });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 清空通话记录
	 */
	public static boolean clearCallLog(Context context) {
		try {
			// A null selection deletes every row. Any exception is logged and reported as false.
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
