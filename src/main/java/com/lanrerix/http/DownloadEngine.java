/*
 * Issues an HTTP GET or POST through HttpURLConnection and returns the response, either
 * decompressed into a string or streamed to a file. A constructor stores the request through init.
 * submit chooses a direct or proxied route from Net.currentNetType and dispatches to requestGet or
 * requestPost, leaving the open connection in the connect field. getResponseMsg then reads that
 * connection, but only when submit stored OK in sendStatus, so the calls must come in that order.
 * Both request methods send the same device headers, taken from the static fields of Common.
 */
package com.lanrerix.http;

import android.content.Context;
import android.util.Log;

import com.lanrerix.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Pattern;

public class DownloadEngine {
	protected final static String ACTIVITY_TAG = "HBServerConn" ; // Log调试的标文件
	public  final static String HTTP = "http://" ;
	public  final static String GET = "GET" ;
	public  final static String POST = "POST" ;
	public  final static String DOWNLOADFILE = "DOWNLOADFILE" ;
	public  final static String UPLOADFILE = "UPLOADFILE";

	public final static int MAX_TIME_OUT_TIME = 5000; // 访问http的最大超时时间为5秒
	public final static int MAX_TIME_OUT_COUNT = 3;	//访问http超时的最大次数为3次

	private static String ERROR="<?xml";	 // 错误xml数据以<?xml开头
	
	private String requestType;				//连接方式(GET,POST)
	private String requestURL;				//http连接所需url
	private String requestParams;			//http连接所需url参数
	private String postContent;				//http连接请求数据，POST请求时发送

	private HttpURLConnection connect;		//http连接对象
	
	private int timeOutCount;				//当前尝试连接次数
	/**
	 * Only init sets this true, and a successful send clears it, so later submits on this instance
	 * skip the send loop and report OK.
	 */
	private boolean timeOutFlag ;				//是否仍需尝试连接
	
	private int sendStatus;					//请求之后返回的连接状态（0,成功；-1，没有网络；-2，连接超时没连上；-3；连接异常；-4，请求方式错误；-5，传入参数错误）
	Context context;
	String filepath="";
	
	/**
	 * Without a content argument postContent is null, so a POST built this way throws in
	 * requestPost and reports INVALID_HTTPURL.
	 */
	public DownloadEngine(Context c,String path,String type,String url,String requestParam){
		this.context=c;
		this.filepath=path;
		init(type,url,requestParam,null);
	}
	
	public DownloadEngine(Context c,String path,String type,String url,String requestParam,String content){
		this.context=c;
		this.filepath=path;
		init(type,url,requestParam,content);
	}
	
	public DownloadEngine() {
		super();
	}
	
	private void init(String type, String url, String requestParam,String content){
		try{
			this.requestType = type;
			this.requestURL = url;
			this.requestParams = requestParam;
			this.postContent = content;
			this.timeOutCount = 0;
			this.timeOutFlag = true;
			this.sendStatus = RequestParams.INVALID_HTTPURL;
			// Turns backslashes into slashes. A null url throws here, the empty catch swallows it
			// and requestURL stays null; on the direct route getURL then yields the text "null",
			// which new URL rejects as INVALID_HTTPURL.
			this.requestURL = this.requestURL.replaceAll("\\\\", "/");
		}
		catch(Exception e){}
	}
	
	
	public int submit(){
		if( Net.currentNetType == 0 ){
			sendStatus = RequestParams.NO_NETWORK;
			return sendStatus;
		}
		// WAP接入时通过代理访问
		boolean isProx = (Net.currentNetType == 4 || Net.currentNetType == 5 );
		
		// DOWNLOADFILE shares the GET path; UPLOADFILE and any other value fall through to
		// INVALID_HTTPMETHOD.
		if( GET.equals(requestType) || DOWNLOADFILE.equals(requestType) ){
			sendStatus = requestGet(isProx);
		}else if( POST.equals(requestType) ){
			sendStatus = requestPost(isProx);
		}else{
			sendStatus = RequestParams.INVALID_HTTPMETHOD;
		}
		return sendStatus;
	}
	
	/**
	 * 发送GET请求
	 * 
	 * @param isProxy 是否通过代理访问
	 * @return 0:已正常请求，-2：连接超时；-3：其它连接异常；-5：传入参数错误；
	 */
	private int requestGet(boolean isProxy) {
		try {
			String uri;
			if( isProxy ){
				uri = getProxyURL();
			}else{
				uri = getURL();
			}
			Log.d(ACTIVITY_TAG, "get() uri=" + uri);
			URL url = new URL(uri);
			// openConnection does not contact the server yet; HttpURLConnection accepts request
			// properties only before it connects, so every header is set first.
			connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(MAX_TIME_OUT_TIME);
			connect.setUseCaches(false);
			connect.setRequestProperty( "msisdn", Common.iMyPhoneNumber);
			connect.setRequestProperty( "product", Common.iProduct);
			connect.setRequestProperty( "mcid", Common.iMcid);
			connect.setRequestProperty( "platform", Common.iPlatform);
			connect.setRequestProperty( "version", Common.iVersion);
			connect.setRequestProperty( "imsi", Common.iImsi);
			connect.setRequestProperty( "mu", Common.iModel);
			connect.setRequestProperty( "resolution", Common.iResolution);
			if( isProxy ){
				// On the proxy route the URL names the proxy, so the real host goes in this
				// header; if getHOST throws, the outer catch returns INVALID_HTTPURL.
				connect.setRequestProperty("X-Online-Host", getHOST( requestURL ) );
			}
			// A SocketTimeoutException returns at once, so this loop body runs at most once per
			// call.
			while(timeOutFlag){
				timeOutCount++;
				try {
					connect.connect(); // 这句会一直等待连接成功或者超时才会返回
					timeOutFlag = false;
				} catch (SocketTimeoutException e1) {
					return RequestParams.CONNECT_TIMEOUT;
				}
			}

			return RequestParams.OK;
		} catch (MalformedURLException e) {
			return RequestParams.INVALID_HTTPURL;
		} catch (IOException e) {
			e.printStackTrace();
			// Any other I/O failure while connecting, such as a refused connection, is reported as
			// READ_IO_TIMEOUT.
			return RequestParams.READ_IO_TIMEOUT;
		} catch (Exception e) {
			return RequestParams.INVALID_HTTPURL;
		}
	}


	/**
	 * 发送POST请求
	 * 
	 * @param isProxy 是否通过代理访问
	 * @return 0:已正常请求，-2：连接超时；-3：其它连接异常；-5：传入参数错误；
	 */
	private int requestPost(boolean isProxy) {
		try {
			String uri;
			if( isProxy ){
				uri = getProxyURL();
			}else{
				uri = getURL();
			}
			URL url = new URL(uri);
			connect = (HttpURLConnection) url.openConnection();
			if( isProxy ){
				connect.setRequestProperty("X-Online-Host", getHOST( requestURL ) );
			}
			connect.setRequestMethod("POST");
			connect.setConnectTimeout(MAX_TIME_OUT_TIME);
			connect.setRequestProperty("connection", "keep-alive");
			connect.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			// The length comes from the same default-charset bytes that are written below, so the
			// two agree; a null postContent throws here and ends as INVALID_HTTPURL.
			connect.setRequestProperty( "Content-Length", String.valueOf(postContent.getBytes().length));
			connect.setRequestProperty( "msisdn", Common.iMyPhoneNumber);
			connect.setRequestProperty( "product", Common.iProduct);
			connect.setRequestProperty( "mcid", Common.iMcid);
			connect.setRequestProperty( "platform", Common.iPlatform);
			connect.setRequestProperty( "version", Common.iVersion);
			connect.setRequestProperty( "imsi", Common.iImsi);
			connect.setRequestProperty( "mu", Common.iModel);
			connect.setRequestProperty( "resolution", Common.iResolution);
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.setUseCaches(false);
			
			OutputStream os;
			while (timeOutFlag) {
				timeOutCount++;
				try {
					// getOutputStream connects implicitly, which is why the timeout is caught
					// around it instead of around connect().
					os = connect.getOutputStream();
					os.write(postContent.getBytes());
					os.flush();
					os.close();
					timeOutFlag = false;
				} catch (SocketTimeoutException e1) {
					return RequestParams.CONNECT_TIMEOUT;
				}
			}
			return RequestParams.OK;
		} catch (MalformedURLException e) {
			return RequestParams.INVALID_HTTPURL;
		} catch (IOException e) {
			return RequestParams.READ_IO_TIMEOUT;
		} catch (Exception e) {
			return RequestParams.INVALID_HTTPURL;
		}
	}

	/**
	 * 读取最后一次http连接的响应：gzip数据解压后返回，否则写入filepath文件
	 * 
	 * @return 解压后的数据；写入文件时为""；请求或读取失败（含错误状态）时为null
	 */
	public String getResponseMsg() {
		String result = null ; 
		// Reads only after a successful submit; otherwise it returns null without touching
		// connect.
		if( sendStatus == RequestParams.OK && connect!=null ){
			try {
				// HttpURLConnection throws IOException here for error statuses such as 404, and
				// the empty catch turns that into a null result.
				InputStream is = connect.getInputStream();
				String encodingType = connect.getContentEncoding();
				Common.iDownloadFileSize=connect.getContentLength();
				// Only a gzip Content-Encoding takes the in-memory path; any other or missing
				// encoding is written to filepath.
				if( ResponseParams.GZIP.equals( encodingType  ) ){
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int len = is.read( buffer, 0, buffer.length );
					while( len!=-1){
						bos.write( buffer, 0, len );
						len = is.read( buffer, 0, buffer.length );
					}
					byte[] datas = bos.toByteArray();
					bos.close();
					is.close();
					// The whole body is buffered first because the decompressor takes a byte
					// array; the result is decoded with the platform default charset.
					result = new String( MyZIP.readCompressObject_java( datas ) ); //返回的数据已经解压
				}else{
					File f = new File(filepath);
					System.out.println(f.getPath());
					if(!(f.exists()))
		        	  {
		        		  try 
		        		  {
							f.createNewFile();
						  } 
		        		  catch (IOException e)
						  {
							e.printStackTrace();
						  }
		        		  // chmod runs in a separate process only when the file was just created;
		        		  // start() does not wait for it, and a failure is only printed.
		        		  String[] command = {"chmod", "644", f.getPath()};  
		        		  ProcessBuilder builder = new ProcessBuilder(command);  
		        		  try 
		        		  {
		        			  builder.start();  
		        		  } catch (IOException e) 
		        		  {
		        			  e.printStackTrace();  
		        		  } 
		        	  }
					FileOutputStream fos = new FileOutputStream(f);
					try {
						int ch=0;  
						byte[] by = new byte[1024];
						while((ch = is.read(by))!=-1){  
							  
							fos.write(by, 0, ch);
							// This method only adds to the counter and never resets it.
							Common.iDownloadFileCurrentSize+= ch;
						}
						fos.flush();
					} finally {
						fos.close();
					}
					result = "";
				}
			} catch (IOException e) {
				
			} finally{
				// Runs after either branch or an IOException, so the connection is released once
				// the body is consumed or the read fails.
				connect.disconnect();
			}
		}
		
		Log.d(ACTIVITY_TAG, "getResponseMsg() result=" + result);
		return result;
	}
	
	/**
	 * The query is appended only when requestParams is non-empty: URL U with params a=1 gives
	 * U?a=1, while null or "" leaves U unchanged.
	 */
	public String getURL() {
		return requestURL
					+ (requestParams == null || ""
							.equals(requestParams) ? ""
							: ("?" + requestParams));
	}
	
	private String getProxyURL(){
		String url = requestURL;
		try{
			String host;
			int pos = url.indexOf(HTTP);
			if( pos!=-1 ){
				if( url.indexOf("/" ,HTTP.length() )!=-1 ){
					host = url.substring( HTTP.length() , url.indexOf("/",HTTP.length() ) );
				}else{
					host = url.substring( HTTP.length() );
				}
				if( host.length()>0 ){
					if( Net.proxyDomain != null && Net.proxyDomain.length()>0 ){
						String proxy = Net.proxyDomain + ( Net.proxyPort == null ? "" : ":" + Net.proxyPort );
						// Only the first occurrence, the host itself, taken literally.
						url = url.replaceFirst( Pattern.quote(host) , proxy );
					}else{
						url = url.replaceFirst(Pattern.quote(host), "10.0.0.172:80" );
					}
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
		return url;
	}
	
	public static String getHOST( String url ) throws Exception {
		try{
			String host = url.replaceAll("\\\\", "/");
			if(host.indexOf(HTTP) !=- 1){
				if(host.indexOf("/", HTTP.length()) != -1){
					host = host.substring(HTTP.length(), host.indexOf("/", HTTP.length()));
				}else{
					host = host.substring(HTTP.length());
				}
			}else if(host.indexOf("/", HTTP.length()) != -1){
				host = host.substring(0, host.indexOf("/"));
			}	
			return host;
		}catch(Exception e){
			throw new Exception(String.valueOf(HttpEngine.class)
					+  " getHOST(): url is unresolved!"+ e.getMessage());
		}
	}
}
