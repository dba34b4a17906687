/*
 * Firmware screen: shows the stored SSID and version of the last connected device, asks the update
 * server for the newest firmware of the device's model (as MainMenuActivity.checkUpdateThread
 * does), downloads it into FileUtil.FW_UPDATE_PATH and sends it to the camera: a radar-type device
 * through LuWiFiDataCenter.uploadFile and sendUploadFinished with progress, other families through
 * the multipart POST of MainMenuActivity.upload. A sent version is stored as UPLOADVersion.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.StringUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceFWUpdate extends Activity implements LuWiFiDataCenter.LuWiFiDataCenterListener {

	private TextView newestText;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * From the server's reply: set by checkThread, read by the download and upload threads.
	 */
	private volatile String newestVersion = null;
	private volatile String downloadUrl = null;
	private volatile String fileName = null;
	/**
	 * The downloaded firmware's path, set once the download is complete.
	 */
	private volatile String firmwarePath = null;
	private volatile String failInfo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fw_update);
		((TextView) findViewById(R.id.fw_ssid_text)).setText(getString(R.string.act_fw_ssid,
				Utils.getValueFromPrefrence(this, Utils.curDeviceSSIDPrefence)));
		((TextView) findViewById(R.id.fw_version_text)).setText(getString(R.string.act_fw_version,
				Utils.getValueFromPrefrence(this, Utils.curDeviceVersionPrefence)));
		newestText = (TextView) findViewById(R.id.fw_newest_text);
		statusText = (TextView) findViewById(R.id.fw_status_text);
		progressBar = (ProgressBar) findViewById(R.id.fw_progressbar);
		findViewById(R.id.fw_download_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (downloadUrl != null) {
					new Thread(new downloadThread()).start();
				}
			}
		});
		findViewById(R.id.fw_upload_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (firmwarePath != null) {
					new Thread(new uploadThread()).start();
				}
			}
		});
		newestText.setText(R.string.act_fw_checking);
		new Thread(new checkThread()).start();
	}

	private void showText(final TextView view, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}

	/**
	 * Shows current/total as a percent (at most 100) in the bar and in the status text.
	 */
	private void showProgress(long current, long total, final int textId) {
		final int percent = total > 0 ? (int) Math.min(100, current * 100 / total) : 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(percent);
				statusText.setText(getString(textId, percent));
			}
		});
	}

	/**
	 * The same request as MainMenuActivity.checkUpdateThread, for the stored version's model (its
	 * part before "_").
	 */
	class checkThread implements Runnable {
		@Override
		public void run() {
			String versionInfo = Utils.getValueFromPrefrence(DeviceFWUpdate.this, Utils.curDeviceVersionPrefence);
			String firmWareModel = versionInfo.split("_")[0];
			String responseValue = HttpUtils.submitGetData(MainMenuActivity.newestVersionUrl(firmWareModel));
			if (StringUtil.isNotEmpty(responseValue)) {
				try {
					JSONObject data = JSON.parseObject(responseValue).getJSONObject("data");
					if (data != null) {
						fileName = data.getString("fileName");
						downloadUrl = data.getString("downloadUrl");
						newestVersion = data.getString("versionNumber");
						showText(newestText, getString(R.string.act_fw_newest, newestVersion));
						return;
					}
				} catch (Exception e) {
					Log.d("DeviceFWUpdate", "bad reply " + e);
				}
			}
			showText(newestText, getString(R.string.act_fw_no_newest));
		}
	}

	class downloadThread implements Runnable {
		@Override
		public void run() {
			String path = FileUtil.FW_UPDATE_PATH + fileName;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setConnectTimeout(1000 * 5);
				conn.setReadTimeout(1000 * 5);
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(path);
				byte[] buffer = new byte[4096];
				long done = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					showProgress(done, total, R.string.act_fw_downloading);
				}
				out.close();
				in.close();
				firmwarePath = path;
				showText(statusText, getString(R.string.act_fw_downloaded));
			} catch (Exception e) {
				Log.d("DeviceFWUpdate", "download failed " + e);
				showText(statusText, getString(R.string.act_fw_download_failed));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * The family is the connected one, or else the last one stored (the firmware tile opens this
	 * screen without probing when SSID and version are stored); a radar-type device that is not
	 * connected is connected first.
	 */
	class uploadThread implements Runnable {
		@Override
		public void run() {
			int type = Utils.g_deviceType;
			if (type == Utils.LuDeviceType_none) {
				type = Integer.valueOf(Utils.getValueFromPrefrence(DeviceFWUpdate.this, Utils.lastDeviceTypePrefence));
			}
			failInfo = "";
			int ret = -1;
			if (type == Utils.LuDeviceType_wifi) {
				LuWiFiDataCenter dataCenter = LuWiFiDataCenter.getInstance();
				if (Utils.g_deviceType != Utils.LuDeviceType_wifi) {
					dataCenter.init();
					if (dataCenter.connectDevice()) {
						Utils.g_deviceType = Utils.LuDeviceType_wifi;
					}
				}
				if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
					dataCenter.setInterface(DeviceFWUpdate.this);
					ret = dataCenter.uploadFile(firmwarePath);
					if (ret == 0) {
						ret = dataCenter.sendUploadFinished();
					}
				}
			} else {
				String baseUrl = HttpUtils.NVT_URL;
				if (type == Utils.LuDeviceType_hisi) {
					baseUrl = LuHisiDataCenter.HISI_URL;
				} else if (type == Utils.LuDeviceType_mstar) {
					baseUrl = LuMstarDataCenter.MSTAR_URL;
				}
				List<String> filePaths = new ArrayList<String>();
				filePaths.add(firmwarePath);
				showProgress(0, 1, R.string.act_fw_uploading);
				MainMenuActivity.upload(baseUrl + "/cgi-bin/FWupload.cgi", filePaths);
				showProgress(1, 1, R.string.act_fw_uploading);
				ret = 0;
			}
			if (ret == 0) {
				Utils.setValueToPrefrence(DeviceFWUpdate.this, "UPLOADVersion", newestVersion);
				showText(statusText, getString(R.string.act_fw_upload_ok));
			} else {
				showText(statusText, getString(R.string.act_fw_upload_failed, failInfo));
			}
		}
	}

	@Override
	public void wifiFirmwareUploadFailed(String failInfo) {
		this.failInfo = failInfo;
	}

	@Override
	public void wifiFirmwareUploadProgress(long current_size, long total_size, boolean is_audio) {
		showProgress(current_size, total_size, R.string.act_fw_uploading);
	}

	@Override
	public void wifiFirmwareUploadSucceed() {
		showProgress(1, 1, R.string.act_fw_uploading);
	}

	@Override
	public void didLoadAllParam(Map<String, Integer> mapParams) {
	}
}
