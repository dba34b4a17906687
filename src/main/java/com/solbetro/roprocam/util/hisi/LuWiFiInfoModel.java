package com.solbetro.roprocam.util.hisi;

/**
 * Wi-Fi settings of a HiSi camera (getwifi.cgi).
 */
public class LuWiFiInfoModel {
	public String ssid;
}
