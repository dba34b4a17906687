package com.solbetro.roprocam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;

/**
 * Watches a connected HiSi camera. Every 2 s a worker thread checks that the camera still answers
 * and reads its SD-card and record state; a changed record state and a lost camera (two failed
 * checks in a row) are broadcast on SocketService.SOCKER_RCV like SocketService does for MStar.
 */
public class LuHisiMessageService extends Service {

	/** True while the service is not running; MainMenuActivity starts it again then. */
	public static boolean bStopService = true;

	private volatile boolean running = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bStopService = false;
		running = true;
		new Thread(new HisiStateThread()).start();
	}

	@Override
	public void onDestroy() {
		running = false;
		bStopService = true;
		super.onDestroy();
	}

	/**
	 * fails counts checks in a row that the camera did not answer; lastState is the last record
	 * state sent (-1: none yet), so only changes are broadcast.
	 */
	private class HisiStateThread extends Thread {
		public void run() {
			int fails = 0;
			int lastState = -1;
			while (running) {
				if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
					if (!"myhdcdragon".equals(LuHisiDataCenter.getDeviceIdentify(null))) {
						fails++;
						if (fails >= 2) {
							Log.d("LuHisiMessageService", "hisi camera not answering");
							Intent brdIntent = new Intent(SocketService.SOCKER_RCV);
							brdIntent.putExtra("action", "HeartBeat");
							brdIntent.putExtra("content", "disconnect");
							sendBroadcast(brdIntent);
							fails = 0;
							lastState = -1;
						}
					} else {
						fails = 0;
						int state = LuHisiDataCenter.getSdState(null).hasSDCard && LuHisiDataCenter.getRecordState() ? 1 : 0;
						if (state != lastState) {
							Intent brdIntent = new Intent(SocketService.SOCKER_RCV);
							brdIntent.putExtra("action", "RecordState");
							brdIntent.putExtra("content", state);
							sendBroadcast(brdIntent);
							lastState = state;
						}
					}
				} else {
					fails = 0;
					lastState = -1;
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
