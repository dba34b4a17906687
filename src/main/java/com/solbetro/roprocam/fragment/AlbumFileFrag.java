/*
 * Turns the list of AlbumDate groups into one flat list of rows, a header for each date followed
 * by that date's files, and shows it. The fragment keeps a select-mode flag that the activity
 * switches through setSelectMode and setNomalMode, and changes marks through setSelectAll and
 * setSelectCancel. After each change of marks it sends empty message 5 to the activity's handler,
 * except when leaving select mode. Outside select mode a tap plays the file: names that
 * SDCardFileEntity.supportGPS accepts open PlayBackActivity, and all other names go to the system
 * player.
 */
package com.solbetro.roprocam.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.activity.PlayBackActivity;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.vo.AlbumDate;
import com.solbetro.roprocam.vo.AlbumItem;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * 本地文件列表页: the phone's copies as date headers, each followed by its files (name and time).
 * In select mode a tap toggles a file's mark and the activity's handler gets message 5 (it counts
 * the marks itself); otherwise a tap plays the file.
 */
public class AlbumFileFrag extends Fragment {

	/**
	 * The caller's list, which is not copied. The adapter reads it again on every refresh, so
	 * changes the activity makes to the groups appear after notifyUpdate.
	 */
	private ArrayList<AlbumDate> list;
	private int type;// 文件类型, 1 视频
	private Handler activityHandler;
	private AlbumAdapter adapter;
	private boolean selectMode = false;

	public AlbumFileFrag(ArrayList<AlbumDate> list, int type, Handler activityHandler) {
		this.list = list;
		this.type = type;
		this.activityHandler = activityHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_file_list, container, false);
		ListView listView = (ListView) view.findViewById(R.id.file_list);
		adapter = new AlbumAdapter(inflater);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Header rows are disabled through isEnabled, so only file rows reach here and the
				// cast to AlbumItem holds.
				AlbumItem item = (AlbumItem) adapter.getItem(position);
				if (selectMode) {
					item.setIs_select(!item.is_select());
					adapter.notifyDataSetChanged();
					activityHandler.sendEmptyMessage(5);
				} else {
					playFile(item);
				}
			}
		});
		return view;
	}

	private void playFile(AlbumItem item) {
		// This name test alone picks between the app's own player and the system player.
		if (SDCardFileEntity.supportGPS(item.getFile_name())) {
			Intent intent = new Intent(getActivity(), PlayBackActivity.class);
			intent.putExtra("vedioPath", item.getPath());
			intent.putExtra("vedioName", item.getFile_name());
			intent.putExtra("Filename", item.getFile_name());
			intent.putExtra("enterType", 1);// 本地文件
			startActivity(intent);
		} else {
			Utils.playVideoBySystem(item.getPath(), getActivity());
		}
	}

	private void setAllSelect(boolean select) {
		for (AlbumDate date : list) {
			for (AlbumItem item : date.getAlbumItems()) {
				item.setIs_select(select);
			}
		}
		// The marks live in the AlbumItems, so refreshing rebuilds the rows from them and redraws
		// the tick images.
		notifyUpdate();
	}

	public void setSelectMode() {
		selectMode = true;
		notifyUpdate();
		// Sent on entry too, so the activity can count the marks already set.
		activityHandler.sendEmptyMessage(5);
	}

	/** Leaves select mode and clears the marks; the activity has already restored its title. */
	public void setNomalMode() {
		selectMode = false;
		// Leaving select mode sends no message 5.
		setAllSelect(false);
	}

	public void setSelectAll() {
		setAllSelect(true);
		activityHandler.sendEmptyMessage(5);
	}

	public void setSelectCancel() {
		setAllSelect(false);
		activityHandler.sendEmptyMessage(5);
	}

	public void notifyUpdate() {
		// adapter is null until onCreateView runs. Calls made before then only change the marks,
		// which show once the list is built.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Rows: an AlbumDate (header) followed by its AlbumItems; groups left empty are skipped. */
	class AlbumAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Object> rows = new ArrayList<Object>();

		AlbumAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			buildRows();
		}

		/**
		 * For example, dates A with two files, B with none and C with one give five rows: A, a1,
		 * a2, C, c1. B is dropped because it has no files.
		 */
		private void buildRows() {
			rows.clear();
			for (AlbumDate date : list) {
				if (date.getAlbumItems().size() > 0) {
					rows.add(date);
					rows.addAll(date.getAlbumItems());
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// The rows are rebuilt before super so that getCount and getView see the new rows when
			// the list redraws.
			buildRows();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the list hand back a recycled header view only to headers and a
			// file view only to files. Type 0 is a header.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position) instanceof AlbumDate ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return rows.get(position) instanceof AlbumItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof AlbumDate) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.album_date_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.album_date_text)).setText(((AlbumDate) row).getDate());
				return convertView;
			}
			AlbumItem item = (AlbumItem) row;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.album_file_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.album_file_name)).setText(item.getFile_name());
			((TextView) convertView.findViewById(R.id.album_file_time)).setText(item.getTime());
			ImageView selectImg = (ImageView) convertView.findViewById(R.id.album_select_img);
			// The tick image takes no space outside select mode.
			selectImg.setVisibility(selectMode ? View.VISIBLE : View.GONE);
			selectImg.setImageResource(item.is_select() ? R.mipmap.hw_my_album_select : R.mipmap.hw_my_album_select_un);
			return convertView;
		}
	}
}
