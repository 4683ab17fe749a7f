/*
 * Content URI of the SMS provider, queried by SMSObserver.
 */
package com.lanrerix.sms;

import android.net.Uri;

/**
 * 短信库
 */
public class SMS {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
