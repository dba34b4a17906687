/*
 * Live view: plays the connected camera's RTSP stream in a VideoView. The stream address is built
 * from the host of the family's base URL setting. instance is the running screen (set in onCreate,
 * cleared in onDestroy) so that DownLoadFileActivity can close it.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;

public class PlayerActivity extends Activity {

	public static PlayerActivity instance = null;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		instance = this;
		videoView = (VideoView) findViewById(R.id.player_video);
		videoView.setVideoURI(Uri.parse(getLiveUrl()));
		videoView.start();
	}

	/**
	 * rtsp://HOST/xxx.mov for NVT, rtsp://HOST/livestream/12 for HiSi, rtsp://HOST/liveRTSP/av4 for
	 * MStar, where HOST is the host of the family's base URL.
	 */
	public static String getLiveUrl() {
		if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
			return "rtsp://" + Uri.parse(LuHisiDataCenter.HISI_URL).getHost() + "/livestream/12";
		} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
			return "rtsp://" + Uri.parse(LuMstarDataCenter.MSTAR_URL).getHost() + "/liveRTSP/av4";
		}
		return "rtsp://" + Uri.parse(HttpUtils.NVT_URL).getHost() + "/xxx.mov";
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		instance = null;
		super.onDestroy();
	}
}
