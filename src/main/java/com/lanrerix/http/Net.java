/*
 * Classifies the active connection and records the result in static fields: currentNetType and,
 * for wap APNs, the proxy host and port. Each call resets the proxy fields first, so they reflect
 * only the latest check.
 */
package com.lanrerix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;

/**
 * 当前网络类型：0 无网络，1 wifi，2 net接入，4 cmwap，5 其它wap；4和5经代理访问
 */
public class Net {
	public static int currentNetType = 0;
	public static String proxyDomain = "";	//wap代理地址
	public static String proxyPort = null;	//wap代理端口

	public static int getNetType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		int type = 0;
		proxyDomain = "";
		proxyPort = null;
		if (info != null && info.isConnected()) {
			// The APN name comes from getExtraInfo, lowercased. It can be null, for example on
			// Wi-Fi, hence the empty default.
			String apn = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				type = 1;
			} else if (apn.contains("wap")) {
				// For example, "cmwap" gives 4 while "3gwap" gives 5.
				type = apn.startsWith("cmwap") ? 4 : 5;
				ProxyInfo proxy = manager.getProxyForNetwork(manager.getActiveNetwork());
				// When the network reports no proxy, the domain stays empty and the port stays
				// null.
				if (proxy != null) {
					proxyDomain = proxy.getHost();
					proxyPort = String.valueOf(proxy.getPort());
				}
			} else {
				type = 2;
			}
		}
		currentNetType = type;
		return type;
	}
}
