/*
 * Wraps one HttpURLConnection request. The constructors store the method, base URL, query string
 * and optional POST body. submit() opens the connection, rewriting the URL to go through a proxy
 * host for certain network types, and records a status code. One of getResponseMsg, writeFile or
 * downloadFile then reads the body; they act only while sendStatus is OK and the connection
 * exists, each disconnects when done, and writeFile and downloadFile also reset sendStatus. Every
 * request carries the same device headers, taken from Common's static fields, and the static
 * helpers split a URL string into host, path and query parts.
 */
package com.lanrerix.http;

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

/**
 * 开启一个新的http连接
 *
 */
public class HttpEngine {

	protected static final String ACTIVITY_TAG = "HBServerConn";
	public static final String HTTP = "http://";
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String DOWNLOADFILE = "DOWNLOADFILE";//下载文件标志
	public static final String UPLOADFILE = "UPLOADFILE";//上传文件标志
	public static final int MAX_TIME_OUT_COUNT = 3;
	public static final int MAX_TIME_OUT_TIME = 5000;


	/**
	 * Set by requestGet or requestPost and kept open so that a later reader method can pull the
	 * response from it; each reader disconnects it in its finally block.
	 */
	private HttpURLConnection connect;
	//请求的地址参数不含有参数
	private String requestURL;
	//请求的地址参数
	private String requestParams;
	//请求的类型。
	private String requestType;
	//post内容
	private String postContent;
	private int timeOutCount;
	/**
	 * Starts true in init and is cleared once connect() or the POST body write succeeds; a timeout
	 * returns from the request method instead of looping again.
	 */
	private boolean timeOutFlag;
	/**
	 * Holds the RequestParams code from the last submit, and the reader methods touch the
	 * connection only when it equals OK. init starts it at INVALID_HTTPURL, so reading before
	 * submit() yields "", -1 or null.
	 */
	private int sendStatus;
	/**
	 * Marker searched for in a decompressed download; if it appears anywhere, downloadFile returns
	 * null.
	 */
	private static String ERROR = "<?xml";

	public HttpEngine() {
		
	}

	/**
	 * 网络链接请求类
	 * @param requestType 请求的类型，GET、POST或DOWNLOADFILE
	 * @param requestURL  请求的url不能加其他参数
	 * @param requestParams  请求的参数
	 */
	public HttpEngine(String requestType, String requestURL, String requestParams) {
		init(requestType, requestURL, requestParams, null);
	}

	public HttpEngine(String requestType, String requestURL, String requestParams, String postContent) {
		init(requestType, requestURL, requestParams, postContent);
	}

	private void init(String requestType, String requestURL, String requestParams, String postContent) {
		try {
			this.requestType = requestType;
			this.requestURL = requestURL;
			this.requestParams = requestParams;
			this.postContent = postContent;
			this.timeOutCount = 0;
			this.timeOutFlag = true;
			this.sendStatus = RequestParams.INVALID_HTTPURL;
			this.requestURL = this.requestURL.replaceAll("\\\\", "/");
		} catch (Exception e) {
		}
	}

	/**
	 * description：<br>
	 * 提交请求
	 * @return 0成功  -1无网络 -2连接超时 -3 其他网络错误 -4 HTTP方法错误 -5 HttpURL错误
	 */
	public int submit() {
		int status;
		// Net.currentNetType 0 is answered with NO_NETWORK without opening any connection.
		if (Net.currentNetType == 0) {
			this.sendStatus = RequestParams.NO_NETWORK;
			status = this.sendStatus;
		} else {
			// 是否是代理连接
			boolean isProx = false;
			// For network types 4 and 5 the request goes to a rewritten proxy URL, and the real
			// host is sent in the X-Online-Host header.
			if (Net.currentNetType == 4 || Net.currentNetType == 5) {
				isProx = true;
			}
			// DOWNLOADFILE shares the GET path, and only writeFile treats it differently. Because
			// equals is called on the constant, a null type falls through to INVALID_HTTPMETHOD.
			if (GET.equals(this.requestType) || DOWNLOADFILE.equals(this.requestType)) {
				status = this.requestGet(isProx);
			} else if (POST.equals(this.requestType)) {
				status = this.requestPost(isProx);
			} else {
				this.sendStatus = RequestParams.INVALID_HTTPMETHOD;
				status = this.sendStatus;
			}
		}
		return status;
	}

	/**
	 * description：<br>
	 * GET请求
	 */
	private int requestGet(boolean isProx) {
		try {
			String strConnectUrl;
			if (isProx) {
				strConnectUrl = getProxyURL();
			} else {
				strConnectUrl = getURL();
			}
			Log.d(ACTIVITY_TAG, "get() uri=" + strConnectUrl);
			URL url = new URL(strConnectUrl);
			this.connect = (HttpURLConnection) url.openConnection();
			this.connect.setRequestMethod(GET);
			this.connect.setConnectTimeout(MAX_TIME_OUT_TIME);
			this.connect.setUseCaches(false);
			// The same eight device headers from Common are added to both GET and POST requests.
			this.connect.setRequestProperty("msisdn", Common.iMyPhoneNumber);
			this.connect.setRequestProperty("product", Common.iProduct);
			this.connect.setRequestProperty("mcid", Common.iMcid);
			this.connect.setRequestProperty("platform", Common.iPlatform);
			this.connect.setRequestProperty("version", Common.iVersion);
			this.connect.setRequestProperty("imsi", Common.iImsi);
			this.connect.setRequestProperty("mu", Common.iModel);
			this.connect.setRequestProperty("resolution", Common.iResolution);
			if (isProx) {
				this.connect.setRequestProperty("X-Online-Host", getHOST(this.requestURL));
			}
			// connect() only opens the connection; the response is read later by one of the reader
			// methods.
			while (this.timeOutFlag) {
				this.timeOutCount++;
				try {
					this.connect.connect();
					this.timeOutFlag = false;
				} catch (SocketTimeoutException e) {
					// A connect timeout maps to CONNECT_TIMEOUT here. Without this inner catch,
					// SocketTimeoutException, being an IOException, would reach the outer handler
					// and be reported as READ_IO_TIMEOUT.
					return this.sendStatus = RequestParams.CONNECT_TIMEOUT;
				}
			}
			return this.sendStatus = RequestParams.OK;
		} catch (MalformedURLException e) {
			return this.sendStatus = RequestParams.INVALID_HTTPURL;
		} catch (IOException e) {
			e.printStackTrace();
			// Any other I/O failure, such as an unknown host or a refused connection, is reported
			// as READ_IO_TIMEOUT.
			return this.sendStatus = RequestParams.READ_IO_TIMEOUT;
		} catch (Exception e) {
			// Remaining exceptions, including the one rethrown by getHOST, are reported as
			// INVALID_HTTPURL.
			return this.sendStatus = RequestParams.INVALID_HTTPURL;
		}
	}

	/**
	 * description：<br>
	 * POST请求 <br>
	 * @return 0成功，否则为错误码
	 */
	private int requestPost(boolean isProx) {
		try {
			String strConnectUrl;
			if (isProx) {
				strConnectUrl = getProxyURL();
			} else {
				strConnectUrl = getURL();
			}
			URL url = new URL(strConnectUrl);
			this.connect = (HttpURLConnection) url.openConnection();
			this.connect.setRequestMethod(POST);
			this.connect.setConnectTimeout(MAX_TIME_OUT_TIME);
			this.connect.setRequestProperty("connection", "keep-alive");
			this.connect.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			// The length uses getBytes() with the platform default charset, the same encoding the
			// write below uses, so header and body agree. A null postContent throws here and ends
			// as INVALID_HTTPURL.
			this.connect.setRequestProperty("Content-Length",
					String.valueOf(this.postContent.getBytes().length));
			this.connect.setRequestProperty("msisdn", Common.iMyPhoneNumber);
			this.connect.setRequestProperty("product", Common.iProduct);
			this.connect.setRequestProperty("mcid", Common.iMcid);
			this.connect.setRequestProperty("platform", Common.iPlatform);
			this.connect.setRequestProperty("version", Common.iVersion);
			this.connect.setRequestProperty("imsi", Common.iImsi);
			this.connect.setRequestProperty("mu", Common.iModel);
			this.connect.setRequestProperty("resolution", Common.iResolution);
			if (isProx) {
				this.connect.setRequestProperty("X-Online-Host", getHOST(this.requestURL));
			}
			this.connect.setDoInput(true);
			this.connect.setDoOutput(true);
			this.connect.setUseCaches(false);

			while (this.timeOutFlag) {
				this.timeOutCount++;
				try {
					// getOutputStream() triggers the connection, so a connect timeout surfaces
					// here as SocketTimeoutException.
					OutputStream os = this.connect.getOutputStream();
					os.write(this.postContent.getBytes());
					os.flush();
					os.close();
					this.timeOutFlag = false;
				} catch (SocketTimeoutException e) {
					return this.sendStatus = RequestParams.CONNECT_TIMEOUT;
				}
			}
			return this.sendStatus = RequestParams.OK;
		} catch (MalformedURLException e) {
			return this.sendStatus = RequestParams.INVALID_HTTPURL;
		} catch (IOException e) {
			// Closes the half-written request's stream and socket.
			if (this.connect != null)
				this.connect.disconnect();
			return this.sendStatus = RequestParams.READ_IO_TIMEOUT;

		} catch (Exception e) {
			return this.sendStatus = RequestParams.INVALID_HTTPURL;
		}
	}

	/**
	 * description：<br>
	 * 获得请求返回的内容
	 */
	public String getResponseMsg() {
		String result = "";
		// Only a successful submit with an open connection is read; otherwise "" is returned.
		if ((this.sendStatus == RequestParams.OK) && this.connect != null) {
			try {
				InputStream is = this.connect.getInputStream();
				String strContent = connect.getContentEncoding();
				// A gzip body is buffered whole and handed to MyZIP.readCompressObject_java, and
				// that result is decoded with the platform default charset.
				if (ResponseParams.GZIP.equals(strContent)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					for (int len = is.read(buffer, 0, buffer.length); len != -1; len = is.read(buffer, 0, buffer.length)) {
						bos.write(buffer, 0, len);
					}
					byte[] datas = bos.toByteArray();
					bos.close();
					is.close();
					result = new String(MyZIP.readCompressObject_java(datas));
				} else {
					StringBuffer buffer = new StringBuffer();
					// Each byte read is in 0..255, so casting it to char and re-encoding as
					// ISO-8859-1 recovers the exact bytes, which are then decoded as UTF-8: bytes
					// C3 A9 become chars U+00C3 U+00A9, then bytes C3 A9 again, then "é".
					int i = is.read();
					while (i != -1) {
						buffer.append((char) i);
						i = is.read();
					}
					is.close();
					byte[] datas = buffer.toString().getBytes("ISO-8859-1");
					result = new String(datas, "UTF-8");
				}
			} catch (IOException e) {
			} finally {
				// Runs after both success and an IOException; the empty catch leaves result as "".
				this.connect.disconnect();
			}
		}
		Log.d(ACTIVITY_TAG, "getResponseMsg() result=" + result);
		return result;
	}

	/**
	 * description：<br>
	 * 保存响应的内容到文件
	 * @return 0成功  -1失败
	 */
	public int writeFile(File path) {
		// Requires OK status, an open connection and a non-null path; otherwise -1 is returned.
		if ((this.sendStatus == RequestParams.OK) && this.connect != null && path != null) {
			try {
				// The stream is opened for any request type, but only DOWNLOADFILE copies it;
				// other types skip to the final return of -1.
				InputStream is = this.connect.getInputStream();
				// 判断是否是下载文件
				if (DOWNLOADFILE.equals(requestType)) {
					// 下载到指定路径
					try (FileOutputStream fos = new FileOutputStream(path)) {
						byte[] buffer = new byte[1024];
						// Copies in 1024-byte chunks until read returns -1, and try-with-resources
						// closes the file even when a write fails.
						for (int len = is.read(buffer, 0, buffer.length); len != -1; len = is.read(buffer, 0, buffer.length)) {
							fos.write(buffer, 0, len);
						}
					}
					is.close();
					return RequestParams.OK;
				}
			} catch (IOException e) {
				return -1;
			} finally {
				// Runs on every exit from the try, including the success return, so the connection
				// is closed and the OK status cleared; a second read on this engine then fails the
				// check above.
				this.connect.disconnect();
				this.sendStatus = RequestParams.INVALID_HTTPURL;
			}
		}
		return -1;
	}

	/**
	 * description：<br>
	 * 下载文件:读取文件内容
	 * @return null或者对应字节数组
	 */
	public byte[] downloadFile() {
		byte[] fileBuf = null;
		if ((this.sendStatus == RequestParams.OK) && this.connect != null) {
			try {
				InputStream is = this.connect.getInputStream();
				String strContent = connect.getContentEncoding();
				if (ResponseParams.GZIP.equals(strContent)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					for (int len = is.read(buffer, 0, buffer.length); len != -1; len = is.read(buffer, 0, buffer.length)) {
						bos.write(buffer, 0, len);
					}
					byte[] datas = bos.toByteArray();
					bos.close();
					is.close();
					fileBuf = MyZIP.readCompressObject_java(datas);
					String strJsonResult = new String(fileBuf);
					// The decompressed bytes are decoded with the default charset only to search
					// for the marker; if "<?xml" appears, the download counts as an error.
					if (strJsonResult.indexOf(ERROR) >= 0) {
						return null;
					} else {
						return fileBuf;
					}
				} else {
					// Uncompressed bodies are returned as they are, with no marker check.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					for (int len = is.read(buffer, 0, buffer.length); len != -1; len = is.read(buffer, 0, buffer.length)) {
						bos.write(buffer, 0, len);
					}
					fileBuf = bos.toByteArray();
					return fileBuf;
				}
			} catch (IOException e) {

			} finally {
				// As in writeFile, the status is reset after each read. An IOException leaves
				// fileBuf null, and the final return yields that null.
				this.connect.disconnect();
				this.sendStatus = RequestParams.INVALID_HTTPURL;
			}
		}
		return fileBuf;
	}

	/**
	 * description：<br>
	 * 获取请求的URL <br>
	 */
	private String getURL() {
		return this.requestURL +
				((this.requestParams == null || "".equals(this.requestParams)) ? "" : "?" + this.requestParams);
	}

	/**
	 * 获取经代理请求的URL
	 * @return String 返回类型
	 */
	private String getProxyURL() {
		String url = this.requestURL;
		try {
			int nBegin = url.indexOf(HTTP);

			if (nBegin != -1) {
				String strDomain = null;
				if (url.indexOf("/", HTTP.length()) != -1)
					strDomain = url.substring(HTTP.length(), url.indexOf("/", HTTP.length()));
				else
					strDomain = url.substring(HTTP.length());
				if (strDomain.length() > 0) {
					if (Net.proxyDomain != null && Net.proxyDomain.length() > 0) {
						String strTmp = Net.proxyDomain + ((Net.proxyPort == null) ? "" : ":" + Net.proxyPort);
						// Only the first occurrence, the host itself, taken literally.
						url = url.replaceFirst(Pattern.quote(strDomain), strTmp);
					} else
						url = url.replaceFirst(Pattern.quote(strDomain), "10.0.0.172:80");
				}
			}
		} catch (Exception e) {
			// On any failure the URL as built so far is returned and the error is only printed.
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 分析URL中的HOST字段
	 * 如http://wap.host.example/wap/ 返回 wap.host.example
	 * 如http://wap.host.example      返回 wap.host.example
	 * 如wap.host.example/wap/        返回 wap.host.example
	 * 如wap.host.example             返回 wap.host.example
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private static String getHOST(String url) throws Exception {
		String host;
		try {
			// Backslashes are normalized first, as in init, before the host is cut out for the
			// X-Online-Host header.
			String strUrl = url.replaceAll("\\\\", "/");
			host = strUrl;
			if (strUrl.indexOf(HTTP) != -1) {
				if (strUrl.indexOf("/", HTTP.length()) != -1)
					host = strUrl.substring(HTTP.length(), strUrl.indexOf("/", HTTP.length()));
				else
					host = strUrl.substring(HTTP.length());
			} else {
				if (strUrl.indexOf("/", HTTP.length()) != -1)
					host = strUrl.substring(0, strUrl.indexOf("/"));
				else
					host = strUrl;
			}
		} catch (Exception e) {
			// Any parsing failure is rethrown as a checked Exception whose message names the class
			// and method.
			throw new Exception(HttpEngine.class + " getHOST(): url is unresolved!" + e.getMessage());
		}
		return host;
	}

	/**
	 * 服务器名加URL参数
	 * @param url
	 * @return http://wap.host.example/imgr/e.php?bd=normal
	 * return:/imgr/e.php
	 */
	public static String getWebApp(String url) throws Exception {
		String webapp;
		try {
			webapp = "";
			String strUrl = url.replaceAll("\\\\", "/");

			if (strUrl.indexOf(HTTP, 0) != -1) {
				if (strUrl.indexOf("?") != -1) {
					if (strUrl.indexOf("/", HTTP.length()) != -1)
						webapp = strUrl.substring(strUrl.indexOf("/", HTTP.length()), strUrl.indexOf("?"));
				} else {
					if (strUrl.indexOf("/", HTTP.length()) != -1)
						webapp = strUrl.substring(strUrl.indexOf("/", HTTP.length()));
				}
			} else {
				if (strUrl.indexOf("?") != -1) {
					webapp = strUrl.substring(strUrl.indexOf("/"), strUrl.indexOf("?"));
				} else
					webapp = strUrl.substring(strUrl.indexOf("/"));
			}
		} catch (Exception e) {
			throw new Exception(HttpEngine.class + " getWebApp(): url is unresolved!" + e.getMessage());
		}
		return webapp;
	}

	/**
	 * url连接中的参数
	 * @param url
	 * @return http://wap.host.example/member/register?wd=139
	 * return:?wd=139
	 * @throws Exception
	 */
	private static String getUrlParams(String url) throws Exception {
		String webapp;
		try {
			webapp = "";
			String strUrl = url.replaceAll("\\\\", "/");
			// Everything from the first "?" on is returned, the "?" included; a URL without one
			// gives "".
			if (strUrl.indexOf("?") != -1) {
				webapp = strUrl.substring(strUrl.indexOf("?"));
			}
		} catch (Exception e) {
			throw new Exception(HttpEngine.class + " getUrlParams(): url is unresolved!" + e.getMessage());
		}
		return webapp;
	}

}
