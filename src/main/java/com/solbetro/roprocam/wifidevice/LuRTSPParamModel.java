package com.solbetro.roprocam.wifidevice;

/**
 * Keys of the radar-type device's menu values, as LuWiFiDataCenter.onDataReceived fills the map
 * passed to didLoadAllParam (one per byte of the all-values reply, in this order).
 */
public class LuRTSPParamModel {
	public static final String g_wifi_icon_level = "icon_level";
	public static final String g_wifi_auto_highway = "auto_highway";
	public static final String g_wifi_kban_in_city = "kban_in_city";
	public static final String g_wifi_radar_speed_limit = "radar_speed_limit";
	public static final String g_wifi_gps_speed_limit = "gps_speed_limit";
	public static final String g_wifi_osl = "osl";
	public static final String g_wifi_over_speed = "over_speed";
	public static final String g_wifi_over_speed_tip = "over_speed_tip";
	public static final String g_wifi_cat_but_line = "cat_but_line";
	public static final String g_wifi_cat_red_light = "cat_red_light";
	public static final String g_wifi_cat_camera10 = "cat_camera10";
	public static final String g_wifi_cat_mobile_camera = "cat_mobile_camera";
	public static final String g_wifi_auto_mute = "auto_mute";
}
