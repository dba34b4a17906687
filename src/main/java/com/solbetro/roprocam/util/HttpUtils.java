/*
 * Builds the NVT camera's command URLs and runs HTTP GETs against them. Each GET returns the body
 * as UTF-8 text, or "" on any failure. Two helpers read a single XML tag value out of a reply. The
 * camera address comes from system properties, with defaults.
 */
package com.solbetro.roprocam.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NVT 设备的 HTTP 命令（回复为 XML）。设备地址来自系统属性 camera.nvt.url / camera.nvt.socket。
 */
public class HttpUtils {

	public static final String NVT_URL = System.getProperty("camera.nvt.url", "http://192.168.1.254");
	private static final String NVT_SOCKET = System.getProperty("camera.nvt.socket", "192.168.1.254:3333");
	public static final String NVT_SOCKET_HOST = NVT_SOCKET.substring(0, NVT_SOCKET.lastIndexOf(':'));
	public static final int NVT_SOCKET_PORT = Integer.parseInt(NVT_SOCKET.substring(NVT_SOCKET.lastIndexOf(':') + 1));

	/**
	 * Every command is CMD plus a code. Callers fill the CmdXXX, ParXXX and FileNameXXX
	 * placeholders with String.replace before sending.
	 */
	private static final String CMD = NVT_URL + "/?custom=1&cmd=";
	public static final String HeartStack = CMD + "3016";
	public static final String getCurrVersion = CMD + "3012";
	public static final String GetRecordStatus = CMD + "2016";
	public static final String RecordStart = CMD + "2001&par=1";
	public static final String RecordStop = CMD + "2001&par=0";
	public static final String ChangeModeBackPlay = CMD + "3001&par=2";
	public static final String ChangeModeRecord = CMD + "3001&par=1";
	public static final String getSDFiles = CMD + "3015";
	public static final String getSSID = CMD + "3029";
	public static final String getSDSpace = CMD + "3017";
	public static final String getAllSettings = CMD + "3014";
	public static final String setSetting = CMD + "CmdXXX&par=ParXXX";
	public static final String deleteFile = CMD + "4003&str=FileNameXXX";
	public static final String getVideoFilesImage = NVT_URL + "/FileNameXXX?custom=1&cmd=4001";
	public static final String downLoadVideoFile = NVT_URL + "/FileNameXXX";

	/** GET 请求，返回内容；失败返回 "" */
	public static String submitGetData(String url) {
		return get(url, 5000);
	}

	/**
	 * Uses a 1 s connect and read timeout instead of the 5 s used by submitGetData.
	 */
	public static String submitGetDataTimeOut(String url) {
		return get(url, 1000);
	}

	private static String get(String url, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The whole body is buffered in memory before it is returned.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any exception gives "", including an error HTTP status, which makes getInputStream
			// throw.
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String tag(String xml, String name) {
		// The name goes into the regex unescaped. The match is non-greedy and DOTALL, so it takes
		// the first pair even across lines, for example "<Value>1024</Value>" gives "1024".
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	/** 设备的 WiFi 名称，失败返回 "" */
	public static String getNVTDeviceSSID(Context context) {
		String ssid = tag(submitGetData(getSSID), "SSID");
		return ssid == null ? "" : ssid;
	}

	/** SD 卡总容量，失败返回 -1 */
	public static long readSDTotalSpace() {
		try {
			// A missing tag or an empty reply gives null, and parseLong throws on it, so both
			// cases return -1.
			return Long.parseLong(tag(submitGetData(getSDSpace), "Value"));
		} catch (Exception e) {
			return -1;
		}
	}
}
