/*
 * Holds a message's row id from the SMS provider and its body text, set once in the constructor.
 */
package com.lanrerix.sms;

/**
 * 一条短信
 */
public class MessageItem {
	private long id;
	private String body;

	public MessageItem(long id, String body) {
		this.id = id;
		this.body = body;
	}

	public long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}
}
