/*
 * Runs one DownloadEngine request off the UI thread and hands its result to a RequestTaskInterface
 * callback. doInBackground ignores its varargs and uses only the fields set by the constructor,
 * building a GET or POST engine with an empty query string.
 */
package com.lanrerix.http;

import android.content.Context;
import android.os.AsyncTask;

public class DownloadRequestTask extends AsyncTask<String, Integer, String> { 
	/**  
	 * 调用返回值处理接口
	 */
	private RequestTaskInterface taskObserver = null;
	private String requestType = null ;
	private String url = null ;
	private String content = null ;  
	Context context;
	String filepath="";
	public DownloadRequestTask(Context c,String path,RequestTaskInterface callback, String url, String params,String type) { 
		context=c;
		filepath=path;
		this.taskObserver = callback;
		this.url = url;
		this.content = params;
		this.requestType = type;
	} 

	@Override 
	protected void onPreExecute() { 
	} 

	@Override 
	protected String doInBackground(String... params) { 
		// A requestType other than GET or POST leaves this "", the same value a finished file
		// download returns; a null type throws and yields null.
		String result = "" ;
		DownloadEngine connect;
		try{
			if( requestType.equals( "GET" ) ){
				connect= new DownloadEngine(context,filepath,"GET" , url, "" );
				connect.submit();
				result = connect.getResponseMsg();
			}else if( requestType.equals( "POST" ) ){
				connect = new DownloadEngine(context,filepath,"POST" , url, "" , content );
				connect.submit();
				result = connect.getResponseMsg();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	} 
	protected void onProgressUpdate(Integer progress) { 
	} 

	@Override 
	protected void onPostExecute(String Result) { 
		// Receives null on failure, and "" for every non-gzip download, since those go to the
		// file.
		this.taskObserver.postExecute(Result);
	} 

}
