/*
 * Shows a dash-cam's SD-card video files in a ListView, one row per SDCardFileEntity, with a
 * thumbnail, name, time, size, a selection mark and the file's download state, and lets the user
 * queue, cancel, stop and play each file. Downloads go to the DownloadManager4 singleton, whose
 * reports come back on mHandler; mHandler finds the row through listIndexMap (name plus timecode
 * to list position), updates the entity, then redraws only that row if it is on screen.
 * listViewdatas is shared state: getView, the click listeners and mHandler all read and change its
 * entities, and download status codes 0, 2, 3, 4 and 5 drive what each row shows. setListView must
 * be called before the first report arrives, and initIndexMap must be re-run whenever the list's
 * contents or order change.
 */
package com.solbetro.roprocam.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.solbetro.roprocam.activity.PlayBackActivity;
import com.solbetro.roprocam.fragment.DownLoadVideoBackFrag;
import com.solbetro.roprocam.util.DownloadManager1;
import com.solbetro.roprocam.util.DownloadManager2;
import com.solbetro.roprocam.util.DownloadManager3;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.vo.DownloadFile;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.solbetro.roprocam.util.Utils.LuDeviceType_hisi;
import static com.solbetro.roprocam.util.Utils.LuDeviceType_mstar;
import static com.solbetro.roprocam.util.Utils.LuDeviceType_nvt;
import static com.solbetro.roprocam.util.Utils.carcamTheamColor;
import static com.solbetro.roprocam.util.Utils.g_current_oem;
import static com.solbetro.roprocam.util.Utils.g_deviceType;
import static com.solbetro.roprocam.util.Utils.g_oem_carcam;
import static com.solbetro.roprocam.util.Utils.g_oem_webvision;

public class DownloadBackVideoListAdapter extends BaseAdapter {

	/**
	 * Shared singleton; the constructor hands it mHandler so its progress reports reach this
	 * adapter.
	 */
	public DownloadManager4 downloadManager;
	private ListView listView;
	/**
	 * Row positions index straight into this list, and listIndexMap must stay in step with its
	 * order.
	 */
	public ArrayList<SDCardFileEntity> listViewdatas;
	/**
	 * Owner's handler: it gets what=2 with arg1 set to the row position when a selection mark is
	 * toggled, and it runs hisi attribute results on its own thread.
	 */
	private Handler handler;
	private DownLoadVideoBackFrag fragment;
	private LayoutInflater inflater = null;
	public final static String TAG = "DownloadBackVideoListAdapter";
	/**
	 * One dialog field for all rows: a status-5 report shows it, and the next report with any
	 * other status, for any row, dismisses it.
	 */
	private ProgressDialog dialog;
	protected ImageLoader imageLoader;
	DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Key is name and timecode joined with no separator, e.g. "x.MP4" and "123" give "x.MP4123";
	 * if two entities give the same key, the later position wins.
	 */
	private Map<String, Integer> listIndexMap = new HashMap<>();

	public DownloadBackVideoListAdapter(DownLoadVideoBackFrag fragment,
										ArrayList<SDCardFileEntity> listViewdatas, Handler handler, ImageLoader imageLoader) {
		// Takes its context from the fragment's view, so that view must already exist when the
		// adapter is built.
		inflater = (LayoutInflater) fragment.view.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragment = fragment;
		this.listViewdatas = listViewdatas;
		this.handler = handler;
		downloadManager = DownloadManager4.getInstance();
		// mHandler is a field initializer, and those run before the constructor body, so it is
		// already set here.
		downloadManager.setHandler(mHandler);
		this.imageLoader = imageLoader;

		// The placeholder image is used while loading, for an empty URI and on failure; loaded
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.picture_no)
				.showImageForEmptyUri(R.mipmap.picture_no)
				.showImageOnFail(R.mipmap.picture_no).cacheInMemory(true)
				.cacheOnDisc(true).build();

		initIndexMap();
	}

	/**
	 * Rebuilds the name+timecode to position map from scratch; a null list leaves it empty, so
	 * every later download report is ignored.
	 */
	public void initIndexMap() {
		listIndexMap.clear();
		if (listViewdatas != null) {
			for (int i = 0; i < listViewdatas.size(); i++) {
				SDCardFileEntity entity = listViewdatas.get(i);
				String key = entity.getName() + entity.getTimecode();
				listIndexMap.put(key, i);
			}
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * selectPosition holds list indexes as strings; a non-numeric string throws
	 * NumberFormatException and an index out of range throws IndexOutOfBoundsException.
	 */
	public void batchDownload(ArrayList<String> selectPosition) {
		int i = 0;
		for (i = 0; i < selectPosition.size(); i++) {
			String position = selectPosition.get(i);
			SDCardFileEntity entity = listViewdatas.get(Integer
					.valueOf(position));
			if (entity.getDownloadStatus() != 3) {// 已下载，直接忽略！
				entity.setDownloadStatus(4);
			}
		}

		// The first pass marks every chosen file as waiting (4) and redraws, so all of them show
		// as queued before the second pass calls startDownload.
		this.notifyDataSetChanged();// 刷新当前适配器；

		for (i = 0; i < selectPosition.size(); i++) {
			String position = selectPosition.get(i);
			SDCardFileEntity entity = listViewdatas.get(Integer
					.valueOf(position));
			if (entity.getDownloadStatus() != 3) {// 已下载，直接忽略！
				// The id is the list position; the download button's cancel path later passes the
				// same position to stopDownload.
				entity.setId(Integer.valueOf(position));
				DownloadFile downloadFile = new DownloadFile();
				downloadFile.filename = entity.getName();
				downloadFile.downloadID = entity.getId();
				downloadFile.downloadState = 4;// 等待
				downloadFile.downloadSize = entity.getDownProgress();
				// The size string is parsed as an int, e.g. "1048576" gives 1048576; a non-numeric
				// size throws here and the remaining files are not queued.
				downloadFile.totalSize = Integer.valueOf(entity.getSize());
				downloadFile.filepath = entity.getPath();
				downloadFile.timecode = entity.getTimecode();
				downloadManager.startDownload(downloadFile);
			}
		}
	}

	@Override
	public int getCount() {
		return listViewdatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listViewdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable id, so the position is used.
		return position;
	}

	/**
	 * Cached in the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		public ImageView file_thumb_img;
		public TextView nameText;
		public ImageView tag_image;
		public TextView timeText;
		public TextView sizeText;
		public ImageView select_img;
		public ImageView download_btn_img;
		public TextView download_progress_text;
		public TextView download_alreay_text;
		public LinearLayout download_progress_layout;
		public ProgressBar download_progressbar;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final SDCardFileEntity entity = listViewdatas.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.download_listitem, null);
			holder.file_thumb_img = (ImageView) convertView
					.findViewById(R.id.file_thumb_img);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.file_name_text);
			holder.tag_image = (ImageView) convertView
					.findViewById(R.id.file_tag_img);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.file_time_text);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.file_size_text);
			holder.select_img = (ImageView) convertView
					.findViewById(R.id.select_tag_img);
			holder.download_btn_img = (ImageView) convertView
					.findViewById(R.id.download_btn_img);// 下载按钮

			holder.download_alreay_text = (TextView) convertView
					.findViewById(R.id.download_alreay_text);// 已下载文字；
			holder.download_progress_layout = (LinearLayout) convertView
					.findViewById(R.id.download_progress_layout);// 进度条；
			holder.download_progressbar = (ProgressBar) convertView
					.findViewById(R.id.download_progressbar);
			// setProgressTintList exists only from API 21, so the theme tint is applied only there
			// and only for this OEM.
			if (g_current_oem == g_oem_carcam && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				holder.download_progressbar.setProgressTintList(ColorStateList.valueOf(carcamTheamColor));
			}
			holder.download_progress_text = (TextView) convertView
					.findViewById(R.id.download_progress_text);// 进度条文字；
			holder.tag_image.setImageResource(R.mipmap.download_tag_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Status goes 0, then 1 before the thread starts, so redraws of the same row don't start a
		// second lookup, then 2 on success; a failed lookup leaves it at 1, so it is not retried.
		if (g_deviceType == LuDeviceType_hisi
				&& entity.getAttributesState() == 0) {
			entity.setAttributesState(1);
			final ViewHolder vHolder = holder;// 必须使用final类型
			new Thread(new Runnable() {
				@Override
				public void run() {
					// getFileAttribute fills this map; its "path" entry is matched against the
					// entity before the result is used.
					final Map<String, String> map = new TreeMap<String, String>();
					final int iRet = LuHisiDataCenter.getFileAttribute(null,
							entity.getPath(), map);
					// The result is used only if the returned path still contains this entity's
					// path. It reaches the UI thread through the owner's handler, which needs no
					// activity, so leaving the screen before the lookup ends is harmless.
					if (map.get("path").contains(entity.getPath())) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A non-zero return code discards the result, and the row keeps
								// the text it already shows.
								if (iRet == 0) {
									entity.setHisiAttr(map);
									entity.setAttributesState(2);
									// vHolder may by now show another file's row: getView tags
									// timeText with the entity it shows
									if (vHolder.timeText.getTag() == entity) {
										vHolder.timeText.setText(entity.getTime());
										vHolder.sizeText.setText(entity
												.getFilesizeStr());
									}
								}
							}
						});
					}
				}
			}).start();
		}

		holder.nameText.setText(entity.getName());
		holder.timeText.setText(entity.getTime());
		// The tag ties this row view to the entity it now shows, for the background attribute
		// check above.
		holder.timeText.setTag(entity);
		holder.sizeText.setText(entity.getFilesizeStr());
		// A recycled row may still hold another file's image, so the placeholder is set before the
		// new load starts.
		holder.file_thumb_img.setImageResource(R.mipmap.picture_no);

		String filepath = entity.getPath();
		// Drops the first three characters and turns backslashes into slashes, e.g.
		// "A:\CARDV\MOVIE\x.MP4" becomes "CARDV/MOVIE/x.MP4"; a path shorter than three characters
		// throws.
		String thumbName = filepath.substring(3).replace("\\", "/");
		if (g_deviceType == LuDeviceType_nvt) {
			// The URL template holds the literal "FileNameXXX", which is replaced by the relative
			// path.
			String thumbnailURL = HttpUtils.getVideoFilesImage.replace(
					"FileNameXXX", thumbName);
			imageLoader.displayImage(thumbnailURL, holder.file_thumb_img,
					options, animateFirstListener);
		} else if (g_deviceType == LuDeviceType_hisi
				|| g_deviceType == LuDeviceType_mstar) {
			imageLoader.displayImage(entity.getThumbURL(),
					holder.file_thumb_img, options, animateFirstListener);
		}

		if (entity.isSelect()) {
			holder.select_img.setImageResource(R.mipmap.hw_my_album_select);
		} else {
			holder.select_img.setImageResource(R.mipmap.hw_my_album_select_un);
		}

		final ViewHolder vHolder = holder;// 必须使用final类型；
		// Toggles the entity's selected flag, swaps the icon, then tells the owner which position
		// changed.
		holder.select_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (entity.isSelect()) {
					vHolder.select_img
							.setImageResource(R.mipmap.downloadfile_checked_flag);
					entity.setSelect(false);
				} else {
					vHolder.select_img
							.setImageResource(R.mipmap.downloadfile_checked);
					entity.setSelect(true);
				}
				Message msg = new Message();
				msg.what = 2;// 更新底部全选按钮状态
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});

		// Status 1 only sets the row click; the other views keep whatever an earlier bind left on
		// them.
		switch (entity.getDownloadStatus()) {
			case 0: {// 未下载
				holder.download_btn_img.setImageResource(R.mipmap.doanload_btn);
				holder.download_alreay_text.setVisibility(View.VISIBLE);
				holder.download_alreay_text.setText(R.string.undownload);
				// 进度条消失；
				holder.download_progress_layout.setVisibility(View.GONE);
				// A file that is not on the phone yet can only be streamed from the device when
				// the row is clicked.
				convertView.setOnClickListener(new onlineVideoPlayerListener(entity)); // 没有下载，不能当成视频文件处理；
			}
			break;
			case 1: {
				convertView.setOnClickListener(new onlineVideoPlayerListener(entity)); // 没有下载，不能当成视频文件处理；
			}
			break;
			case 2: {// 正在下载
				holder.download_btn_img.setImageResource(R.mipmap.stop_btn_img);
				holder.download_alreay_text.setVisibility(View.GONE);
				holder.download_progress_layout.setVisibility(View.VISIBLE);
				holder.download_progress_text.setText(entity
						.getDownProgress() + "%");
				holder.download_progressbar.setProgress(entity
						.getDownProgress());
				convertView.setOnClickListener(new onlineVideoPlayerListener(entity)); // 没有下载，不能当成视频文件处理；
			}
			break;
			case 3: {// 已下载;
				holder.download_btn_img.setVisibility(View.GONE);
				holder.download_alreay_text.setVisibility(View.VISIBLE);
				holder.download_alreay_text.setText(R.string.alreadydownload);
				holder.download_progress_layout.setVisibility(View.GONE);
				// Downloaded rows play the local copy by the name the download manager reported.
				convertView.setOnClickListener(new videoPlayerListener(
						entity.getLocalname()));
			}
			break;
			case 4: {// 等待下载
				holder.download_alreay_text.setVisibility(View.VISIBLE);
				holder.download_alreay_text.setText(R.string.waitdownload);
				holder.download_progress_layout.setVisibility(View.GONE);
				holder.download_btn_img.setImageResource(R.mipmap.stop_btn_img);
				convertView.setOnClickListener(new onlineVideoPlayerListener(entity)); // 没有下载，不能当成视频文件处理；
			}
			break;
		}

		// 下载操作按钮；
		holder.download_btn_img
				.setOnClickListener(new downloadBtnOnClickListener(entity,
						holder, position));
		// 当前为选择下载时，不能下载；
		if (entity.isSelectMode()) {
			// In select mode the download button is hidden; outside it, the button is hidden only
			// once the file is downloaded.
			holder.select_img.setVisibility(View.VISIBLE);
			holder.download_btn_img.setVisibility(View.GONE);
		} else {
			holder.select_img.setVisibility(View.GONE);
			if (entity.getDownloadStatus() == 3) {
				holder.download_btn_img.setVisibility(View.GONE);
			} else {// 只有选择的时候才不能下载
				holder.download_btn_img.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * Holds the entity, holder and position captured at bind time; a click acts on the entity's
	 * status at click time: 0 queues, 2 stops the running download, 4 cancels a queued one, and
	 * other statuses do nothing.
	 */
	class downloadBtnOnClickListener implements View.OnClickListener {
		public SDCardFileEntity entity;
		public int position;
		public ViewHolder holder;

		public downloadBtnOnClickListener(SDCardFileEntity entity,
										  ViewHolder holder, int position) {
			this.entity = entity;
			this.holder = holder;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			switch (entity.getDownloadStatus()) {
				case 0: {// 开始下载；
					entity.setId(position);
					// Marked waiting before startDownload, so a report for this file that arrives
					// at once overwrites the right state.
					entity.setDownloadStatus(4);

					DownloadFile downloadFile = new DownloadFile();
					downloadFile.filename = entity.getName();
					downloadFile.downloadID = entity.getId();
					downloadFile.downloadState = 4;// 等待
					downloadFile.downloadSize = entity.getDownProgress();
					downloadFile.totalSize = Integer.valueOf(entity.getSize());
					downloadFile.filepath = entity.getPath();
					downloadFile.timecode = entity.getTimecode();

					// Only the captured holder is updated, with no notifyDataSetChanged; if the
					// view was recycled to another row, that row shows this text until it is bound
					// again.
					holder.download_alreay_text.setText(R.string.waitdownload);
					holder.download_btn_img
							.setImageResource(R.mipmap.stop_btn_img);
					downloadManager.startDownload(downloadFile);
				}
				break;

				case 2: {// 停止下载
					// Takes no file argument; the new status reaches the row later through
					// mHandler.
					downloadManager.stopIngDownload();
				}
				break;

				case 4: {
					// Reset locally first so the row shows "not downloaded" at once.
					entity.setDownloadStatus(0);
					holder.download_alreay_text.setText(R.string.undownload);
					holder.download_btn_img.setImageResource(R.mipmap.doanload_btn);
					// The position matches the downloadID set when the file was queued.
					downloadManager.stopDownload(position);
				}
			}
		}

	}

	/**
	 * Plays a downloaded file from FileUtil.VIDEO_FILE_PATH; if any of the four managers reports a
	 * download, the user must confirm first.
	 */
	class videoPlayerListener implements View.OnClickListener {
		public String filename;

		public videoPlayerListener(String filename) {
			this.filename = filename;
		}

		@Override
		public void onClick(View v) {
			if (DownloadManager1.isDownloading || DownloadManager2.isDownloading
					|| DownloadManager3.isDownloading
					|| DownloadManager4.isDownloading) {// 下载过程中
				Utils.alertDownloadingDialog(fragment.getActivity(),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								if (DownloadManager1.isDownloading) {
									// On confirm, managers 1, 4 and 3 that are downloading get
									// shutDownAll set before playback starts.
									DownloadManager1.shutDownAll = true;// 终止下载；
								}
								if (DownloadManager4.isDownloading) {
									DownloadManager4.shutDownAll = true;// 终止下载；
								}

								if (DownloadManager3.isDownloading) {
									DownloadManager3.shutDownAll = true;// 终止下载；
								}

								// Files that supportGPS accepts open in PlayBackActivity with
								// enterType 1 (local file); any other file goes to the system
								// player.
								if (SDCardFileEntity.supportGPS(filename)) {
									Intent intent = new Intent(
											fragment.getActivity(),
											PlayBackActivity.class);
									intent.putExtra("vedioPath",
											FileUtil.VIDEO_FILE_PATH + filename);
									intent.putExtra("vedioName", filename);
									intent.putExtra("Filename", filename);
									intent.putExtra("enterType", 1);
									fragment.startActivity(intent);
								} else {
									Utils.playVideoBySystem(
											FileUtil.VIDEO_FILE_PATH + filename,
											fragment.view.getContext());
								}
							}
						});
			} else {
				if (SDCardFileEntity.supportGPS(filename)) {
					Intent intent = new Intent(fragment.getActivity(),
							PlayBackActivity.class);
					intent.putExtra("vedioPath", FileUtil.VIDEO_FILE_PATH
							+ filename); // 本地文件路径；
					intent.putExtra("vedioName", filename);
					intent.putExtra("Filename", filename);
					intent.putExtra("enterType", 1);// 本地文件
					fragment.startActivity(intent);
				} else {
					Utils.playVideoBySystem(
							FileUtil.VIDEO_FILE_PATH + filename,
							fragment.view.getContext());
				}
			}
		}
	}

	/**
	 * Streams a file that is not downloaded; only the webvision OEM builds a URL, so for any other
	 * OEM the click does nothing.
	 */
	class onlineVideoPlayerListener implements View.OnClickListener {
		public SDCardFileEntity entity;

		public onlineVideoPlayerListener(SDCardFileEntity entity) {
			this.entity = entity;
		}

		@Override
		public void onClick(View v) {
			if (g_current_oem == g_oem_webvision) {// 仅该OEM支持在线播放
				String filepath = entity.getPath();
				if (g_deviceType == LuDeviceType_mstar) {
					// The raw device path is appended to the base URL.
					String genpath = String.format(LuMstarDataCenter.MSTAR_URL + "%s",
							filepath);
					Utils.playOnlineVideoBySystem(genpath,
							fragment.view.getContext());
				} else if (g_deviceType == LuDeviceType_nvt) {
					// Same path conversion as the nvt thumbnail: drop three characters, flip
					// backslashes, fill the placeholder.
					String videoName = filepath.substring(3).replace("\\", "/");
					String url = HttpUtils.downLoadVideoFile.replace(
							"FileNameXXX", videoName);
					Utils.playOnlineVideoBySystem(url,
							fragment.view.getContext());
				} else if (g_deviceType == LuDeviceType_hisi) {
					String url = LuHisiDataCenter
							.getDownloadUrlFromFileName(filepath);
					Utils.playOnlineVideoBySystem(url,
							fragment.view.getContext());
				}
			}
		}
	}

	/**
	 * Fades an image in over 500 ms only the first time its URI loads; later loads of the same URI
	 * show it at once.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by all adapters and grows with each new URI for the life of the
		 * process; the synchronized wrapper guards against concurrent access.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
									  Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Rows don't react as ListView items; clicks come only from the listeners set on each row view
	 * and its icons.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that created
	 * the adapter; msg.obj must be a DownloadFile, and a key not in listIndexMap is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 获取下载实体类中传送的下载实体和进度
			DownloadFile dfile = (DownloadFile) msg.obj;
			int position = -1;
			String key = dfile.filename + dfile.timecode;
			Integer index = listIndexMap.get(key);

			if (index != null) {
				position = index;
				SDCardFileEntity entity = listViewdatas.get(position);
				entity.setDownProgress(dfile.downloadSize);
				entity.setDownloadStatus(dfile.downloadState);
				entity.setLocalname(dfile.localname);

				// Status 5 shows a modal spinner that back and outside touches cannot close; any
				// exception, for example when the fragment has no activity, is swallowed.
				if (entity.getDownloadStatus() == 5) {// 状态5：显示等待对话框
					try {
						dialog = new ProgressDialog(fragment.getActivity());
						// 设置ProgressDialog 进度条风格
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// 设置ProgressDialog 提示信息
						dialog.setMessage(fragment.getActivity().getString(
								R.string.operation_wait));
						// 设置ProgressDialog 是否可以按退回按键取消
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						// 让ProgressDialog显示
						dialog.show();
					} catch (Exception Ex) {
					}
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}
					// Each report with status 3 writes a download record, so repeated status-3
					// reports write repeated records.
					if (entity.getDownloadStatus() == 3) {// 下载完成，保存下载记录
						TableDownloadFileInfoUtil tableUtil
								= new TableDownloadFileInfoUtil(fragment.view.getContext());
						tableUtil.insert(entity.getName(), entity.getTime(),
								entity.getSize(), entity.getLocalname());
					}
					// Redraws only this row and skips notifyDataSetChanged, which keeps frequent
					// progress reports cheap.
					updateView(position);
				}
			}
		}

	};


	/**
	 * 获取ListView中与DownloadEntity关联的ItemView,并刷新数据
	 */
	private void updateView(final int position) {
		// Rows off screen are skipped; getView redraws them from the entity's updated state when
		// they scroll in. listView must have been set.
		int start = listView.getFirstVisiblePosition();
		int last = listView.getLastVisiblePosition();

		if (start <= position && position <= last) {
			View view = this.listView.getChildAt(position - start);
			SDCardFileEntity entity = listViewdatas.get(position);
			ViewHolder holder = (ViewHolder) view.getTag();

			// Case labels are matched by value, so default placed before cases 2 and 3 still
			// catches only 1, 4 and other codes.
			switch (entity.getDownloadStatus()) {
				case 0: {// 未下载
					holder.download_btn_img
							.setImageResource(R.mipmap.doanload_btn);
					holder.download_alreay_text.setVisibility(View.VISIBLE);
					holder.download_alreay_text.setText(R.string.undownload);
					// 进度条消失；
					holder.download_progress_layout.setVisibility(View.GONE);
					holder.download_progressbar.setProgress(entity
							.getDownProgress());
					view.setOnClickListener(new onlineVideoPlayerListener(entity));// 没有下载，不能当成视频文件处理；
				}
				break;
				default: {// 等待下载等其它状态
					holder.download_alreay_text.setVisibility(View.GONE);
					holder.download_progress_layout.setVisibility(View.VISIBLE);
					view.setOnClickListener(new onlineVideoPlayerListener(entity));// 没有下载，不能当成视频文件处理；
				}
				break;
				case 2: {// 正在下载
					holder.download_progress_layout.setVisibility(View.VISIBLE);
					holder.download_alreay_text.setVisibility(View.GONE);
					holder.download_progress_text.setText(entity
							.getDownProgress() + "%");
					holder.download_progressbar.setProgress(entity
							.getDownProgress());
					view.setOnClickListener(new onlineVideoPlayerListener(entity));// 没有下载，不能当成视频文件处理；
				}
				break;
				case 3: {// 已下载
					holder.download_btn_img.setVisibility(View.GONE);
					holder.download_alreay_text.setVisibility(View.VISIBLE);
					holder.download_alreay_text.setText(R.string.alreadydownload);
					holder.download_progress_layout.setVisibility(View.GONE);
					view.setOnClickListener(new videoPlayerListener(entity
							.getLocalname()));
				}
				break;
			}
		}
	}
}
