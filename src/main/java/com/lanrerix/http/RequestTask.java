/*
 * Runs one HTTP request off the main thread with AsyncTask. doInBackground builds an HttpEngine
 * for "GET" or "POST" with no separate query string and a body only for POST, then submits it and
 * reads the response text. onPostExecute passes that text to the observer on the main thread, and
 * execute arguments are ignored.
 */
package com.lanrerix.http;

import android.os.AsyncTask;

public class RequestTask extends AsyncTask<String, Integer, String> {
	private RequestTaskInterface taskObserver;
	private String url;
	private String content;
	private String requestType;
	
	public RequestTask(RequestTaskInterface observer, String url, String content, String requestType){
		this.taskObserver = observer;
		this.url = url;
		this.content = content;
		this.requestType = requestType;
	}

	@Override
	protected void onPreExecute(){
		
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try{
			HttpEngine connect;
			// Any other type, or a null one whose exception is caught, yields "".
			if(requestType.equals("GET")){
				connect = new HttpEngine("GET", url, "");
				connect.submit();
				result = connect.getResponseMsg();
			} else if(requestType.equals("POST")){
				connect = new HttpEngine("POST", url, "", content);
				connect.submit();
				result = connect.getResponseMsg();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	protected void onProgressUpdate(Integer progress) {
		
	}

	@Override
	protected void onPostExecute(String Result) {
		this.taskObserver.postExecute(Result);
	}
}
