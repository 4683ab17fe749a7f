/*
 * Watches the SMS provider. On each change it queries for messages whose address ends with the
 * given number and whose body equals the code exactly, newest first. Only the first match is
 * posted to the handler as a MessageItem. Because the handler is passed to super, onChange also
 * runs on that handler's thread.
 */
package com.lanrerix.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

/**
 * 短信库变化时，找出该号码发来的、内容为验证码的最新短信，交给 handler（Message.obj 为 MessageItem）
 */
public class SMSObserver extends ContentObserver {
	private ContentResolver mResolver;
	private Handler mHandler;
	private String mNumber;
	private String mCode;

	public SMSObserver(ContentResolver resolver, Handler handler, String number, String code) {
		super(handler);
		mResolver = resolver;
		mHandler = handler;
		mNumber = number;
		mCode = code;
	}

	@Override
	public void onChange(boolean selfChange) {
		// The leading % lets the address carry a prefix, so "+8613800138000" matches the number
		// "13800138000".
		Cursor cursor = mResolver.query(SMS.CONTENT_URI,
				new String[] { "_id", "body" }, "address LIKE ? AND body = ?",
				new String[] { "%" + mNumber, mCode }, "date DESC");
		// Nothing is sent when no row matches.
		if (cursor.moveToFirst()) {
			MessageItem item = new MessageItem(cursor.getLong(0), cursor.getString(1));
			Message message = mHandler.obtainMessage();
			message.obj = item;
			mHandler.sendMessage(message);
		}
		cursor.close();
	}
}
