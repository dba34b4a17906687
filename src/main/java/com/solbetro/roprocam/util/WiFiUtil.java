/*
 * Asks the system WifiManager, obtained through the application context, to enable and connect to
 * a saved network by its id.
 */
package com.solbetro.roprocam.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * WiFi 网络操作。
 */
public class WiFiUtil {

	/** 重新连接保存的网络 netId */
	public static void enadbleNetWork(Context context, int netId) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.enableNetwork(netId, true);
	}
}
