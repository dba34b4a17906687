/*
 * Builds the app's local folder paths under the CarDV directory of external storage and requests
 * storage permissions. Each path ends in "/" so a file name can be appended directly.
 */
package com.solbetro.roprocam.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 本地目录（外部存储下的 CarDV 目录，路径都以 "/" 结尾）和存储权限申请。
 */
public class FileUtil {

	public static String ROOT_PATH = "/CarDV";
	/**
	 * Computed once when the class loads, so reassigning ROOT_PATH later does not change any of
	 * the derived paths.
	 */
	private static final String BASE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH;
	public static String IMAGE_FILE_PATH = BASE_PATH + "/Image/";
	public static String VIDEO_FILE_PATH = BASE_PATH + "/Video/";
	public static String LOCAL_FILE_PATH = BASE_PATH + "/Lock/";
	public static String APP_LOG_PATH = BASE_PATH + "/Log/";
	public static String THUMB_FILE_PATH = BASE_PATH + "/Thumb/";
	public static String GPS_FILE_PATH = BASE_PATH + "/GPS/";
	public static String TRADE_GPS_PATH = BASE_PATH + "/TradeGPS/";
	public static String FW_UPDATE_PATH = BASE_PATH + "/FWUpdate/";

	/** 申请读写外部存储权限（已有时不申请） */
	public static void requesyAllPermissions(Activity activity) {
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		for (String permission : permissions) {
			// The first missing permission triggers one request for both, with request code 1, and
			// the method then returns. At most one request is made per call.
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, permissions, 1);
				return;
			}
		}
	}
}
