/*
 * Runs the app's main menu and starts every connection to the camera. onCreate picks a layout for
 * the current OEM build and wires five tiles (device files, local files, firmware, settings, live
 * view) to click handlers. It also creates the local storage folders. A device tile shows a
 * loading dialog and starts checkDeviceWiFiThread, which probes the camera one protocol type at a
 * time and saves its type, SSID and version to preferences and Utils globals. That thread stops
 * any running recording, then sends UiHandler a message whose what is the target page, and
 * UiHandler opens the matching screen on the main thread. checkUpdateThread runs on the first
 * resume, asks a server for the newest firmware and sends message 6 if it is newer.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.service.LuHisiMessageService;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.StringUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuDeviceAttributeModel;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.hisi.LuSDInfoModel;
import com.solbetro.roprocam.util.hisi.LuWiFiInfoModel;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.view.ConnectedFailDialog;
import com.solbetro.roprocam.view.LoadingDialog;
import com.solbetro.roprocam.view.LuMainPartView;
import com.solbetro.roprocam.view.LuMainWebvisionPartView;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import x1.Studio.Xml.ParseXml;

/**
 * 
 * @ClassName: MainMenuActivity </br>
 * @Description: 主菜单界面，设备连接从这个界面开始 </br> 
 */
public class MainMenuActivity extends Activity implements View.OnClickListener, LuMainPartView.customClickListener, LuMainWebvisionPartView.customClickListener {
	
	/**
	 * Set in onCreate before initView, because lgSetLayout and the worker threads read preferences
	 * through it.
	 */
	private Context context;
	/**
	 * These RelativeLayouts are only looked up in the generic layout branch of initView; under
	 * other OEMs they stay null.
	 */
	private RelativeLayout camerafileLayout;
	private RelativeLayout localfileLayout;
	private RelativeLayout youjiLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout playimgLayout;
	private LoadingDialog loadingDialog;
	private UiHandler uiHandler;

	/**
	 * Tiles for the muben/carcam/fujida/aguri/prology layout; under other OEMs they stay null.
	 */
	private LuMainPartView m_devFileView;
	private LuMainPartView m_localFileView;
	private LuMainPartView m_updateView;
	private LuMainPartView m_settingView;
	private LuMainPartView m_playView;

	/**
	 * Tiles for the webvision/roadgid layout, filled only by the second branch of initView.
	 */
	private LuMainWebvisionPartView m_webvision_devFileView;
	private LuMainWebvisionPartView m_webvision_localFileView;
	private LuMainWebvisionPartView m_webvision_updateView;
	private LuMainWebvisionPartView m_webvision_settingView;
	private LuMainWebvisionPartView m_webvision_playView;
	private ImageView m_webvision_logo;

	/**
	 * Starts true and is cleared on the first onResume, so the firmware update check runs at most
	 * once per activity instance.
	 */
	private boolean m_needCheckUpdate = true;
	/**
	 * Written by checkDeviceWiFiThread and read by UiHandler on the main thread; the write happens
	 * before sendMessage, so the handler sees the value set by the probe that sent the message.
	 */
	private boolean mHasSDCard = false;
	/**
	 * These page codes are also the Message.what values for UiHandler, which uses 1 for "not
	 * connected" and 6 for "update available", so new codes must avoid those numbers.
	 */
	public final static int g_connect_page_devfile = 2, g_connect_page_firmware = 3, g_connect_page_setting = 4,
			g_connect_page_liveview = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initView casts views by id according to the same OEM groups, so any OEM added here needs
		// a matching branch there.
		if(Utils.g_current_oem == Utils.g_oem_streetstorm || Utils.g_current_oem == Utils.g_oem_marubox || Utils.g_current_oem == Utils.g_oem_axper || Utils.g_current_oem == Utils.g_oem_trendvision) {
			setContentView(R.layout.activity_main_streetstorm);
		}
		else
		{
			if (Utils.g_current_oem == Utils.g_oem_incar) {
				String lan = Locale.getDefault().getLanguage();
				Log.i("MainMenu", "locale:" + lan);
				// Russian locales get their own incar layout; every other language uses the
				// default incar one.
				if (lan.startsWith("ru")) {
					setContentView(R.layout.activity_main_incar_ru);
				} else {
					setContentView(R.layout.activity_main_incar);
				}
			} else if (Utils.g_current_oem == Utils.g_oem_muben || Utils.g_current_oem == Utils.g_oem_carcam
					|| Utils.g_current_oem == Utils.g_oem_fujida || Utils.g_current_oem == Utils.g_oem_aguri
					|| Utils.g_current_oem == Utils.g_oem_prology) {
				setContentView(R.layout.activity_main_fujida);
			} else if (Utils.g_current_oem == Utils.g_oem_webvision || Utils.g_current_oem == Utils.g_oem_roadgid) {
				setContentView(R.layout.activity_main_webvision);
			} else {
				setContentView(R.layout.activity_main2);
			}
		}
		FileUtil.requesyAllPermissions(this);
		// initLocalDir also runs again on every tile click, so a folder that cannot be created now
		// is tried again later.
		initLocalDir();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//状态栏透明
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// Must come before initView, because lgSetLayout reads the last-device-type preference
		// through context.
		context = MainMenuActivity.this;
		initView();
		// The no-argument Handler constructor binds to the looper of the calling thread, here the
		// main thread. It must exist before any click starts a probe thread that posts to it.
		uiHandler = new UiHandler();
		loadingDialog = new LoadingDialog(context, R.layout.dialog_loading);

		// SocketService is started on every onCreate.
		Intent intent = new Intent();
		intent.setClass(this, SocketService.class);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_needCheckUpdate)
		{
			m_needCheckUpdate = false;
			new Thread(new checkUpdateThread()).start();
		}

		// Coming back to the menu disconnects a WiFi-type device and resets the type to none. The
		// probe loop only runs while g_deviceType is none, so the next tile click probes again.
		if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
			LuWiFiDataCenter.getInstance().disconnect();
		}
		Utils.g_deviceType = Utils.LuDeviceType_none;

		// Restarts LuHisiMessageService only when its static flag says it was stopped.
		if(LuHisiMessageService.bStopService) {
			startService(new Intent(this, LuHisiMessageService.class));
		}
	}



	/**
	 * Lays out four equal quadrants with a circle centred on the screen and four lines from the
	 * circle to the screen edges, forming a cross. For a WiFi-type device it uses the two-tile
	 * layout instead.
	 */
	private void lgSetLayout() {
		//获取各层级布局组件
		FrameLayout topLine;
		FrameLayout bottomLine;
		FrameLayout leftLine;
		FrameLayout rightLine;

		//如果是WiFi,特殊布局处理
		String sDevType = Utils.getValueFromPrefrence(context, Utils.lastDeviceTypePrefence);
		// Expects the last-device-type preference to hold a decimal integer; Integer.valueOf
		// throws NumberFormatException if it does not, and nothing here catches it.
		int val = Integer.valueOf(sDevType);
		if (val == Utils.LuDeviceType_wifi) {
			lgSetFujidaWiFiLayout();
			return;
		}

		int screenWidth = Utils.getScreenWidth(context);
		int screenHeight = Utils.getScreenHeight(context);

		Log.d("geometry", "width = " + screenWidth + " height = " + screenHeight);

		// On a 1080x1920 screen each quadrant is 540x960: (0,0), (540,0), (0,960) and (540,960).
		Utils.setViewFLayout(0, 0, screenWidth / 2, screenHeight / 2, m_devFileView);
		Utils.setViewFLayout(screenWidth / 2, 0, screenWidth / 2, screenHeight / 2, m_localFileView);
		Utils.setViewFLayout(0, screenHeight / 2, screenWidth / 2, screenHeight / 2, m_updateView);
		Utils.setViewFLayout(screenWidth / 2, screenHeight / 2, screenWidth / 2, screenHeight / 2, m_settingView);

		//圆形区域
		int margin = (screenHeight - screenWidth/2)/2;
		Rect rect = new Rect(screenWidth/4, margin, screenWidth/4 + screenWidth/2, margin + screenWidth / 2);
		Utils.setViewFLayout(rect.left, rect.top, rect.width(), rect.height(), m_playView);
		// Scales to 3 px at a width of 1080 using integer maths; a 720-px screen gives 720*3/1080
		// = 2.
		int lineWidth = screenWidth * 3/1080;
		if (Utils.g_current_oem == Utils.g_oem_carcam) {
			// A corner radius of half the square's width turns the play tile into a circle.
			Utils.setRadius(Utils.carcamTheamColor, lineWidth, Utils.carcamTheamColor, rect.width() / 2, m_playView);
		} else {
			Utils.setRadius(0xAAFFFFFF, lineWidth, 0xAAFFFFFF, rect.width() / 2, m_playView);
		}

		//画十字线
		topLine = (FrameLayout) findViewById(R.id.topLine);
		// The vertical lines are centred on x = screenWidth/2 and run from the top edge to the
		// circle, and from the circle to the bottom edge.
		Utils.setViewFLayout(screenWidth/2 - lineWidth/2, 0, lineWidth, rect.top, topLine);

		bottomLine = (FrameLayout) findViewById(R.id.bottomLine);
		Utils.setViewFLayout(screenWidth/2 - lineWidth/2, rect.bottom, lineWidth, screenHeight - rect.bottom, bottomLine);

		leftLine = (FrameLayout) findViewById(R.id.leftLine);
		// The horizontal lines sit at the circle's centerY and run from each screen edge to the
		// circle's side.
		Utils.setViewFLayout(0, rect.centerY() - lineWidth/2, rect.left, lineWidth, leftLine);

		rightLine = (FrameLayout) findViewById(R.id.rightLine);
		Utils.setViewFLayout(rect.right, rect.centerY() - lineWidth/2, screenWidth - rect.right, lineWidth, rightLine);

		if (Utils.g_current_oem == Utils.g_oem_carcam) {
			topLine.setBackgroundColor(Utils.carcamTheamColor);
			bottomLine.setBackgroundColor(Utils.carcamTheamColor);
			leftLine.setBackgroundColor(Utils.carcamTheamColor);
			rightLine.setBackgroundColor(Utils.carcamTheamColor);
		}
	}

	/**
	 * Returns false only when the OEM is webvision and the stored device version starts with A2_
	 * or A3_; in every other case it returns true. UiHandler and the firmware tile check it before
	 * opening DeviceFWUpdate.
	 */
	public boolean isSupportFirmwareUpdate(){
		if (Utils.g_current_oem == Utils.g_oem_webvision && Utils.g_current_oem != Utils.g_oem_roadgid) {
			String version = Utils.getValueFromPrefrence(context, Utils.curDeviceVersionPrefence);
			if (version != null && (version.startsWith("A2_") || version.startsWith("A3_"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two-tile layout for WiFi-type devices. It hides the file, play and three line views, gives
	 * settings the top half and update the bottom half, and reuses leftLine as a 1-px divider
	 * between them.
	 */
	private void lgSetFujidaWiFiLayout() {
		FrameLayout leftLine;

		int screenWidth = Utils.getScreenWidth(context);
		int screenHeight = Utils.getScreenHeight(context);

		// Hiding uses View.GONE, which initView undoes when it later runs again for a non-WiFi
		// device.
		m_devFileView.setVisibility(View.GONE);
		m_localFileView.setVisibility(View.GONE);
		m_playView.setVisibility(View.GONE);
		findViewById(R.id.topLine).setVisibility(View.GONE);
		findViewById(R.id.bottomLine).setVisibility(View.GONE);
		findViewById(R.id.rightLine).setVisibility(View.GONE);

		Log.d("geometry", "width = " + screenWidth + " height = " + screenHeight);
		Utils.setViewFLayout(0, 0, screenWidth, screenHeight/2, m_settingView);
		Utils.setViewFLayout(0, screenHeight / 2, screenWidth, screenHeight/2, m_updateView);

		//画分隔线
		leftLine = (FrameLayout) findViewById(R.id.leftLine);
		Utils.setViewFLayout(0, screenHeight/2, screenWidth, 1, leftLine);
	}

	/**
	 * Looks up the tiles for the OEM group and attaches this activity as their listener. It runs
	 * from onCreate and again from the probe thread's UI runnable, when a fujida device turns out
	 * not to be WiFi-type.
	 */
	public void initView() {
		if (Utils.g_current_oem == Utils.g_oem_muben || Utils.g_current_oem == Utils.g_oem_carcam
				|| Utils.g_current_oem == Utils.g_oem_fujida || Utils.g_current_oem == Utils.g_oem_aguri
				|| Utils.g_current_oem == Utils.g_oem_prology){
			m_devFileView = (LuMainPartView) findViewById(R.id.devFileView);
			m_devFileView.setTitle(getString(R.string.main_menu_camerafile));
			m_localFileView = (LuMainPartView) findViewById(R.id.localFileView);
			m_localFileView.setTitle(getString(R.string.main_menu_localfile));
			m_updateView = (LuMainPartView) findViewById(R.id.firmwareView);
			m_updateView.setTitle(getString(R.string.root_firmware));
			m_settingView = (LuMainPartView) findViewById(R.id.devSettingView);
			m_settingView.setTitle(getString(R.string.main_menu_setting));
			m_playView = (LuMainPartView) findViewById(R.id.playView);
			m_playView.setTitle(getString(R.string.main_menu_myrecord));
			m_devFileView.setCustomClickListener(this);
			m_localFileView.setCustomClickListener(this);
			m_updateView.setCustomClickListener(this);
			m_settingView.setCustomClickListener(this);
			m_playView.setCustomClickListener(this);
			if(Utils.g_current_oem == Utils.g_oem_carcam){
				m_devFileView.setImage(R.mipmap.main_p1);
				m_localFileView.setImage(R.mipmap.main_p2);
				m_updateView.setImage(R.mipmap.main_p3);
				m_settingView.setImage(R.mipmap.main_p4);
				m_playView.setImage(R.mipmap.main_p5);
			}

			// Shows the views that lgSetFujidaWiFiLayout may have hidden. lgSetLayout then runs
			// and hides them again if the stored device type is still WiFi.
			m_devFileView.setVisibility(View.VISIBLE);
			m_localFileView.setVisibility(View.VISIBLE);
			m_playView.setVisibility(View.VISIBLE);
			findViewById(R.id.topLine).setVisibility(View.VISIBLE);
			findViewById(R.id.bottomLine).setVisibility(View.VISIBLE);
			findViewById(R.id.rightLine).setVisibility(View.VISIBLE);
			lgSetLayout();
		} else if (Utils.g_current_oem == Utils.g_oem_webvision || Utils.g_current_oem == Utils.g_oem_roadgid) {
			m_webvision_devFileView = (LuMainWebvisionPartView) findViewById(R.id.devFileView);
			m_webvision_devFileView.setTitle(getString(R.string.main_menu_camerafile));
			m_webvision_devFileView.setImage(R.mipmap.main_p1);
			m_webvision_localFileView = (LuMainWebvisionPartView) findViewById(R.id.localFileView);
			m_webvision_localFileView.setTitle(getString(R.string.main_menu_localfile));
			m_webvision_localFileView.setImage(R.mipmap.main_p2);
			m_webvision_updateView = (LuMainWebvisionPartView) findViewById(R.id.firmwareView);
			m_webvision_updateView.setTitle(getString(R.string.root_firmware));
			m_webvision_updateView.setImage(R.mipmap.main_p3);
			m_webvision_settingView = (LuMainWebvisionPartView) findViewById(R.id.devSettingView);
			m_webvision_settingView.setTitle(getString(R.string.main_menu_setting));
			m_webvision_settingView.setImage(R.mipmap.main_p4);
			m_webvision_playView = (LuMainWebvisionPartView) findViewById(R.id.playView);
			m_webvision_playView.setTitle(getString(R.string.main_menu_myrecord));
			m_webvision_playView.setImage(R.mipmap.main_p5);
			m_webvision_devFileView.setCustomClickListener(this);
			m_webvision_localFileView.setCustomClickListener(this);
			m_webvision_updateView.setCustomClickListener(this);
			m_webvision_settingView.setCustomClickListener(this);
			m_webvision_playView.setCustomClickListener(this);
			m_webvision_logo = (ImageView) findViewById(R.id.main_logo);
			lgSetWebvisionLayout();
		}
		else
		{
			// The generic layout uses plain RelativeLayouts with the standard View.OnClickListener
			// instead of custom tile views.
			camerafileLayout = (RelativeLayout) findViewById(R.id.camerafileLayout);
			localfileLayout = (RelativeLayout) findViewById(R.id.localfileLayout);
			youjiLayout = (RelativeLayout) findViewById(R.id.youjiLayout);
			settingLayout = (RelativeLayout) findViewById(R.id.settingLayout);
			camerafileLayout.setOnClickListener(this);
			localfileLayout.setOnClickListener(this);
			youjiLayout.setOnClickListener(this);
			settingLayout.setOnClickListener(this);
			playimgLayout = (RelativeLayout) findViewById(R.id.playimgLayout);
			playimgLayout.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		initLocalDir();
		// Each case pairs a generic-layout id with a tile-view id, so both layout families share
		// one switch.
		switch (view.getId()) {
		case R.id.camerafileLayout:
		case R.id.devFileView:
			// Device tiles show the loading dialog first; UiHandler closes it whatever message
			// comes back, success or failure.
			loadingDialog.showDialog();
			new Thread(new checkDeviceWiFiThread(g_connect_page_devfile)).start();
			break;

		case R.id.localfileLayout:
		case R.id.localFileView:
			Intent intent = new Intent(this, LocalFileActivity.class);
			startActivity(intent);

			break;
		case R.id.youjiLayout:
		case R.id.firmwareView:
			// If an earlier probe already stored both SSID and version, the firmware screen opens
			// without probing, when that version supports updates. Otherwise it probes first, which
			// also fills in those preferences.
			String curSSID = Utils.getValueFromPrefrence(context, Utils.curDeviceSSIDPrefence);
			String curVersion = Utils.getValueFromPrefrence(context, Utils.curDeviceVersionPrefence);
			Log.i("MainMenu", "curSSID:" + curSSID + "，curVersion" + curVersion);
			if (StringUtil.isNotEmpty(curSSID) && StringUtil.isNotEmpty(curVersion)) {
				if (isSupportFirmwareUpdate())
					startActivity(new Intent(context, DeviceFWUpdate.class));
			} else {
				loadingDialog.showDialog();
				new Thread(new checkDeviceWiFiThread(g_connect_page_firmware)).start();
			}
			break;
		case R.id.settingLayout:
		case R.id.devSettingView:
			loadingDialog.showDialog();
			new Thread(new checkDeviceWiFiThread(g_connect_page_setting)).start();
			break;
		case R.id.playimgLayout:
		case R.id.playView:
			loadingDialog.showDialog();
			new Thread(new checkDeviceWiFiThread(g_connect_page_liveview)).start();
			break;
		default:
			break;
		}
	}
	/**
	 * 
	 * @Method: showNotConnect
	 * @Description: 显示未连接到设备时的对话框
	 */
	public void showNotConnect() {
		// The confirm button opens the system Wi-Fi settings so the user can join the camera's
		// network; cancel only closes the dialog.
		ConnectedFailDialog.Builder builder = new ConnectedFailDialog.Builder(context);
		builder.setConfirmButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});
		builder.setCancelButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		String lan = Locale.getDefault().getLanguage();
		Log.i("MainMenu", "locale:" + lan);
		// The connection-guide image depends on the locale: Russian, Vietnamese, or English for
		// everything else.
		if (lan.startsWith("ru")) {
			builder.setImgId(R.mipmap.connect_guide_ru);
		} else if (lan.startsWith("vi")) {
			builder.setImgId(R.mipmap.connect_guide_vi);
		} else {
			builder.setImgId(R.mipmap.connect_guide_en);
		}

		ConnectedFailDialog dialog = builder.create();

		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// The width is 80% of the screen, and the height keeps the guide image's 805:1209 ratio. A
		// 1080-px screen gives a width of 864 and a height of 864*1209/805 = 1297 after integer
		// division.
		lp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.80);
		lp.height = lp.width * 1209 / 805;  //connect_guide图片尺寸
		Log.d("aligmn", "width = " + lp.width + " height = " + lp.height);

		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 
	 * @ClassName: UiHandler </br>
	 * @Description: 处理与UI相关的消息并进行界面跳转 </br>
	 */
	class UiHandler extends Handler {
		public UiHandler() {
			super();
		}

		public UiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// Every message closes the loading dialog first, including message 6 from the update
			// check.
			loadingDialog.closeDialog();
			switch (msg.what) {
			case g_connect_page_devfile:
				if (mHasSDCard) {
					// arg1 == 1 means the probe found the device recording and stopped it; this
					// becomes isRecord=true on the intent.
					int isRecord = msg.arg1;
					Intent intent = new Intent(context, DownLoadFileActivity.class);
					if (isRecord == 1) {
						intent.putExtra("isRecord", true);
					}
					startActivity(intent);
				} else {
					// With no SD card the device type goes back to none, so the next tile click
					// probes again before any screen opens.
					Utils.g_deviceType = Utils.LuDeviceType_none;
					Utils.showDialog(context,
							context.getResources().getString(R.string.global_nocard), null);
				}
				break;
			case g_connect_page_firmware:
				if (isSupportFirmwareUpdate()) {
					Intent intent = new Intent(context, DeviceFWUpdate.class);
					startActivity(intent);
				}
				break;
			case g_connect_page_setting:
				int isRecord = msg.arg1;
				// WiFi-type devices get their own settings screen and no isRecord flag; the probe
				// never sets arg1 for them.
				if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
					Intent intent = new Intent(context, LuRootSettingActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, DeviceSettingActivity.class);
					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					if (isRecord == 1) {
						intent.putExtra("isRecord", true);
					}
					startActivity(intent);
				}
				break;
			case g_connect_page_liveview:
				Intent intent = new Intent(context, PlayerActivity.class);
				startActivity(intent);
				break;
			// Sent by checkDeviceWiFiThread when no protocol type answered.
			case 1:
				showNotConnect();
				break;
			// Sent by checkUpdateThread; the dialog is only a notice and its button just closes
			// it.
			case 6:
				new AlertDialog.Builder(context)
						.setMessage(context.getResources().getString(R.string.new_version_up))
						.setNegativeButton(context.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									// 这行代码是给negative button加listener事件
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.show();
				break;
			}
		}
	}

	/**
	 * 
	 * @ClassName: checkDeviceWiFiThread </br>
	 * @Description: 检查设备连接状态 </br>
	 */
	class checkDeviceWiFiThread extends Thread {
		/**
		 * Page code sent back to UiHandler as Message.what once probing succeeds.
		 */
		int toPageIndex;

	    public checkDeviceWiFiThread(int toPage) {
                super();
		this.toPageIndex = toPage;
	    }
	    
	    @Override
	public void run() {
		// NVT is the first guess. For webvision, fujida and roadgid, the type that worked last
		// time comes first; a missing, non-numeric or unknown stored value falls back to NVT.
		int tryType = Utils.LuDeviceType_nvt;

		if (Utils.g_current_oem == Utils.g_oem_webvision || Utils.g_current_oem == Utils.g_oem_fujida
				|| Utils.g_current_oem == Utils.g_oem_roadgid) {
			try {
				tryType = Integer.valueOf(Utils.getValueFromPrefrence(context, Utils.lastDeviceTypePrefence));
			} catch (Exception e) {
				tryType = Utils.LuDeviceType_nvt;
			}
			try{
			    if (tryType != Utils.LuDeviceType_nvt && tryType != Utils.LuDeviceType_hisi
                        && tryType != Utils.LuDeviceType_wifi && tryType != Utils.LuDeviceType_mstar) {
                    tryType = Utils.LuDeviceType_nvt;
                }
			}catch(Exception e){
			}

		}

		// Each flag is cleared when its type has been tried, so each type is tried at most once
		// per run.
		boolean tryNVT = true;
		boolean tryWIFI = true;
		boolean tryHisi = true;
		boolean tryMstar = true;
		String version = null;
		String xmlResult = null;
		///初始化一个参数过度的解析xml对象实例
		ParseXml xmlParser = new ParseXml();

		// The loop ends when a type succeeds or the chain below gives none. Fujida with NVT first
		// tries NVT, then WiFi, then stops; webvision tries NVT, HiSi and MStar; OEMs outside
		// these groups try only NVT.
		while (Utils.g_deviceType == Utils.LuDeviceType_none && tryType != Utils.LuDeviceType_none) {
			if (tryType == Utils.LuDeviceType_nvt) {
				tryNVT = false;
				// NVT: an HTTP query returns XML, and a non-empty parsed version counts as a
				// connected device.
				xmlResult = HttpUtils.submitGetData(HttpUtils.getCurrVersion);
				version = xmlParser.readStringXmlOutString(xmlResult);
				if (!version.equals("")) {
					Utils.g_deviceType = Utils.LuDeviceType_nvt;
				}
			} else if (tryType == Utils.LuDeviceType_hisi) {
				tryHisi = false;
				// HiSi: the identify string must equal the fixed value and the device attributes
				// must be readable. guessDeviceIP runs only after that succeeds.
				String identify = LuHisiDataCenter.getDeviceIdentify(null);
				if (identify != null && identify.equals("myhdcdragon")) {
					LuDeviceAttributeModel model = LuHisiDataCenter.getDeviceAttr(null);
					if (model != null) {
						Utils.g_deviceType = Utils.LuDeviceType_hisi;

						LuHisiDataCenter.guessDeviceIP(context);

						version = model.firmwareVersion;
					}
				}
			} else if (tryType == Utils.LuDeviceType_wifi) {
				tryWIFI = false;
				// WiFi: after init and connectDevice, both the version and the device info must be
				// non-null.
				LuWiFiDataCenter.getInstance().init();
				if (LuWiFiDataCenter.getInstance().connectDevice()) {
					version = LuWiFiDataCenter.getInstance().getVersion();

					if (version != null && LuWiFiDataCenter.getInstance().getDeviceInfo() != null) {
						Utils.g_deviceType = Utils.LuDeviceType_wifi;
					}
				}
			} else if (tryType == Utils.LuDeviceType_mstar) {
			    tryMstar = false;
                // MStar: a non-null version string is enough.
                version = LuMstarDataCenter.readDeviceVersionInfo();
                if (version != null) {
                    Utils.g_deviceType = Utils.LuDeviceType_mstar;
                }
            }

			// The next type is picked in a fixed order (HiSi, WiFi, NVT, MStar), each limited to
			// the OEMs shown. This decides the probe order after the first try.
			if (tryHisi && (Utils.g_current_oem == Utils.g_oem_webvision || Utils.g_current_oem == Utils.g_oem_roadgid)) {
				tryType = Utils.LuDeviceType_hisi;
			} else if (tryWIFI && Utils.g_current_oem == Utils.g_oem_fujida) {
				tryType = Utils.LuDeviceType_wifi;
			} else if (tryNVT) {
				tryType = Utils.LuDeviceType_nvt;
			} else if (tryMstar && Utils.g_current_oem == Utils.g_oem_webvision) {
			    tryType = Utils.LuDeviceType_mstar;
            } else {
				tryType = Utils.LuDeviceType_none;
			}
		}

		if (Utils.g_deviceType != Utils.LuDeviceType_none) {
			String ssid = "";
			if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
				// Playback-mode flag by type: for NVT it is true only when the version ends in
				// _NT96675, HiSi sets false, MStar sets true, and WiFi leaves it unchanged.
				Utils.g_bNeedEnterPlayback = version.endsWith("_NT96675");
				ssid = HttpUtils.getNVTDeviceSSID(context);
			}else if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
				Utils.g_bNeedEnterPlayback = false;

				LuWiFiInfoModel hisiWifi = LuHisiDataCenter.getWifi(null);
				if (hisiWifi != null) {
					ssid = hisiWifi.ssid;
				}
			} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
			    Utils.g_bNeedEnterPlayback = true;
			    ssid = LuMstarDataCenter.getDeviceSSID();
            } else if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
				ssid = LuWiFiDataCenter.getInstance().getDeviceInfo();
			}
			Log.d("main", "ssid is " + ssid);

			// DeviceFWUpdate and checkUpdateThread read these stored values later, and the
			// firmware tile uses them to skip probing.
			Utils.setValueToPrefrence(context, Utils.curDeviceSSIDPrefence, ssid);
			Utils.setValueToPrefrence(context, Utils.curDeviceVersionPrefence, version);

			// GPS support is stored as "0" for WiFi-type devices and "1" for the others.
			int supportGPS = Utils.g_deviceType == Utils.LuDeviceType_wifi ? 0 : 1;
			Utils.setValueToPrefrence(context, Utils.supportGPSPrefence, String.valueOf(supportGPS));

			// Saves the winning type so the next probe tries it first, and so lgSetLayout can pick
			// the WiFi layout.
			Utils.setValueToPrefrence(context, Utils.lastDeviceTypePrefence, Integer.toString(Utils.g_deviceType));
			// Posted to the main queue before the page message below, so the layout refresh runs
			// before UiHandler opens the next screen.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Utils.g_current_oem == Utils.g_oem_webvision || Utils.g_current_oem == Utils.g_oem_roadgid) {
						lgSetWebvisionLayout();
					} else if (Utils.g_current_oem == Utils.g_oem_fujida) {
					    if (Utils.g_deviceType == Utils.LuDeviceType_wifi) {
					        lgSetFujidaWiFiLayout();
                        } else {
                            initView();
                        }
					}
				}
			});

			// Live view skips the SD card and recording checks and goes straight to the handler.
			if (toPageIndex == g_connect_page_liveview) {
				uiHandler.sendEmptyMessage(toPageIndex);
			} else {
				boolean bRecord = false;

				if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
					// For NVT, mHasSDCard is set true right after readSDTotalSpace, so the
					// record-status query always runs.
					HttpUtils.readSDTotalSpace();
					mHasSDCard = true;

					if (mHasSDCard) {
						String recordStatusResult = HttpUtils.submitGetData(HttpUtils.GetRecordStatus);
						// A non-zero parsed record status counts as recording.
						bRecord = xmlParser.readStringXmlOut(recordStatusResult) != 0;
					}
				} else if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
					LuSDInfoModel model = LuHisiDataCenter.getSdState(null);

					// HiSi and MStar read the SD state from a model and only query recording when
					// a card is present. WiFi-type devices skip both checks, so bRecord stays
					// false.
					mHasSDCard = model.hasSDCard;

					if (mHasSDCard) {
						bRecord = LuHisiDataCenter.getRecordState();
					}
				} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
				    LuSDInfoModel sdModel = LuMstarDataCenter.readSDInfo();
				    mHasSDCard = sdModel.hasSDCard;

                    if (mHasSDCard) {
                        bRecord = LuMstarDataCenter.readRecordState() > 0;
                    }
                }

				// If the device is not recording, the page opens right away. Otherwise recording
				// is stopped with the type's own call (startRecord with false) and arg1 = 1 is
				// sent.
				if (!bRecord) {
					uiHandler.sendEmptyMessage(toPageIndex);
				} else {
					if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
						HttpUtils.submitGetData(HttpUtils.RecordStop);
					} else if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
						LuHisiDataCenter.startRecord(null, false);
					} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
					    LuMstarDataCenter.startRecord(false);
                    }
					
					Message msg = new Message();
					msg.what = toPageIndex;
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
				}
			}
		} else {
			// No type answered, so message 1 makes UiHandler show the connection guide.
			uiHandler.sendEmptyMessage(1);
		}
	}
    }

	/**
	 * Path relative to external storage for the single file that upload() sends.
	 */
	private static String uploadFilename = "/DCIM/Camera/SDCarDVVVV.bin";

	/**
	 * 
	 * @ClassName: checkUpdateThread </br>
	 * @Description: 检测是否有更新
	 */
	class checkUpdateThread implements Runnable {
	    
	    @Override
	    public void run() {
		// The stored version must look like model_version: the part before the first underscore is
		// the firmware model and the next part is the version. "M1_2.0" gives "M1" and "2.0"; an
		// empty or null value, or one with no underscore, ends the check.
		String firmWareModel = "";
		String version = "";
		
		String versionInfo = Utils.getValueFromPrefrence(context, Utils.curDeviceVersionPrefence);
		// The "".equals form is null-safe, so a null preference reaches the null test instead of
		// throwing.
		if("".equals(versionInfo) || versionInfo == null || versionInfo.split("_").length < 2) {
		    return;
		} else {
		    firmWareModel = versionInfo.split("_")[0];
		    version = versionInfo.split("_")[1];
		}

		String responseValue = HttpUtils.submitGetData(newestVersionUrl(firmWareModel));
		if (StringUtil.isNotEmpty(responseValue)) {
			try {
				// Any parse error, or a missing versionNumber (which throws in equals), is caught
				// and ignored, so no prompt appears.
				JSONObject json = JSON.parseObject(responseValue);
				JSONObject data = json.getJSONObject("data");
				if (data != null) {
					String newestVersion = data.getString("versionNumber");
					String uploadedVersion = Utils.getValueFromPrefrence(context, "UPLOADVersion");
					// The prompt shows only when the newest version differs both from the stored
					// UPLOADVersion value and from the device's current version.
					if (!newestVersion.equals(uploadedVersion) && !newestVersion.equals(version)) {
						uiHandler.sendEmptyMessage(6);
					}
				}
			} catch (Exception e) {
			}
		}
	    }

	}

	/**
	 * The update server's newest-version request for a firmware model, as checkUpdateThread and
	 * DeviceFWUpdate send it.
	 */
	static String newestVersionUrl(String firmWareModel) {
		String lan = Locale.getDefault().getLanguage();
		Log.i("MainMenu", "locale:" + lan);
		// Language codes sent to the server: 1 for Chinese, 3 for Russian, 4 for Vietnamese, and 2
		// for everything else.
		String sysLang = "2";
		if (lan.startsWith("ru")) {
			sysLang = "3";
		} else if (lan.startsWith("vi")) {
			sysLang = "4";
		} else if (lan.startsWith("zh")){
			sysLang = "1";
		} else {
			sysLang = "2";
		}

		// Fills the xxxFM and xxxLang placeholders in the URL template with the model and language
		// code.
		return getNewestVersion.replace("xxxFM", firmWareModel).replace("xxxLang", sysLang);
	}

	private void lgSetWebvisionLayout() {


	}

	/**
	 * URL template whose xxxFM and xxxLang placeholders newestVersionUrl replaces.
	 */
	private static String getNewestVersion ="http://fw.vendor.example:8080/DgsServer/push/api/getNewestVersion?firmWareModel=xxxFM&sysLanguage=xxxLang";

	/**
	 * Creates each app folder under external storage if it does not exist and logs whether mkdirs
	 * succeeded. For fujida it also moves files out of the DashGoPush folder, and finally asks the
	 * media scanner to scan the video folder.
	 */
	public void initLocalDir(){
		//在本地创建目录
		String rootPath = Environment.getExternalStorageDirectory() + FileUtil.ROOT_PATH;
		File locFile = new File(rootPath);

		if (!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.ROOT_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.IMAGE_FILE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.IMAGE_FILE_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.VIDEO_FILE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.VIDEO_FILE_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.LOCAL_FILE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.LOCAL_FILE_PATH + " mkdirs result:" + bRet);
		}

		try {
			if (Utils.g_current_oem == Utils.g_oem_fujida) { //把DashGoPush目录下的文件移到本地目录
				String dashgoPushPath = Environment.getExternalStorageDirectory() + "/DashGoPush";
				File pushFile = new File(dashgoPushPath);
				if (pushFile.exists()) {
					// listFiles returns null when a subfolder is missing. The loop then throws,
					// and the catch skips the remaining moves and the deleteOnExit call.
					File[] videoFiles = new File(dashgoPushPath + "/Videos").listFiles();
					File[] lockFiles = new File(dashgoPushPath + "/lock").listFiles();
					File[] gpsFiles  = new File(dashgoPushPath + "/GPSInfo").listFiles();
					// Videos go to the video folder; the lock and GPSInfo files both go to the
					// local file folder.
					for (File file : videoFiles) {
						File newName = new File(FileUtil.VIDEO_FILE_PATH + "/" + file.getName());
						file.renameTo(newName);
					}
					for (File file : lockFiles) {
						File newName = new File(FileUtil.LOCAL_FILE_PATH + "/" + file.getName());
						file.renameTo(newName);
					}
					for (File file : gpsFiles) {
						File newName = new File(FileUtil.LOCAL_FILE_PATH + "/" + file.getName());
						file.renameTo(newName);
					}
					// deleteOnExit only takes effect when the VM exits normally, and a folder is
					// removed only if it is empty by then.
					pushFile.deleteOnExit();
				}
			}
		} catch (Exception e) {
		}

		// These folders are created after the move block, so a failed move does not stop them
		// being made.
		locFile = new File(FileUtil.APP_LOG_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.APP_LOG_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.THUMB_FILE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.THUMB_FILE_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.GPS_FILE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.GPS_FILE_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.TRADE_GPS_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.TRADE_GPS_PATH + " mkdirs result:" + bRet);
		}

		locFile = new File(FileUtil.FW_UPDATE_PATH);
		if(!locFile.exists()){
			boolean bRet = locFile.mkdirs();
			Log.i("SplashScreen", FileUtil.FW_UPDATE_PATH + " mkdirs result:" + bRet);
		}

		try {
			// Broadcasts a media-scan request for the video folder; any exception is ignored.
			Uri data = Uri.fromFile(new File(FileUtil.VIDEO_FILE_PATH));
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,data));
		} catch (Exception e) {
		}

	}

	/**
	 * Sends the files in filePaths to the device as one multipart/form-data POST. Each part is
	 * "--" plus the boundary, a Content-Disposition line with the file name, an octet-stream
	 * Content-Type, a blank line, the file bytes and a CRLF. The body ends with CRLF, "--", the
	 * boundary, "--" and CRLF.
	 */
	public void upload(){
		
		List<String> filePaths = new ArrayList<String>();  
		
		filePaths.add(Environment.getExternalStorageDirectory().toString() +uploadFilename);  
        String httpUrl= LuMstarDataCenter.MSTAR_URL + "/cgi-bin/FWupload.cgi";
		upload(httpUrl, filePaths);
	}

	public static void upload(String httpUrl, List<String> filePaths){
        final String BOUNDARY = "--5MKwmNX2vqLvM8l013GaVS-DW9trkA";
        final String newLine = "\r\n";
        final String PREFIX = "--";
        final String CONTENT_TYPE = "multipart/form-data";
        final String CHARSET = "UTF-8";
        String CONTENT_UA = "Content-Type";
        String CONTENT_TE = "Charsert";
        String CONTENT_DI = "Content-Disposition: form-data; name=\"file\"; filename=\"";
  
        HttpURLConnection conn = null;
        DataInputStream inputStream = null;
        try {
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Both connect and read timeouts are 5 seconds; a timeout lands in the catch below.
            conn.setReadTimeout(1000 * 5);
            conn.setConnectTimeout(1000 * 5);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty(CONTENT_TE, CHARSET);
            conn.setRequestProperty(CONTENT_UA, CONTENT_TYPE + "; boundary="	+ BOUNDARY);
            
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
  
            //定义最后数据分隔线  
            byte[] end_data = (newLine + PREFIX + BOUNDARY + PREFIX + newLine).getBytes();  
              
            // The loop handles any number of paths; upload() and DeviceFWUpdate each send one.
            for (int i = 0, len= filePaths.size(); i < len; i++) {
                String filePathString = filePaths.get(i);
                File file = new File(filePathString);



                String sbString =CONTENT_DI + file.getName()+"\""+newLine;

                  
                ds.write((PREFIX + BOUNDARY + newLine + sbString
                    + "Content-Type:application/octet-stream"+ newLine+newLine).getBytes());
                  
                inputStream = new DataInputStream(new FileInputStream(file));  
                int bytes = 0;  
                byte[] bufferOut = new byte[2048];  
                  
                // Copies the file in 2048-byte chunks and logs each chunk's size.
                while ((bytes = inputStream.read(bufferOut)) != -1) {
                	ds.write(bufferOut, 0, bytes);
                    Log.d("@@@@@@@", "trans==="+bytes);

                }  
                ds.write(newLine.getBytes());  
                inputStream.close();  
            }
              
            //写上结尾标识  
            ds.write(end_data);  
            ds.flush();
            ds.close();  
              
            /** 
             * 获取响应码 
             */  
            int res = conn.getResponseCode();
            // The response code is only logged; nothing checks whether the upload succeeded.
            Log.d("@@@@@@@", "#############Response Code ==="+res);
              
        } catch (Exception e) {
            System.out.println("POST FAILED:"+e);  
            e.printStackTrace();  
        } finally {
            // A failed write leaves the file open and the connection up: release both.
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
            if (conn != null) conn.disconnect();
        }
          
    }
	
}
