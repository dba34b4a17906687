package com.solbetro.roprocam.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dkhs.carcamdv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solbetro.roprocam.adapter.DownloadBackVideoListAdapter;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import x1.Studio.Xml.ParseXml;

/**
 * 设备文件列表页: one tab of the camera's SD-card files in a ListView (DownloadBackVideoListAdapter).
 * Select mode, select all, batch download and batch delete on the camera; selection counts go to
 * the activity's handler as message 5 (arg1 total, arg2 selected), the end of a batch as message 4.
 */
public class DownLoadVideoBackFrag extends Fragment {

	public View view;
	private ListView listView;
	private DownloadBackVideoListAdapter adapter;
	private ArrayList<SDCardFileEntity> list;
	private Handler activityHandler;
	private int mode = 1;

	/** The adapter's what=2 (a row's select mark changed) lands here. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				sendSelectCount();
			}
		}
	};

	public DownLoadVideoBackFrag(ArrayList<SDCardFileEntity> list, Handler activityHandler) {
		this.list = list;
		this.activityHandler = activityHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_file_list, container, false);
		listView = (ListView) view.findViewById(R.id.file_list);
		if (adapter == null) {
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
			}
			initDataList();
			adapter = new DownloadBackVideoListAdapter(this, list, handler, ImageLoader.getInstance());
		}
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		return view;
	}

	private void sendSelectCount() {
		int count = 0;
		for (SDCardFileEntity entity : list) {
			if (entity.isSelect()) {
				count++;
			}
		}
		Message msg = activityHandler.obtainMessage(5, list.size(), count);
		activityHandler.sendMessage(msg);
	}

	private void setAllSelect(boolean select) {
		for (SDCardFileEntity entity : list) {
			entity.setSelect(select);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (mode == 2) {
			sendSelectCount();
		}
	}

	public void selectAll() {
		setAllSelect(true);
	}

	public void selectCancel() {
		setAllSelect(false);
	}

	/** 1 normal, 2 select mode (rows show their select mark, the counter starts at 0/total). */
	public void changeMode(int mode) {
		this.mode = mode;
		for (SDCardFileEntity entity : list) {
			entity.setSelectMode(mode == 2);
		}
		setAllSelect(false);
	}

	public void setDownloadBtnOnclick() {
		ArrayList<String> selectPosition = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isSelect()) {
				selectPosition.add(String.valueOf(i));
			}
		}
		adapter.batchDownload(selectPosition);
		activityHandler.sendEmptyMessage(4);
	}

	/** Deletes the selected clips on the camera, then drops the deleted ones from the list. */
	public void setDeletBtnOnclick() {
		final ArrayList<SDCardFileEntity> selected = new ArrayList<SDCardFileEntity>();
		for (SDCardFileEntity entity : list) {
			if (entity.isSelect()) {
				selected.add(entity);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<SDCardFileEntity> deleted = new ArrayList<SDCardFileEntity>();
				for (SDCardFileEntity entity : selected) {
					if (Utils.g_deviceType == Utils.LuDeviceType_nvt) {
						try {
							String url = HttpUtils.deleteFile.replace("FileNameXXX", URLEncoder.encode(entity.getPath(), "UTF-8"));
							String ret = HttpUtils.submitGetData(url);
							// 空回复也解析为0，所以要求有回复
							if (!"".equals(ret) && new ParseXml().readStringXmlOut(ret) == 0) {
								deleted.add(entity);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						list.removeAll(deleted);
						notifyDataSetChange();
						activityHandler.sendEmptyMessage(4);
					}
				});
			}
		}).start();
	}

	/**
	 * Rows with a download record and the file in VIDEO_FILE_PATH show as downloaded (3); other
	 * rows keep their status.
	 */
	public void initDataList() {
		ArrayList<SDCardFileEntity> records = new TableDownloadFileInfoUtil(getActivity()).queryDownloadFile();
		for (SDCardFileEntity entity : list) {
			for (SDCardFileEntity record : records) {
				if (entity.getName().equals(record.getName())
						&& new File(FileUtil.VIDEO_FILE_PATH + entity.getName()).exists()) {
					entity.setDownloadStatus(3);
					entity.setLocalname(record.getLocalname());
					break;
				}
			}
		}
	}

	public void notifyDataSetChange() {
		if (adapter != null) {
			adapter.initIndexMap();
			adapter.notifyDataSetChanged();
		}
	}
}
