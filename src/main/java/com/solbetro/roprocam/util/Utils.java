/*
 * Holds process-wide static state: the OEM id, the connected device type, a playback flag and a
 * saved network id. It also provides helpers for a private SharedPreferences file, FrameLayout
 * placement, pressed-state backgrounds, dialogs, restoring the saved Wi-Fi network, and handing
 * videos to an external player.
 */
package com.solbetro.roprocam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.dkhs.carcamdv.R;

import java.io.File;

/**
 * 全局状态和公共方法：OEM 与设备类型、偏好设置、布局与对话框小工具、调用系统播放器。
 */
public class Utils {

	// OEM 编号
	public static final int g_oem_streetstorm = 0, g_oem_marubox = 1, g_oem_axper = 2, g_oem_trendvision = 3,
			g_oem_incar = 4, g_oem_muben = 5, g_oem_carcam = 6, g_oem_fujida = 7, g_oem_aguri = 8,
			g_oem_prology = 9, g_oem_webvision = 10, g_oem_roadgid = 11;
	/**
	 * Fixed to the carcam id; the other OEM ids are only constants here.
	 */
	public static int g_current_oem = g_oem_carcam;

	// 设备类型
	public static final int LuDeviceType_none = 0, LuDeviceType_nvt = 1, LuDeviceType_hisi = 2,
			LuDeviceType_mstar = 3, LuDeviceType_wifi = 4;
	/**
	 * Starts as none; DownloadManager4 and the fragments compare it with the LuDeviceType
	 * constants to choose how they talk to the camera.
	 */
	public static int g_deviceType = LuDeviceType_none;
	public static boolean g_bNeedEnterPlayback = false;
	/**
	 * -99999999 means no saved network, and reConnectBack compares against the same literal.
	 */
	public static int connectId = -99999999;
	/**
	 * An opaque ARGB colour value.
	 */
	public static final int carcamTheamColor = 0xFFE53935;

	// 偏好设置的键
	public static final String lastDeviceTypePrefence = "lastDeviceType";
	public static final String curDeviceSSIDPrefence = "curDeviceSSID";
	public static final String curDeviceVersionPrefence = "curDeviceVersion";
	public static final String supportGPSPrefence = "supportGPS";
	private static final String PREFS_NAME = "carcam_prefs";

	/** 读偏好值；没有时返回 ""，上次设备类型没有时返回 LuDeviceType_none */
	public static String getValueFromPrefrence(Context context, String key) {
		// lastDeviceType defaults to "0", the string form of LuDeviceType_none, so it can always
		// be parsed as an int; every other key defaults to "".
		String def = lastDeviceTypePrefence.equals(key) ? String.valueOf(LuDeviceType_none) : "";
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void setValueToPrefrence(Context context, String key, String value) {
		// commit writes synchronously and blocks the caller until the value is stored.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** 把 view 放在 FrameLayout 中的 (x, y)，大小 w x h */
	public static void setViewFLayout(int x, int y, int w, int h, View v) {
		// The margins set the top-left corner. This works only when the parent of v is a
		// FrameLayout, because the params are FrameLayout.LayoutParams.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		v.setLayoutParams(lp);
	}

	/** 圆角描边背景，按下时用 pressedColor 填充 */
	public static void setRadius(int strokeColor, int strokeWidth, int pressedColor, int radius, View v) {
		GradientDrawable normal = new GradientDrawable();
		normal.setCornerRadius(radius);
		normal.setStroke(strokeWidth, strokeColor);
		GradientDrawable pressed = new GradientDrawable();
		pressed.setCornerRadius(radius);
		pressed.setStroke(strokeWidth, strokeColor);
		pressed.setColor(pressedColor);
		StateListDrawable bg = new StateListDrawable();
		// Order matters here. StateListDrawable uses the first state set that matches, and the
		// empty set matches everything, so it must be added last or the pressed look never shows.
		bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
		bg.addState(new int[]{}, normal);
		v.setBackground(bg);
	}

	public static void showDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
		// The dialog has only a confirm button. A null onConfirm just dismisses it.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.confirm, onConfirm).show();
	}

	/** 恢复之前保存的网络并关闭界面 */
	public static void reConnectBack(Activity activity) {
		// enableNetwork with attemptConnect true disables the other configured networks while
		// connecting to connectId. The activity finishes either way.
		if (connectId != -99999999) {
			WiFiUtil.enadbleNetWork(activity, connectId);
		}
		activity.finish();
	}

	/** 正在下载时询问是否停止下载 */
	public static void alertDownloadingDialog(Context context, DialogInterface.OnClickListener onConfirm) {
		new AlertDialog.Builder(context).setMessage(R.string.core_downloading_stop)
				.setPositiveButton(R.string.confirm, onConfirm)
				.setNegativeButton(R.string.cancel, null).show();
	}

	/** 用系统播放器播放本地视频 */
	public static void playVideoBySystem(String localPath, Context context) {
		// The file must lie in a path exposed by the provider with this authority, or
		// getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(localPath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		// The read grant lets the receiving player open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/** 用系统播放器播放设备上的视频 */
	public static void playOnlineVideoBySystem(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		context.startActivity(intent);
	}
}
