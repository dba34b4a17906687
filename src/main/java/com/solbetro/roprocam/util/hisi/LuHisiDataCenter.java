package com.solbetro.roprocam.util.hisi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.solbetro.roprocam.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP CGI client of the HiSi camera. Every command is a GET under HISI_URL/cgi-bin/hisnet/ and
 * answers with lines of the form var key="value"; which are read into a map.
 */
public class LuHisiDataCenter {

	/** Camera address, from the camera.hisi.url setting; guessDeviceIP may replace the default. */
	public static String HISI_URL = System.getProperty("camera.hisi.url", "http://192.168.0.1");

	private static final Pattern VAR_LINE = Pattern.compile("var\\s+(\\w+)\\s*=\\s*\"([^\"]*)\"\\s*;");

	/** Runs one CGI command and returns its var key="value"; pairs (empty on failure). */
	private static Map<String, String> cgi(String cmd) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = VAR_LINE.matcher(HttpUtils.submitGetData(HISI_URL + "/cgi-bin/hisnet/" + cmd));
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}
		return map;
	}

	public static String getDeviceIdentify(Context context) {
		return cgi("getidentify.cgi").get("identify");
	}

	public static LuDeviceAttributeModel getDeviceAttr(Context context) {
		Map<String, String> map = cgi("getdeviceattr.cgi");
		if (!map.containsKey("softversion")) {
			return null;
		}
		LuDeviceAttributeModel model = new LuDeviceAttributeModel();
		model.firmwareVersion = map.get("softversion");
		model.model = map.get("model");
		return model;
	}

	/**
	 * When no address was set, the camera is the Wi-Fi's DHCP server: use that address if known.
	 */
	public static void guessDeviceIP(Context context) {
		if (context == null || System.getProperty("camera.hisi.url") != null) {
			return;
		}
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo info = wifi == null ? null : wifi.getDhcpInfo();
		if (info == null || info.serverAddress == 0) {
			return;
		}
		int ip = info.serverAddress;
		HISI_URL = "http://" + (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static LuWiFiInfoModel getWifi(Context context) {
		Map<String, String> map = cgi("getwifi.cgi");
		if (!map.containsKey("wifissid")) {
			return null;
		}
		LuWiFiInfoModel model = new LuWiFiInfoModel();
		model.ssid = map.get("wifissid");
		return model;
	}

	public static LuSDInfoModel getSdState(Context context) {
		LuSDInfoModel model = new LuSDInfoModel();
		model.hasSDCard = "1".equals(cgi("getsdstatus.cgi").get("sdstatus"));
		return model;
	}

	public static boolean getRecordState() {
		return "1".equals(cgi("getrecordstatus.cgi").get("recordstatus"));
	}

	public static boolean startRecord(Context context, boolean start) {
		return "0".equals(cgi("workmodecmd.cgi?-cmd=" + (start ? "start" : "stop")).get("result"));
	}

	/** Number of files in a directory (front_norm, back_norm, front_emr, back_emr), -1 on failure. */
	public static int getFileCountForDir(Context context, String dir) {
		try {
			return Integer.parseInt(cgi("getdirfilecount.cgi?-dir=" + dir).get("count").trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Camera paths (/sd/DIR/NAME) of the files from start to end of a directory. */
	public static List<String> getFileList(Context context, String dir, String start, String end) {
		List<String> list = new ArrayList<String>();
		String body = HttpUtils.submitGetData(HISI_URL + "/cgi-bin/hisnet/getdirfilelist.cgi?-dir=" + dir + "&-start=" + start + "&-end=" + end);
		for (String item : body.split("[;\\s]+")) {
			if (item.startsWith("/")) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Fills map with the file's attributes (path, size, time); 0 on success. "path" is always
	 * set, "" on failure.
	 */
	public static int getFileAttribute(Context context, String path, Map<String, String> map) {
		map.put("path", "");
		Map<String, String> attr = cgi("getfileinfo.cgi?-name=" + path);
		if (!attr.containsKey("path")) {
			return -1;
		}
		map.putAll(attr);
		return 0;
	}

	public static String getDownloadUrlFromFileName(String path) {
		return HISI_URL + path;
	}

	public static LuHisiDeviceParamModel getDeviceParam(Context context, String type) {
		String value = cgi("getcommparam.cgi?-type=" + type).get("value");
		if (value == null) {
			return null;
		}
		LuHisiDeviceParamModel model = new LuHisiDeviceParamModel();
		model.type = type;
		model.value = value;
		return model;
	}

	public static boolean setDeviceParam(Context context, String type, String value) {
		return "0".equals(cgi("setcommparam.cgi?-type=" + type + "&-value=" + value).get("result"));
	}
}
