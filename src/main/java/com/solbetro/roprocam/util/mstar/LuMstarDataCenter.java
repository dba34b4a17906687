package com.solbetro.roprocam.util.mstar;

import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.hisi.LuSDInfoModel;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP CGI client of the MStar camera: properties are read and set through
 * MSTAR_URL/cgi-bin/Config.cgi, whose replies start with "0\nOK" on success.
 */
public class LuMstarDataCenter {

	/** Camera address, from the camera.mstar.url setting. */
	public static final String MSTAR_URL = System.getProperty("camera.mstar.url", "http://203.0.113.1");

	/** Clips from the last loadFileList: normal ones and locked ones (/SD/Event/). */
	public static ArrayList<SDCardFileEntity> videoList = new ArrayList<SDCardFileEntity>();
	public static ArrayList<SDCardFileEntity> lockVideoList = new ArrayList<SDCardFileEntity>();

	private static String config(String query) {
		return HttpUtils.submitGetData(MSTAR_URL + "/cgi-bin/Config.cgi?" + query);
	}

	/** Value of a property, null on failure. */
	private static String getProperty(String property) {
		String body = config("action=get&property=" + property);
		if (!body.startsWith("0") || !body.contains("OK")) {
			return null;
		}
		Matcher m = Pattern.compile(Pattern.quote(property) + "=([^\\r\\n]*)").matcher(body);
		return m.find() ? m.group(1).trim() : null;
	}

	private static boolean setProperty(String property, String value) {
		String body = config("action=set&property=" + property + "&value=" + value);
		return body.startsWith("0") && body.contains("OK");
	}

	public static String readDeviceVersionInfo() {
		return getProperty("Camera.Menu.FWversion");
	}

	public static String getDeviceSSID() {
		String ssid = getProperty("Net.WIFI_AP.SSID");
		return ssid == null ? "" : ssid;
	}

	public static LuSDInfoModel readSDInfo() {
		LuSDInfoModel model = new LuSDInfoModel();
		model.hasSDCard = "1".equals(getProperty("Camera.Menu.SDInfo"));
		return model;
	}

	/** 1 recording, 0 not, -1 when the camera does not answer. */
	public static int readRecordState() {
		String state = getProperty("Camera.Preview.MJPEG.status.record");
		if (state == null) {
			return -1;
		}
		return "Recording".equals(state) ? 1 : 0;
	}

	public static boolean startRecord(boolean start) {
		return setProperty("Video", start ? "record" : "stop");
	}

	public static boolean enterPlaybackMode(boolean enter) {
		return setProperty("Playback", enter ? "enter" : "exit");
	}

	/**
	 * Reads the DCIM listing (path=..;size=..;time=..; per file) into new videoList and
	 * lockVideoList.
	 */
	public static void loadFileList() {
		ArrayList<SDCardFileEntity> videos = new ArrayList<SDCardFileEntity>();
		ArrayList<SDCardFileEntity> locked = new ArrayList<SDCardFileEntity>();
		SDCardFileEntity entity = null;
		for (String item : config("action=dir&property=DCIM&format=all").split(";")) {
			int eq = item.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = item.substring(0, eq).trim();
			String value = item.substring(eq + 1).trim();
			if (key.endsWith("path")) {
				entity = new SDCardFileEntity();
				entity.setPath(value);
				entity.setName(value.substring(value.lastIndexOf('/') + 1));
				(value.contains("/Event/") ? locked : videos).add(entity);
			} else if (entity != null && key.equals("size")) {
				entity.setSize(value);
			} else if (entity != null && key.equals("time")) {
				entity.setTime(value);
				entity.setTimecode(value.replaceAll("\\D", ""));
			}
		}
		videoList = videos;
		lockVideoList = locked;
	}
}
