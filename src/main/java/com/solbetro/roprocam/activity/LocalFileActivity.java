/*
 * Lists the videos, lock files and images saved on the phone as tabbed pages grouped by date, and
 * lets the user multi-select files to share or delete. onCreate starts a background scan that
 * fills the per-folder lists, prunes download records whose file is gone and posts message 1. The
 * handler then builds the pager, whose adapter hands each list to an AlbumFileFrag. Multi-select
 * actions run through localFileHandler message codes: 3 and 4 enter and leave multi-select, 5
 * recounts the selection, 6 shares, 7 deletes after confirmation and 8 toggles select-all. The
 * static selectedImgPaths holds the chosen paths between these steps and is cleared when
 * multi-select ends.
 */
package com.solbetro.roprocam.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dkhs.carcamdv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solbetro.roprocam.fragment.AlbumFileFrag;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.ScreenUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.MyViewPager;
import com.solbetro.roprocam.view.PagerSlidingTabStrip;
import com.solbetro.roprocam.view.TitleBarView;
import com.solbetro.roprocam.view.xToast;
import com.solbetro.roprocam.vo.AlbumDate;
import com.solbetro.roprocam.vo.AlbumItem;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 查看本地文件列表
 */
public class LocalFileActivity extends FragmentActivity{

	/**
	 * Screen metrics used by setTabsValue to turn the dp and sp sizes of the tab strip into
	 * pixels.
	 */
	private DisplayMetrics dm;
	private MyViewPager pager;
	/**
	 * Page fragments, created once by MyPagerAdapter.getItem and kept here so handler cases can
	 * switch their mode; they stay null until the adapter is set after the scan.
	 */
	private AlbumFileFrag videoFrag;
	private AlbumFileFrag videoBackFrag;
	private AlbumFileFrag lockFrag;

	private PagerSlidingTabStrip tabs;
	/**
	 * Created on the main thread in onCreate, so every message is handled there; the scan threads
	 * post to it and it is handed to each AlbumFileFrag.
	 */
	public localFileHandler handler;

	/**
	 * Date groups filled by the scan threads, newest key first; videoList feeds page 0,
	 * videoBackList the back-video page on roadgid and localList the lock page.
	 */
	private ArrayList<AlbumDate> imageList = new ArrayList<AlbumDate>();
	private ArrayList<AlbumDate> videoList = new ArrayList<AlbumDate>();
	private ArrayList<AlbumDate> videoBackList = new ArrayList<AlbumDate>();
	private ArrayList<AlbumDate> localList = new ArrayList<AlbumDate>();

	// 已选择的图片
	public static ArrayList<String> selectedImgPaths = new ArrayList<String>();

	public static final int UPDATEDELETENUMBER = 0;
	/**
	 * When true at onResume, the flag is cleared and only the image folder is rescanned with
	 * initImgFileThread.
	 */
	public static boolean localImgUpdate = false;

	private Context context;
	private LinearLayout file_batch_menu;

	private RelativeLayout batchShare_btn;
	private RelativeLayout batchDelete_btn;
	/**
	 * Public flags set to true on entering multi-select (message 3) and false on leaving it
	 * (message 4); isEditMode also keeps onResume from deleting the selection.
	 */
	public boolean is_show_all = false;
	public boolean is_select_all = false;
	public boolean isEditMode = false;
	private boolean curSelectMode = false; // the current can multi-select mode
	private boolean selectAll = false; // is select all
	private TitleBarView titleBar;

	protected void onCreate(@Nullable Bundle savedInstanceState) {

		// A window feature must be requested before setContentView adds content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localfile);
		context = this;

		// 初始化顶部Title，并设置文件夹名称
		initTitleBar();

		dm = getResources().getDisplayMetrics();

		pager = (MyViewPager) findViewById(R.id.viewpage);
		// Three pages is the most either flavour shows, so with this limit every tab's fragment is
		// kept alive rather than rebuilt when the user swipes.
		pager.setOffscreenPageLimit(3);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		// The handler must exist before the scan thread starts, since the thread posts message 1
		// to it when done.
		handler = new localFileHandler();

		// The scan reads three folders and the download table off the main thread; the pager has
		// no adapter until its message arrives.
		new Thread(new initFileThread()).start();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.build());

		file_batch_menu = (LinearLayout) findViewById(R.id.file_batch_menu);
		batchShare_btn = (RelativeLayout) findViewById(R.id.batchDownload_btn);
		batchDelete_btn = (RelativeLayout) findViewById(R.id.batchDelete_btn);
		// The batch menu's share and delete buttons act through messages 6 and 7, which both read
		// selectedImgPaths.
		batchShare_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(6);
			}
		});
		batchDelete_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(7);
			}
		});

	}

	protected void onResume() {

		super.onResume();

		// 如果不是编辑模式，删除已选择的文件
		if (!isEditMode && selectedImgPaths.size() > 0) {
			// A selection left over while not in edit mode is removed from disk, from the current
			// page and from the download table.
			deleteAndNotify();
		}

		// 本地图片更新后
		if (localImgUpdate) {
			localImgUpdate = false;
			// Only the image list is rebuilt; the video and lock lists keep what onCreate's scan
			// found.
			new Thread(new initImgFileThread()).start();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In multi-select, Back leaves that mode through message 4 instead of closing the
			// screen.
			if(curSelectMode){
				handler.sendEmptyMessage(4);
			}else{
				Log.d("localplay", "will finished...");
				finish();
			}
		}
		// Only Back is consumed here; other keys, such as volume, get the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * The date group key is characters 0 to 8 with underscores removed, and the time is characters
	 * 10 to 15 split into pairs: "1234_5678_901234" gives the key "12345678" and the time
	 * "90:12:34". A name too short for either field uses the whole name there instead, so the file
	 * is still listed.
	 */
	private static String dateKeyOf(String fullName) {
		try {
			return fullName.substring(0, 9).replace("_", "");
		} catch (Exception e) {
			return fullName;
		}
	}

	private static String timeOf(String fullName) {
		// Needs at least 16 characters; a 14-character name fails on the last substring and gets
		// its whole name as the time.
		try {
			return fullName.substring(10, 12) + ":" + fullName.substring(12, 14) + ":"
					+ fullName.substring(14, 16);
		} catch (Exception e) {
			return fullName;
		}
	}

	/**
	 * Rebuilds imageList alone from the image folder with the same date grouping as
	 * initFileThread, posting message 9 before and after.
	 */
	class initImgFileThread implements Runnable {

		public void run() {
			imageList.clear();
			handler.sendEmptyMessage(9);

			File imgfile = new File(FileUtil.IMAGE_FILE_PATH);
			File[] imgs = imgfile.listFiles();

			// Each date key maps to its items; imgName records each key once, in first-seen order,
			// so the keys can be sorted afterwards.
			Hashtable<String, ArrayList<AlbumItem>> imgTable = new Hashtable<String, ArrayList<AlbumItem>>();
			ArrayList<String> imgName = new ArrayList<String>();

			if (imgs != null) {
				for (File imgFile : imgs) {
					if(imgFile.isDirectory()) continue;
					String fullName = imgFile.getName();
					String path = imgFile.getAbsolutePath();
					String date = dateKeyOf(fullName);
					ArrayList<AlbumItem> itemList = imgTable.get(date);
					if (itemList == null) {
						itemList = new ArrayList<AlbumItem>();
						imgTable.put(date, itemList);
						imgName.add(date);
					}
					AlbumItem item = new AlbumItem();
					item.setTime(timeOf(fullName));
					item.setPath(path);
					item.setFile_name(fullName);
					itemList.add(item);
				}
			}

			// Sorting then reversing gives descending keys, so key 12349999 is listed before
			// 12340001; items within a group keep listFiles order, which the platform does not
			// define.
			Collections.sort(imgName);
			Collections.reverse(imgName);

			for (int i = 0; i < imgName.size(); i++) {

				String date = imgName.get(i);
				ArrayList<AlbumItem> imgItem = imgTable.get(date);

				AlbumDate imgDate = new AlbumDate();
				imgDate.setDate(date);
				imgDate.setAlbumItems(imgItem);
				imageList.add(imgDate);
			}

			localImgUpdate = false;
			handler.sendEmptyMessage(9);
		}
	}

	/**
	 * Full scan run from onCreate: groups the video, image and lock folders by date key, collects
	 * every file name seen, removes download records whose file is gone, then fills the field
	 * lists and posts message 1.
	 */
	class initFileThread implements Runnable {

		public void run() {

			// Names from all three folders, used after the scans to find download records with no
			// file left.
			ArrayList<String> fileNameList = new ArrayList<String>();

			File imgfile = new File(FileUtil.IMAGE_FILE_PATH);
			File[] imgs = imgfile.listFiles();

			File videofile = new File(FileUtil.VIDEO_FILE_PATH);
			File[] videos = videofile.listFiles();

			File lockfile = new File(FileUtil.LOCAL_FILE_PATH);
			File[] lockes = lockfile.listFiles();

			Hashtable<String, ArrayList<AlbumItem>> videoTable = new Hashtable<String, ArrayList<AlbumItem>>();
			ArrayList<String> videoName = new ArrayList<String>();

			Hashtable<String, ArrayList<AlbumItem>> videoBackTable = new Hashtable<String, ArrayList<AlbumItem>>();
			ArrayList<String> videoBackName = new ArrayList<String>();

			if(videos != null)
				for (File videoFile : videos) {

					// Every folder's loop skips subdirectories.
					if(videoFile.isDirectory()) continue;

					// Any exception while grouping one video skips that file, and the loop goes on
					// with the next.
					try {
						fileNameList.add(videoFile.getName());

						String fullName = videoFile.getName();
						String path = videoFile.getAbsolutePath();
						String date = dateKeyOf(fullName);

						ArrayList<AlbumItem> itemList = null;
						// On roadgid, which has a back-video tab, any name with a capital R goes to
						// the back-video groups. All other names go to the front-video groups.
						if(Utils.g_current_oem == Utils.g_oem_roadgid && fullName.contains("R")){
							itemList = videoBackTable.get(date);
							if (itemList == null) {
								itemList = new ArrayList<AlbumItem>();
								videoBackTable.put(date, itemList);
								videoBackName.add(date);
							}
						}else {
							itemList = videoTable.get(date);
							if (itemList == null) {
								itemList = new ArrayList<AlbumItem>();
								videoTable.put(date, itemList);
								videoName.add(date);
							}
						}
						AlbumItem item = new AlbumItem();

						item.setTime(timeOf(fullName));
						item.setPath(path);
						item.setFile_name(fullName);
						itemList.add(item);
					}catch(Exception e){}

				}
			Hashtable<String, ArrayList<AlbumItem>> imgTable = new Hashtable<String, ArrayList<AlbumItem>>();
			ArrayList<String> imgName = new ArrayList<String>();

			if (imgs != null) {
				for (File imgFile : imgs) {

					if(imgFile.isDirectory()) continue;
					fileNameList.add(imgFile.getName());

					String fullName = imgFile.getName();
					String path = imgFile.getAbsolutePath();
					String date = dateKeyOf(fullName);
					ArrayList<AlbumItem> itemList = imgTable.get(date);
					if (itemList == null) {
						itemList = new ArrayList<AlbumItem>();
						imgTable.put(date, itemList);
						imgName.add(date);
					}
					AlbumItem item = new AlbumItem();
					item.setTime(timeOf(fullName));
					item.setPath(path);
					item.setFile_name(fullName);
					itemList.add(item);
				}
			}

			Hashtable<String, ArrayList<AlbumItem>> lockTable = new Hashtable<String, ArrayList<AlbumItem>>();
			ArrayList<String> lockName = new ArrayList<String>();

			if (lockes != null) {
				for (File lockFile : lockes) {
					if(lockFile.isDirectory()) continue;
					fileNameList.add(lockFile.getName());

					String fullName = lockFile.getName();
					String path = lockFile.getAbsolutePath();
					String date = dateKeyOf(fullName);
					ArrayList<AlbumItem> itemList = lockTable.get(date);
					if (itemList == null) {
						itemList = new ArrayList<AlbumItem>();
						lockTable.put(date, itemList);
						lockName.add(date);
					}
					AlbumItem item = new AlbumItem();
					item.setTime(timeOf(fullName));
					item.setPath(path);
					item.setFile_name(fullName);
					itemList.add(item);
				}
			}

			// Each download record whose local name is not among the scanned names is deleted, so
			// a file removed outside the app also loses its record; names are matched exactly,
			// without folder.
			TableDownloadFileInfoUtil dfileUtil = new TableDownloadFileInfoUtil(context);
			ArrayList<SDCardFileEntity> fileList = dfileUtil.queryDownloadFile();
			for (SDCardFileEntity fileEntity : fileList) {
				String fileName = fileEntity.getLocalname();
				if (!fileNameList.contains(fileName))
					dfileUtil.deleteOne("localname", fileName);
			}

			// 对数据按时间排序
			Collections.sort(videoName);
			Collections.reverse(videoName);//  从大到小排序
			// The field lists are filled only after every folder was read; the adapter that shows
			// them is built later on the main thread.
			for (int i = 0; i < videoName.size(); i++) {

				String date = videoName.get(i);
				ArrayList<AlbumItem> videoItem = videoTable.get(date);

				AlbumDate videoDate = new AlbumDate();
				videoDate.setDate(date);
				videoDate.setAlbumItems(videoItem);
				videoList.add(videoDate);

			}

			Collections.sort(videoBackName);
			Collections.reverse(videoBackName);//  从大到小排序
			for (int i = 0; i < videoBackName.size(); i++) {

				String date = videoBackName.get(i);
				ArrayList<AlbumItem> videoItem = videoBackTable.get(date);

				AlbumDate videoDate = new AlbumDate();
				videoDate.setDate(date);
				videoDate.setAlbumItems(videoItem);
				videoBackList.add(videoDate);

			}

			Collections.sort(imgName);
			Collections.reverse(imgName);
			for (int i = 0; i < imgName.size(); i++) {

				String date = imgName.get(i);
				ArrayList<AlbumItem> imgItem = imgTable.get(date);

				AlbumDate imgDate = new AlbumDate();
				imgDate.setDate(date);
				imgDate.setAlbumItems(imgItem);
				imageList.add(imgDate);

			}

			Collections.sort(lockName);
			Collections.reverse(lockName);
			for (int i = 0; i < lockName.size(); i++) {

				String date = lockName.get(i);
				ArrayList<AlbumItem> lockItem = lockTable.get(date);

				AlbumDate lockDate = new AlbumDate();
				lockDate.setDate(date);
				lockDate.setAlbumItems(lockItem);
				localList.add(lockDate);

			}

			// 数据初始化完成
			Message msg = new Message();
			// Message 1 makes the handler attach the adapter, which is the first point any
			// fragment is created.
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	public void initTitleBar(){
		titleBar = (TitleBarView) findViewById(R.id.file_title_bar);
		titleBar.setCommonTitle(View.VISIBLE, View.VISIBLE, View.VISIBLE);
		titleBar.setTitleText(R.string.main_menu_localfile_short);
		titleBar.setBtnLeftImage(R.mipmap.back_cicle);
		titleBar.setBtnRightImage(R.mipmap.icon_select);

		// From KitKat the status bar is translucent, so the title is pushed down by the bar's
		// height to stay below it; earlier versions keep a zero margin.
		int statusBarHeight = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			statusBarHeight = ScreenUtil.getStatusBarHeight(context);
			titleBar.setTitleTopMargin(statusBarHeight);
		}

		titleBar.setBtnLeftOnclickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("localplay", "will finished.22..");
					finish();
				}
			});

		// In normal mode the right button enters multi-select; message 4 installs this listener
		// again on the way out.
		titleBar.setBtnRightOnclickListener(new selectMode());
	}

	/**
	 * Page count and titles depend on the OEM: three pages (front video, back video, lock) on
	 * roadgid, otherwise two (video, lock); getItem's positions follow the same order.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private String[] titles = null;

		public MyPagerAdapter(FragmentManager fm) {

			super(fm);
		}

		public void initTitles(){
			// Titles are built on first use by getCount or getPageTitle, since either may be
			// called first.
			if(titles == null){
				if(Utils.g_current_oem == Utils.g_oem_roadgid){
					titles = new String[] { context.getResources().getString(R.string.lu_devfile_front_video),
							context.getResources().getString(R.string.lu_devfile_back_video),
							context.getResources().getString(R.string.lock_library) };
				}else{
					titles = new String[] { context.getResources().getString(R.string.video_library),
							context.getResources().getString(R.string.lock_library) };
				}
			}
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			initTitles();
			return titles[position];
		}

		@Override
		public int getCount() {
			initTitles();
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {

			// Each fragment is created once and stored in the activity field, so the handler works
			// on the same instance the pager shows; every fragment gets the activity handler.
			switch (position) {
			case 0:
				if (videoFrag == null) {
					videoFrag = new AlbumFileFrag(videoList,1,handler);
				}
				return videoFrag;

			case 1:
				if(Utils.g_current_oem == Utils.g_oem_roadgid){
					if(videoBackFrag == null){
						videoBackFrag = new AlbumFileFrag(videoBackList,1,handler);
					}
					return videoBackFrag;
				}else{
					if (lockFrag == null) {
						lockFrag = new AlbumFileFrag(localList,1,handler);
					}
					return lockFrag;
				}

			case 2:
				if (lockFrag == null) {
					lockFrag = new AlbumFileFrag(localList,1,handler);
				}
				return lockFrag;
			}
			// Positions outside the switch return null; getCount never reports more pages than the
			// cases cover.
			return null;
		}
	}

	/**
	 * 事件处理handler
	 */
	class localFileHandler extends Handler {

		public localFileHandler() {
			super();
		}

		public localFileHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the main thread; each case is a message code posted by the buttons, the scan
		 * thread or code holding this handler.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:// 文件初始化完成
				// The adapter reads the filled lists only now, after the scan, so no page is built
				// from a half-filled list.
				pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
				tabs.setViewPager(pager);
				setTabsValue();
				break;
			case 3:// 批量选择模式
				// Until the scan has posted message 1 there are no fragments, so the tap is ignored.
				if (videoFrag == null)
					break;
				// All four flags switch together; swiping and tab taps are blocked so the
				// selection stays on one page, and the title buttons become Cancel and Select all.
				is_select_all = true;
				isEditMode = true;
				curSelectMode = true;
				is_show_all = true;
				file_batch_menu.setVisibility(View.VISIBLE);
				pager.setScrollble(false);
				tabs.setTextColor(getResources().getColor(R.color.tabs_textDisableColor));
				tabs.setTabClick(false);

				titleBar.removeBtnRightImage();
				titleBar.setBtnRight(R.string.photo_select_all);
				titleBar.removeBtnLeftImage();
				titleBar.setBtnLeft(R.string.cancel);
				titleBar.setBtnLeftOnclickListener(new normalMode());
				titleBar.setBtnRightOnclickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							handler.sendEmptyMessage(8);
						}
					});

				// 设置Frg视图改变
				int curPager = pager.getCurrentItem();
				// Page index maps to fragment as in getItem: 1 is the back-video page on roadgid
				// and the lock page otherwise.
				if(curPager == 0)
					videoFrag.setSelectMode();
				else if(curPager == 1){
					if(Utils.g_current_oem == Utils.g_oem_roadgid)
						videoBackFrag.setSelectMode();
					else
						lockFrag.setSelectMode();
				}else if(curPager == 2)
					lockFrag.setSelectMode();
				break;
			case 4:// 取消批量选择模式
				// Leaving multi-select drops every selected path, resets select-all and restores the
				// normal title bar and the back behaviour.
				selectedImgPaths.clear();
				selectAll = false;
				is_select_all = false;
				isEditMode = false;
				curSelectMode = false;
				is_show_all = false;
				file_batch_menu.setVisibility(View.GONE);
				pager.setScrollble(true);
				tabs.setTextColor(getResources().getColor(R.color.tabs_textcolor));
				tabs.setTabClick(true);
				titleBar.setBtnLeft("");
				titleBar.setBtnRightEmpty();
				titleBar.setTitleText(R.string.main_menu_localfile_short);
				titleBar.setBtnLeftImage(R.mipmap.back_cicle);
				titleBar.setBtnRightImage(R.mipmap.icon_select);
				// The left button goes back to closing the screen, as set in initTitleBar.
				titleBar.setBtnLeftOnclickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("localplay", "will finished.33..");
							finish();
						}
					});
				titleBar.setBtnRightOnclickListener(new selectMode());

				// 设置Frg视图改变
				curPager = pager.getCurrentItem();
				if(curPager == 0)
					videoFrag.setNomalMode();
				else if(curPager == 1) {
					if(Utils.g_current_oem == Utils.g_oem_roadgid)
						videoBackFrag.setNomalMode();
					else
						lockFrag.setNomalMode();
				}else if(curPager == 2)
					lockFrag.setNomalMode();
				break;
			case 5:// 更新已选文件数
				// The selection is rebuilt from scratch from the is_select flags of the current
				// page's items. With two dates holding 3 and 2 items and two of them ticked, the
				// title reads 2/5.
				selectedImgPaths.clear();
				ArrayList<AlbumDate> dataList = new ArrayList<AlbumDate>();
				curPager = pager.getCurrentItem();
				if(curPager == 0)
					dataList.addAll(videoList);
				else if(curPager == 1){
					if(Utils.g_current_oem == Utils.g_oem_roadgid)
						dataList.addAll(videoBackList);
					else
						dataList.addAll(localList);
				}else if(curPager == 2)
					dataList.addAll(localList);
				int cur = 0;
				int total = 0;
				for (int i = 0; i < dataList.size(); i++) {
					for (int j = 0; j < dataList.get(i).getAlbumItems().size(); j++) {
						if (dataList.get(i).getAlbumItems().get(j).is_select()) {
							cur++;
							selectedImgPaths.add(dataList.get(i).getAlbumItems().get(j).getPath());
						}
						total++;
					}
				}

				titleBar.setTitleTextStr(cur + "/" + total);
				break;
			case 6://分享当前经过批量选择的文件

				// Page 1 (the lock or back-video tab) is shared as videos, one or several at once,
				// by FileProvider content URIs. Other pages allow exactly one file, and two or more
				// show the video_share message.
				if (pager.getCurrentItem() == 1){//视频分享
					if(selectedImgPaths.size() > 0){
						if(selectedImgPaths.size() == 1){//单个视频的分享
							File f = new File(selectedImgPaths.get(0));
							// Content URI under the authority package name plus .fileprovider; the
							// receiving app gets it through EXTRA_STREAM.
							Uri uri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", f);
							Log.d("share", "uri:"+uri);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.setType("video/*");
							startActivity(Intent.createChooser(intent, "Share To"));
						}else{//多个视频的分享
							// Several files go out as one ACTION_SEND_MULTIPLE intent carrying a
							// list of URIs.
							ArrayList<Uri> videoUris = new ArrayList<>();
							for (int i = 0; i < selectedImgPaths.size(); i++) {
								File file = new File(selectedImgPaths.get(i));
								Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file);
								videoUris.add(videoUri);
							}
							Intent it = new Intent();
							it.setAction(Intent.ACTION_SEND_MULTIPLE);
							it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
							it.setType("video/*");
							startActivity(Intent.createChooser(it, "Share To"));
						}

					}else {
						xToast.makeText(context, context.getResources().getString(R.string.unselect_file)).show();
					}
				}else{//视频分享

					if(selectedImgPaths.size() == 0){
						xToast.makeText(context, context.getResources().getString(R.string.unselect_file)).show();
					}else{
						if(selectedImgPaths.size() > 1){
							xToast.makeText(context, context.getResources().getString(R.string.video_share)).show();
						}else{
							ArrayList<Uri> uris = new ArrayList<>();
							for (int i = 0; i < selectedImgPaths.size(); i++) {
								File file = new File(selectedImgPaths.get(i));
								Uri uri = null;
								// From Android N a content URI is used; earlier versions pass a
								// plain file URI.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(context
											, context.getPackageName()+".fileprovider", file);
								}else{
									uri =Uri.fromFile(file);
								}
								uris.add(uri);
							}
							boolean multiple = uris.size() > 1;
							Intent it = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
							if (multiple) {
								it.setType("video/*");
								it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
							} else {
								it.setType("video/*");
								it.putExtra(Intent.EXTRA_STREAM, uris.get(0));
							}
							startActivity(Intent.createChooser(it, "Share"));
						}
					}

				}
				// The chooser intent already holds its URIs, so clearing here and leaving
				// multi-select through message 4 ends the batch whether or not anything was
				// shared.
				selectedImgPaths.clear();
				handler.sendEmptyMessage(4);
				break;
			case 7://删除已选的文件
				if (selectedImgPaths.size() > 0) {

					// The positive button is labelled cancel and does nothing; the negative
					// button, labelled confirm, deletes and then leaves multi-select.
					new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.confirm_delete_file))
							.setPositiveButton(context.getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})
							.setNegativeButton(context.getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											deleteAndNotify();
											handler.sendEmptyMessage(4);
										}
									}).show();
				} else {
					xToast.makeText(context, context.getResources().getString(R.string.unselect_file)).show();
				}
				break;
			case 8://全选／取消全选
				curPager = pager.getCurrentItem();
				// selectAll records the last toggle, so each tap flips between selecting and
				// clearing every item on the current page and swaps the button text; message 4
				// resets it.
				if(selectAll){
					selectAll = false;
					titleBar.setBtnRight(R.string.photo_select_all);
					if(curPager == 0)
						videoFrag.setSelectCancel();
					else if(curPager == 1) {
						if(Utils.g_current_oem == Utils.g_oem_roadgid)
							videoBackFrag.setSelectCancel();
						else
							lockFrag.setSelectCancel();
					}else if(curPager == 2)
						lockFrag.setSelectCancel();
				}else{
					selectAll = true;
					titleBar.setBtnRight(R.string.cancel_select);
					if(curPager == 0)
						videoFrag.setSelectAll();
					else if(curPager == 1) {
						if(Utils.g_current_oem == Utils.g_oem_roadgid)
							videoBackFrag.setSelectAll();
						else
							lockFrag.setSelectAll();
					}else if(curPager == 2)
						lockFrag.setSelectAll();
				}
				break;
			default:
				break;
			}

		}
	}

	// 批量选中操作
	class selectMode implements OnClickListener {

		/**
		 * Right title button in normal mode; message 3 does the switch.
		 */
		public void onClick(View v) {
			handler.sendEmptyMessage(3);// 进入多选模式
		}
	}

	// 批量非选中操作
	class normalMode implements OnClickListener {

		/**
		 * Cancel button while in multi-select.
		 */
		public void onClick(View v) {
			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Sizes are given in dp and sp and converted to pixels with dm: at density 2 the 1 dp
	 * underline is 2 px and the 2 dp indicator 4 px.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.tabs_SelectedTextColor));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(R.color.tabs_SelectedTextColor));
		// 设置正常Tab文字的颜色
		tabs.setTextColor(getResources().getColor(R.color.tabs_textcolor));
	}

	// 删除的图片同步到数据库、文件夹、以及更新视图
	public void deleteAndNotify() {

		// Files are deleted from disk first; paths that no longer exist are skipped.
		TableDownloadFileInfoUtil dfileUtil = new TableDownloadFileInfoUtil(context);
		for (String path : selectedImgPaths) {
			File deleteFile = new File(path);
			if (deleteFile.exists())
				deleteFile.delete();
		}

		// 待删除集合
		ArrayList<AlbumDate> dataList = new ArrayList<AlbumDate>();
		// Only the current page's groups are searched, so the selection must come from that page,
		// which multi-select keeps by blocking swipes and tab taps.
		int curPager = pager.getCurrentItem();
		if(curPager == 0)
			dataList.addAll(videoList);
		else if(curPager == 1) {
			if(Utils.g_current_oem == Utils.g_oem_roadgid)
				dataList.addAll(videoBackList);
			else
				dataList.addAll(localList);
		}else if(curPager == 2)
			dataList.addAll(localList);

		Iterator<AlbumDate> dateItr = dataList.iterator();
		while (dateItr.hasNext()) {
			AlbumDate date = dateItr.next();
			ArrayList<AlbumItem> itemList = date.getAlbumItems();
			Iterator<AlbumItem> itemOfDateItr = itemList.iterator();
			while (itemOfDateItr.hasNext()) {
				AlbumItem item = itemOfDateItr.next();
				String fpath = item.getPath();
				// A matching item is removed from its date group and its download record, found by
				// file name, is deleted; a group left empty is dropped from dataList.
				if (selectedImgPaths.contains(fpath)) {
					itemOfDateItr.remove();
					dfileUtil.deleteOne("localname", item.getFile_name());
				}

			}

			if (date.getAlbumItems().size() == 0)
				dateItr.remove();
		}

		// The current page's fragment is told to refresh so removed items disappear.
		if(curPager == 0)
			videoFrag.notifyUpdate();
		else if(curPager == 1) {
			if(Utils.g_current_oem == Utils.g_oem_roadgid)
				videoBackFrag.notifyUpdate();
			else
				lockFrag.notifyUpdate();
		}else if(curPager == 2)
			lockFrag.notifyUpdate();

		// Clearing last keeps onResume from deleting the same paths again.
		selectedImgPaths.clear();
	}

	
}
