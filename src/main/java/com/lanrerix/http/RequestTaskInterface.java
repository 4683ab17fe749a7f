/*
 * Receives RequestTask's response text; "" signals failure or unknown type.
 */
package com.lanrerix.http;

public interface RequestTaskInterface {
	public void postExecute(String data);
}
