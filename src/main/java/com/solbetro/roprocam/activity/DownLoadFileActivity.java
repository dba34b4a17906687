/*
 * Lists the files stored on a connected camera in tabbed pages and drives batch select, download
 * and delete on them. onCreate starts one background loader, chosen by Utils.g_deviceType, which
 * fetches the file lists. The loader posts message 2 to show a spinner and message 1 to attach the
 * pager adapter, which then creates the page fragments and hands them the shared lists and
 * handler. After that, UI changes go through downLoadHandler's numbered messages: 3 enters select
 * mode, 4 leaves it, 5 shows a count, 6 and 7 forward batch download and delete, and 8 toggles
 * select all. Leaving the screen runs openRecordThread on the device, and a socket broadcast
 * mapped to action 3 or 6 closes the screen with result code 11.
 */
package com.solbetro.roprocam.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.fragment.DownLoadLockedFrag;
import com.solbetro.roprocam.fragment.DownLoadVideoBackFrag;
import com.solbetro.roprocam.fragment.DownLoadVideoFrag;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.DownloadManager1;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.DownloadManager3;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.WiFiUtil;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.view.MyViewPager;
import com.solbetro.roprocam.view.PagerSlidingTabStrip;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import x1.Studio.Xml.ParseXml;

public class DownLoadFileActivity extends FragmentActivity{
	
	/**
	 * Built in onCreate on the main thread, so it is bound to the main looper and every numbered
	 * message runs there. Loader threads and fragments post to it, and it must exist before the
	 * loaders start.
	 */
	public downLoadHandler handler;
	private Context context;
	private MyViewPager pager;
	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	/**
	 * Created only by message 2 through initDialog. Message 1 dismisses it, so each loader posts 2
	 * before 1 from the same thread, which keeps them in that order.
	 */
	public ProgressDialog dialog;
	private TitleBarView titleBar;
	private LinearLayout file_batch_menu;
	private RelativeLayout batchDownload_btn;
	/**
	 * Static, so it outlives this instance. Any non-empty value makes onResume reset it to empty
	 * and reload the list of the page currently shown.
	 */
	public static String playBackDeleteFile = "";
	private RelativeLayout batchDelete_btn;
	private DownLoadVideoFrag videoFragment;
	private DownLoadVideoBackFrag videoBackFragment;
	private DownLoadLockedFrag lockedFragment;
	
	/**
	 * These lists are given to fragments by reference in MyPagerAdapter.getItem, which runs only
	 * after message 1. So a loader may either fill them or replace the field with a new list
	 * before posting 1.
	 */
	private ArrayList<SDCardFileEntity> videoList = new ArrayList<SDCardFileEntity>();
	private ArrayList<SDCardFileEntity> videoBackList = new ArrayList<SDCardFileEntity>();

	private ArrayList<SDCardFileEntity> localList = new ArrayList<SDCardFileEntity>();

	private ArrayList<SDCardFileEntity> videoViewList = new ArrayList<SDCardFileEntity>();

	/**
	 * Updated by onPageSelected and read by the options menu and onResume. The handler messages
	 * read pager.getCurrentItem() instead.
	 */
	public int currPageIndex = 0;
	/**
	 * Select-all state of the options menu, separate from selectAll, which belongs to the title
	 * bar button of message 8. onCreateOptionsMenu picks the icon from it.
	 */
	public boolean checked = false;
	/**
	 * True from message 3 until message 4. While it is set, the back key leaves select mode
	 * instead of closing the screen.
	 */
	private boolean curSelectMode = false;
	private boolean selectAll = false;
	private static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr";
	private SocketReceiver receiver;
	
	/**
	 * Read from the launching intent; false when the extra is absent. openRecordThread gets it to
	 * decide whether to restart recording.
	 */
	private boolean isRecord;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Must come before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		super.onCreate(savedInstanceState);
		
		context=this;
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.download_activity);
		
		// Created before the loader threads below, since each of them posts message 2 at once.
		handler=new downLoadHandler();
		
		initTitleBar();
		dm = getResources().getDisplayMetrics();
		pager=(MyViewPager) findViewById(R.id.pager);
		// There are at most three tabs, so a limit of 3 keeps every page instantiated. This lets
		// the handler and onPageSelected reach fragments of pages not on screen.
		pager.setOffscreenPageLimit(3);
		tabs=(PagerSlidingTabStrip)findViewById(R.id.tabs);
		tabs.setOnPageChangeListener(new pageChangeListener());

		// Exactly one loader runs per device type. Any other type starts none, so no spinner is
		// shown and the pager never gets an adapter.
		if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
			new Thread(new initfileList()).start();
		} else if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
			new Thread(new loadHisiFiles()).start();
		} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
			new Thread(new loadMstarFiles()).start();
		}

		isRecord=getIntent().getBooleanExtra("isRecord",false);
		
		// Registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction(SOCKER_RCV);
		receiver = new SocketReceiver();
		registerReceiver(receiver, filter);
		
		file_batch_menu=(LinearLayout) findViewById(R.id.file_batch_menu);
		batchDownload_btn=(RelativeLayout) findViewById(R.id.batchDownload_btn);
		batchDelete_btn=(RelativeLayout) findViewById(R.id.batchDelete_btn);
		// These buttons sit in file_batch_menu, which only message 3 makes visible. They post
		// messages 6 and 7 so that the fragment of the current page does the work.
		batchDownload_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(6);
			}
		});
		batchDelete_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(7);

			}
		});
	}
	/**
	 * Called from message 1 after the tabs are bound to the pager. Sizes are converted with the
	 * display metrics: at density 3.0, the 2 dp indicator becomes 6 px and the 1 dp underline 3
	 * px.
	 */
	private void setTabsValue() 
	{
		tabs.setShouldExpand(true);
		tabs.setDividerColor(Color.TRANSPARENT);
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		tabs.setIndicatorColor(getResources().getColor(R.color.tabs_SelectedTextColor));
		tabs.setSelectedTextColor(getResources().getColor(R.color.tabs_SelectedTextColor));
		tabs.setTextColor(getResources().getColor(R.color.tabs_textcolor));
	}
	/**
	 * On KitKat and later the status bar is made translucent, so the title is pushed down by the
	 * status bar height to stay below it.
	 */
	public void initTitleBar()
	{
		titleBar=(TitleBarView)findViewById(R.id.file_title_bar);
	    titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.VISIBLE);
	    titleBar.setTitleText(R.string.main_menu_camerafile_short);
	    titleBar.setBtnLeftImage(R.mipmap.back_cicle);
	    titleBar.setBtnRightImage(R.mipmap.icon_select);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	  	  	getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	  		int	statusHeight=ScreenUtil.getStatusBarHeight(context);
	  		titleBar.setTitleTopMargin(statusHeight);
	  	}
	    // Unlike the back key and the home item, this leaves without checking the download
	    // managers: it always starts openRecordThread and then finishes.
	    titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new openRecordThread(isRecord)).start();
				finish();
			}
		});
	    titleBar.setBtnRightOnclickListener(new selectMode());
	}
	/**
	 * With Utils.g_current_oem equal to g_oem_roadgid there are three tabs (front video, back
	 * video, locked); otherwise there are two (video, locked). So position 1 means the back video
	 * page or the locked page depending on the OEM. Every branch of the activity repeats this
	 * mapping. Fragments are cached in activity fields so the handler can call them directly.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter 
	{

		private String[] titles=null;
		
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		/**
		 * Builds the titles once, lazily. getPageTitle and getCount both call it because either
		 * may be the first to run.
		 */
		public void initTitles()
		{
			if(titles==null)
			{
				if (Utils.g_current_oem == Utils.g_oem_roadgid) {
					titles = new String[] {context.getResources().getString(R.string.lu_devfile_front_video),
							context.getResources().getString(R.string.lu_devfile_back_video), context.getResources().getString(R.string.lock_file)};
				} else {
					titles = new String[] {context.getResources().getString(R.string.video_file), context.getResources().getString(R.string.lock_file)};
				}
			}
		}
		@Override
		public CharSequence getPageTitle(int position)
		{
			initTitles();
			return titles[position];
		}

		@Override
		public int getCount() {
			initTitles();
			return titles.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0:
					if(videoFragment == null)
					{
						videoFragment = new DownLoadVideoFrag(videoList,handler);
					}
					return videoFragment;
				case 1:
					if (Utils.g_current_oem == Utils.g_oem_roadgid) {
						if (videoBackFragment == null) {
							videoBackFragment = new DownLoadVideoBackFrag(videoBackList, handler);
						}
						return videoBackFragment;
					} else {
						if(lockedFragment == null)
						{
							lockedFragment = new DownLoadLockedFrag(localList,handler);
						}
						return lockedFragment;
					}
				case 2:
					if(lockedFragment == null)
					{
						lockedFragment = new DownLoadLockedFrag(localList,handler);
					}
					return lockedFragment;
			}
			return null;
		}
	}
	/**
	 * Runs again after each updateMenu, so the icon follows checked.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_selectall, menu);
		MenuItem menuItem = menu.findItem(R.id.download_selectall);
		if(checked)
		{
			menuItem.setIcon(R.mipmap.comm_img_actionbar_checkall_nor);
		}
		else
		{
			menuItem.setIcon(R.mipmap.comm_img_actionbar_checkall_not_nor);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
					// The screen closes in any case, but the device is only sent back to recording
					// when none of the four download managers reports an active download.
					if((!DownloadManager1.isDownloading)&&(!DownloadManager2.isDownloading)&&
							(!DownloadManager3.isDownloading)&&(!DownloadManager4.isDownloading))
					{
						new Thread(new openRecordThread(isRecord)).start();
					}
					finish();
				break;
			case R.id.download_selectall:
				{
					// Toggles checked. It cancels or selects all on the fragment at currPageIndex,
					// mapping index 1 by OEM as the adapter does.
					if(checked)
					{
						if(currPageIndex == 0)
						{
							videoFragment.selectCancel();
						}
						else
						{
							if(currPageIndex == 1)
							{
								if (Utils.g_current_oem == Utils.g_oem_roadgid) {
									videoBackFragment.selectCancel();
								} else {
									lockedFragment.selectCancel();
								}
							}
							else
							
							if(currPageIndex==2)
							{
								lockedFragment.selectCancel();
							}
						}
						checked=false;
					}
					else
					{
						if(currPageIndex==0)
						{
							videoFragment.selectAll();
						}
						else
						if(currPageIndex==1)
						{
							if (Utils.g_current_oem == Utils.g_oem_roadgid) {
								videoBackFragment.selectAll();
							} else {
								lockedFragment.selectAll();
							}
						} 
						else
						if(currPageIndex==2)
						{
							lockedFragment.selectAll();
						}
						checked=true;
					}
					updateMenu();
				}
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void updateMenu()
	{
		// Panel 0 is the options panel. Invalidating it makes the framework call
		// onCreateOptionsMenu again, which redraws the icon.
		this.getWindow().invalidatePanelMenu(0);	
	}
	class selectMode implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			handler.sendEmptyMessage(3);
		}
			
	}
	
	class normalMode implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			handler.sendEmptyMessage(4);
		}
			
	}
	/**
	 * Consumes home, back and menu; other keys, such as volume, get the default handling. In select
	 * mode, back only leaves select mode instead of closing the screen.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		switch (keyCode)
            {
                case KeyEvent.KEYCODE_HOME:
                	// The home key is consumed after reconnecting. Any other key not handled here
                	// falls through to the default handling.
                	Utils.reConnectBack(this);
                    break;
                case KeyEvent.KEYCODE_BACK:
    				if(curSelectMode)
    				{
    					handler.sendEmptyMessage(4);
    				}
    				else
    				{
    					// Same check as the home menu item: recording restarts only when no
    					// download is running, but the screen closes regardless.
    					if((!DownloadManager1.isDownloading)&&(!DownloadManager2.isDownloading)&&
								(!DownloadManager3.isDownloading)&&(!DownloadManager4.isDownloading))
    					{
    						new Thread(new openRecordThread(isRecord)).start();
    					}
    					finish();
    				}
                    break;
                case KeyEvent.KEYCODE_MENU:
                    break;
                default:
                	return super.onKeyDown(keyCode, event);
            }
		return true;
	}
	class downLoadHandler extends Handler
	{
		public downLoadHandler()
		{
			
		}
		public downLoadHandler(Looper looper) 
		{
			super(looper);
		}
		/**
		 * Dispatches on msg.what. Numbers outside 1 to 8 are only logged.
		 */
		public void handleMessage(Message msg) 
		{
			Log.d("downLoadHandler", "handleMessage......:" + msg.what);
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					// The lists are final by now, because the loader wrote them before posting
					// this message. The adapter creates the fragments from them from here on.
					pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
					tabs.setViewPager(pager);
					setTabsValue();
					dialog.dismiss();
					break;
				case 2:
					// A new dialog is built each time, replacing the field.
					initDialog();
					dialog.setMessage(context.getResources().getString(R.string.getfileinformation));
					dialog.show();
					break;
				case 3:
				{
					// Until message 1 has attached the adapter there are no fragments, so the tap
					// is ignored.
					if (videoFragment == null)
						break;
					curSelectMode = true;

					file_batch_menu.setVisibility(View.VISIBLE);
					// Paging and tab clicks are turned off, so the page cannot change while
					// selecting. Messages 6, 7 and 8 therefore reach the same fragment that
					// receives changeMode(2) below.
					pager.setScrollble(false);
					tabs.setTextColor(getResources().getColor(R.color.tabs_textDisableColor));
					tabs.setTabClick(false);
					titleBar.removeBtnRightImage();
					titleBar.setBtnRight(R.string.photo_select_all);
					titleBar.removeBtnLeftImage();
					titleBar.setBtnLeft(R.string.cancel);
					titleBar.setBtnLeftOnclickListener(new normalMode());
					// In select mode, the right button toggles select all through message 8
					// instead of entering select mode.
					titleBar.setBtnRightOnclickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(8);
						}
					});
					
					int currIndex=pager.getCurrentItem();
					if(currIndex==0)
					{
						// The page fragment gets 2 here and 1 when message 4 restores normal mode.
						videoFragment.changeMode(2);
					}
					else
					if(currIndex==1)
					{
						if (Utils.g_current_oem == Utils.g_oem_roadgid) {
							videoBackFragment.changeMode(2);
						} else {
							lockedFragment.changeMode(2);
						}
					}
					else
					if(currIndex==2)
					{
						lockedFragment.changeMode(2);
					}
					
					break;
				}
				case 4:
				{
					// Resetting selectAll makes the next select mode start with the button showing
					// "select all".
					curSelectMode = false;
					selectAll = false;

					file_batch_menu.setVisibility(View.GONE);
					pager.setScrollble(true);
					tabs.setTextColor(getResources().getColor(R.color.tabs_textcolor));
					tabs.setTabClick(true);
					// Brings the title bar back to its onCreate state: back image with the record
					// restart, and a select image that posts 3.
					titleBar.setBtnLeft("");
					titleBar.setBtnRightEmpty();
					titleBar.setTitleText(R.string.main_menu_camerafile_short);
					titleBar.setBtnLeftImage(R.mipmap.back_cicle);
					titleBar.setBtnRightImage(R.mipmap.icon_select);
					titleBar.setBtnLeftOnclickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new Thread(new openRecordThread(isRecord)).start();
							
							finish();
						}
					});
					titleBar.setBtnRightOnclickListener(new selectMode());
					int currIndex=pager.getCurrentItem();
					if(currIndex==0)
					{
						videoFragment.changeMode(1);
					}
					else
					if(currIndex==1)
					{
						if (Utils.g_current_oem == Utils.g_oem_roadgid) {
							videoBackFragment.changeMode(1);
						} else {
							lockedFragment.changeMode(1);
						}
					}
					else
					if(currIndex==2)
					{
						lockedFragment.changeMode(1);
					}
				}
				break;
				case 5:
					int totalCount=msg.arg1;
					int selectionCount=msg.arg2;
					// The sender puts the total in arg1 and the selected count in arg2. For
					// example, arg1 20 and arg2 3 show "3/20".
					titleBar.setTitleTextStr(selectionCount+"/"+totalCount);
					
					break;
					
				case 6:
					// Only the current page's fragment is asked to download, with index 1 resolved
					// by OEM.
					int currIndex=pager.getCurrentItem();
					if(currIndex==0)
					{
						videoFragment.setDownloadBtnOnclick();
					}
					else
					if(currIndex==1)
					{
						if (Utils.g_current_oem == Utils.g_oem_roadgid) {
							videoBackFragment.setDownloadBtnOnclick();
						} else {
							lockedFragment.setDownloadBtnOnclick();
						}
					}
					else
					if(currIndex==2)
					{
						lockedFragment.setDownloadBtnOnclick();
					}
				
					
					break;
				case 7:
					// Same routing as message 6, but for delete.
					int currIndex1=pager.getCurrentItem();
					if(currIndex1==0)
					{
						videoFragment.setDeletBtnOnclick();
					}
					else
					if(currIndex1==1)
					{
						if (Utils.g_current_oem == Utils.g_oem_roadgid) {
							videoBackFragment.setDeletBtnOnclick();
						} else {
							lockedFragment.setDeletBtnOnclick();
						}
					}
					else
					if(currIndex1==2)
					{
						lockedFragment.setDeletBtnOnclick();
					}
					
					break;
				case 8:
					int currIndex2=pager.getCurrentItem();
					// Each press flips selectAll and the button text between select all and
					// cancel, then applies the same change to the current page.
					if (selectAll) {
						selectAll = false;
						titleBar.setBtnRight(R.string.photo_select_all);
						if (currIndex2 == 0) {
							videoFragment.selectCancel();
						} else if (currIndex2 == 1) {
							if (Utils.g_current_oem == Utils.g_oem_roadgid) {
								videoBackFragment.selectCancel();
							} else {
								lockedFragment.selectCancel();
							}
						} else if (currIndex2 == 2) {
							lockedFragment.selectCancel();
						}
					} else {
						selectAll = true;
						titleBar.setBtnRight(R.string.cancel_select);
						if (currIndex2 == 0) {
							videoFragment.selectAll();
						} else if (currIndex2 == 1) {
							if (Utils.g_current_oem == Utils.g_oem_roadgid) {
								videoBackFragment.selectAll();
							} else {
								lockedFragment.selectAll();
							}
						} else if (currIndex2 == 2) {
							lockedFragment.selectAll();
						}
					}
				break;
	
			}
		}
	}
	/**
	 * The back key can cancel the dialog, but a touch outside it cannot.
	 */
	public void initDialog()
	{
		dialog= new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}
	class pageChangeListener implements ViewPager.OnPageChangeListener 
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}

		@Override
		public void onPageSelected(int index) 
		{
			// Recorded for the options menu and onResume. Leaving a page while options-menu
			// select-all is on cancels the selection on the other pages and clears checked, so the
			// next page starts unselected.
			currPageIndex = index;
			switch (index)
			{
				case 0:
					if(checked)
					{
						lockedFragment.selectCancel();
						if (videoBackFragment != null) {
							videoBackFragment.selectCancel();
						}
						checked = false;
					}
					updateMenu();
					break;
				case 1:
					if(checked)
					{
						// On the non-roadgid layout, page 1 is the locked page itself, so only the
						// video page is cancelled there.
						videoFragment.selectCancel();
						if (Utils.g_current_oem == Utils.g_oem_roadgid) {
							lockedFragment.selectCancel();
						}
						checked = false;
					}
					updateMenu();
					break;
				case 2:
					if(checked)
					{
						videoFragment.selectCancel();
						if (videoBackFragment != null) {
							videoBackFragment.selectCancel();
						}
						checked = false;
					}
					updateMenu();
					break;
					
			}
		}
		
	}
	/**
	 * Runs off the main thread. If the device must enter playback first, it switches mode and
	 * pauses 200 ms before asking for the file list. The XML reply is parsed into a map read under
	 * the keys videoList, lockList and videoViewList.
	 */
	class initfileList extends Thread 
	{
		public void run()
		{
			handler.sendEmptyMessage(2);
			if(Utils.g_bNeedEnterPlayback)
			{
				HttpUtils.submitGetData(HttpUtils.ChangeModeBackPlay);
				try 
				{
					Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
			String strXml = HttpUtils.submitGetData(HttpUtils.getSDFiles);
			Log.i("DownLoadFile", "xml:"+strXml);
			Map<String, ArrayList<SDCardFileEntity>> map = new ParseXml().readDownLoadFileFromXml(strXml);
			if (Utils.g_current_oem == Utils.g_oem_roadgid) {
				ArrayList<SDCardFileEntity> allVideos = map.get("videoList");
				// Both lists are emptied first, so the split below starts from nothing.
				videoList.clear();
				videoBackList.clear();
				// file names containing "R" go to the rear camera list
				for (int i = 0; i < allVideos.size(); i++) {
					// For example, a name containing "R" goes to the back list and any other name
					// goes to the front list. The test is case-sensitive and matches "R" anywhere
					// in the name.
					if (allVideos.get(i).getName().contains("R")) {
						videoBackList.add(allVideos.get(i));
					} else {
						videoList.add(allVideos.get(i));
					}
				}
			} else {
				// The field is replaced by the parsed list. The fragment gets that object later in
				// getItem, after message 1.
				videoList = map.get("videoList");
			}
			localList = map.get("lockList");
			videoViewList = map.get("videoViewList");
			
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
		
	}

	class loadMstarFiles extends Thread {

		@Override
		public void run() {
			// This flag stays true for the whole load and is cleared before message 1 is posted.
			SocketService.needIgnoreHeart = true;
			handler.sendEmptyMessage(2);

			if (Utils.g_bNeedEnterPlayback) {
				LuMstarDataCenter.enterPlaybackMode(true);
			}
			LuMstarDataCenter.loadFileList();
			// The lists are taken by reference from the data center's static fields, not copied.
			// The back list is emptied because this device type has no separate back list.
			videoList = LuMstarDataCenter.videoList;
			videoBackList.clear();
			localList = LuMstarDataCenter.lockVideoList;
			SocketService.needIgnoreHeart = false;
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	class loadHisiFiles extends Thread {
		
		@Override
		public void run() 
		{
			handler.sendEmptyMessage(2);
			// If the device is recording, it is told to stop before listing.
			boolean bRecord = LuHisiDataCenter.getRecordState();
			if(bRecord) {
				LuHisiDataCenter.startRecord(null, false);
			}
			
			// Four directories are read in turn: front_norm and back_norm go into videoList, and
			// front_emr and back_emr go into localList. Within each, only entries whose parsed
			// file reports isVideo are kept. A count of 0 or less skips that directory; a count of
			// 12 asks for the range "0" to "12". Entries are appended to whatever the lists
			// already hold.
			int filecount = LuHisiDataCenter.getFileCountForDir(null, "front_norm");
			Log.d("file", "filecount = " + filecount);
			if (filecount > 0) {
			
				String startstr = "0";
				String endstr = Integer.toString(filecount);
				List<String> list = LuHisiDataCenter.getFileList(null, "front_norm", startstr, endstr);

				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					SDCardFileEntity homeFile = new SDCardFileEntity();
					homeFile.initHisiFile(str);
					if (homeFile.isVideo())
					{
						videoList.add(homeFile);
					}
				}
				
			}
				
			
			filecount = LuHisiDataCenter.getFileCountForDir(null, "back_norm");
			if (filecount > 0) {
			
				String startstr = "0";
				String endstr = Integer.toString(filecount);
				List<String> list = LuHisiDataCenter.getFileList(null, "back_norm", startstr, endstr);

				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					SDCardFileEntity homeFile = new SDCardFileEntity();
					homeFile.initHisiFile(str);
					if (homeFile.isVideo())
					{
						videoList.add(homeFile);
					}
				}
				
			}

			filecount = LuHisiDataCenter.getFileCountForDir(null, "front_emr");
			if (filecount > 0) {
			
				String startstr = "0";
				String endstr = Integer.toString(filecount);
				List<String> list = LuHisiDataCenter.getFileList(null, "front_emr", startstr, endstr);

				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					SDCardFileEntity homeFile = new SDCardFileEntity();
					homeFile.initHisiFile(str);
					if (homeFile.isVideo())
					{
						localList.add(homeFile);
					}
				}
				
			}

			filecount = LuHisiDataCenter.getFileCountForDir(null, "back_emr");
			if (filecount > 0) {
			
				String startstr = "0";
				String endstr = Integer.toString(filecount);
				List<String> list = LuHisiDataCenter.getFileList(null, "back_emr", startstr, endstr);

				for (int i = 0; i < list.size(); i++) {
					String str = list.get(i);
					SDCardFileEntity homeFile = new SDCardFileEntity();
					homeFile.initHisiFile(str);
					if (homeFile.isVideo())
					{
						localList.add(homeFile);
					}
				}
				
			}
			
			// Posted after all four directories, so the adapter sees complete lists.
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Undoes what the loaders set up when the user leaves. If playback mode was entered, nvt and
	 * mstar devices are switched back; hisi needs no switch. Then, if m_bNeedStart holds,
	 * recording starts on whichever device type is connected.
	 */
	class openRecordThread extends Thread {
		public boolean m_bNeedStart = false;

		public openRecordThread(boolean m_bNeedStart) {
			this.m_bNeedStart = m_bNeedStart;
		}

		public void run() {
			if (Utils.g_bNeedEnterPlayback) {
				if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
					// 设置mode
					HttpUtils.submitGetData(HttpUtils.ChangeModeRecord);
				} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
					LuMstarDataCenter.enterPlaybackMode(false);
				}
			}
			//开始录制
			if (m_bNeedStart) {
				if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
					HttpUtils.submitGetData(HttpUtils.RecordStart);
				} else if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
					LuHisiDataCenter.startRecord(null, true);
				} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
					LuMstarDataCenter.startRecord(true);
				}
			}
		}
	}

	public class SocketReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only SOCKER_RCV broadcasts are handled. Their "action" extra selects between a
			// device message, parsed from XML into an action id, and a heartbeat, treated as a
			// disconnect via action 6.
			if(intent.getAction().equals(SOCKER_RCV))
			{
				String action=intent.getExtras().getString("action");
				if(action.equals("RcvStr"))
				{
					String content = intent.getExtras().getString("content");
					Log.i("DownLoadFile", "SocketReceiver:"+content);
					ParseXml parseXml = new ParseXml();
					int actionId = parseXml.readStringXmlOut(content);
					doAction(actionId);
				}
				else
				if(action.equals("HeartBeat"))
				{
					Log.i("DownLoadFile", "Device disConnect......");
					doAction(6);
				}
			}
		}

	}
	/**
	 * Ids 3 and 6 end the screen, returning result code 11 with extra "result" set to "AA". Every
	 * other id is ignored.
	 */
	public void doAction(int actionId)
	{
		switch (actionId)
		{
			case 3:
			case 6:
				Intent resultIntent =new Intent();
				resultIntent.putExtra("result", "AA");
				setResult(11,resultIntent);
				finish();
				break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("info", "DownloadFileActivity onResume");
		// The marker is cleared before reloading, so each change triggers one reload. Only the
		// page currently shown is refreshed. Its fragment can still be null if message 1 has not
		// run, hence the null checks.
		if(!"".equals(playBackDeleteFile))
		{
			Log.i("info", "DownloadFileActivity playBackDeleteFile："+playBackDeleteFile);
			playBackDeleteFile = "";

			if (currPageIndex == 0) {
				if(videoFragment!=null)
				{
					videoFragment.initDataList();
					videoFragment.notifyDataSetChange();
				}
			} else if (currPageIndex == 1) {
				if (Utils.g_current_oem == Utils.g_oem_roadgid) {
					if (videoBackFragment != null) {
						videoBackFragment.initDataList();
						videoBackFragment.notifyDataSetChange();
					}
				} else {
					if (lockedFragment != null) {
						lockedFragment.initDataList();
						lockedFragment.notifyDataSetChange();
					}
				}
			} else if (currPageIndex == 2) {
				if(lockedFragment!=null)
				{
					lockedFragment.initDataList();
					lockedFragment.notifyDataSetChange();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.i("info", "DownloadFileActivity onDestroy");
		try
		{
			// Any exception from unregistering is swallowed.
			unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			
		}
		// A loading dialog still shown would leak the window; a later message 1 then finds it
		// dismissed.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// When a home screen is the top task, the player and this screen close. The network with
		// Utils.connectId is then re-enabled unless the id holds -99999999, and failures there are
		// ignored.
		if(isHome())
		{
			if(PlayerActivity.instance!=null)
			PlayerActivity.instance.finish();
			finish();
			if(Utils.connectId!=-99999999) 
			{
				try
				{
					WiFiUtil.enadbleNetWork(this, Utils.connectId);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		PowerManager manager=(PowerManager) getSystemService(POWER_SERVICE);
		
		// When the screen is off, this screen and the player also close, and
		// SocketService.isHidden is set.
		if(!manager.isScreenOn())
		{
			if(PlayerActivity.instance!=null)
			PlayerActivity.instance.finish();
			SocketService.isHidden = true;
			finish();
		}
	}
	/**
	 * Collects the package name of each activity that answers the HOME intent; the list is empty
	 * if none match.
	 */
	private List<String> getHomes() { 
		  List<String> names = new ArrayList<String>();
		  PackageManager packageManager = this.getPackageManager();
		  Intent intent = new Intent(Intent.ACTION_MAIN);
		  intent.addCategory(Intent.CATEGORY_HOME);
		  List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		  for(ResolveInfo ri:resolveInfo) 
		  {
			  names.add(ri.activityInfo.packageName);
		  }
		  return names;
		}
	/**
	 * Compares the package of the single top running task with the home packages. With no home
	 * package found, the answer is false.
	 */
	public boolean isHome(){
		  ActivityManager mActivityManager =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		  List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		  List<String> homes = getHomes();
		  if(homes!=null&&homes.size()>0)
			  return homes.contains(rti.get(0).topActivity.getPackageName());
		  else
			  return false;
	}

}
