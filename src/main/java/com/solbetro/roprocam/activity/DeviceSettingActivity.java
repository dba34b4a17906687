/*
 * Settings of the connected camera, from Commend's option tables. An NVT camera offers photo and
 * record resolution, cycle record and language (current codes from the cmd 3014 reply, a code set
 * with the setSetting command); a HiSi camera offers the HS_ tables and cycle record through
 * LuHisiDataCenter.getDeviceParam/setDeviceParam; MStar offers none. A row shows the title and the
 * label of the current code; tapping it opens the table as a single-choice dialog and the chosen
 * code is sent on a worker thread. When the intent says isRecord, leaving restarts recording.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.util.Commend;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.hisi.LuHisiDeviceParamModel;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.vo.GraphicItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import x1.Studio.Xml.ParseXml;

public class DeviceSettingActivity extends Activity {

	/**
	 * The family connected when the screen opened; the menu resets Utils.g_deviceType on resume,
	 * which can come before this screen is gone.
	 */
	private int mDeviceType;
	private boolean isRecord;
	private List<SettingRow> rows = new ArrayList<SettingRow>();
	private SettingAdapter adapter;

	/**
	 * One setting: its option table, the NVT cmd or HiSi type it is read and set with, and the
	 * current code ("" until read).
	 */
	class SettingRow {
		String title;
		List<GraphicItem> items;
		String cmd;
		String code = "";

		SettingRow(int titleId, List<GraphicItem> items, String cmd) {
			this.title = getString(titleId);
			this.items = items;
			this.cmd = cmd;
		}

		String label() {
			for (GraphicItem item : items) {
				if (item.getCode().equals(code)) {
					return item.getLabel();
				}
			}
			return "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		mDeviceType = Utils.g_deviceType;
		isRecord = getIntent().getBooleanExtra("isRecord", false);
		Commend.init(this);
		Commend.initlevel2();
		if (mDeviceType == Utils.LuDeviceType_nvt) {
			rows.add(new SettingRow(R.string.act_setting_photo_resolution, Commend.photoResolutiondataList, "1002"));
			rows.add(new SettingRow(R.string.act_setting_record_resolution, Commend.recordResolutiondatalist, "2002"));
			rows.add(new SettingRow(R.string.act_setting_cycle_record, Commend.cycleRecord, "2003"));
			rows.add(new SettingRow(R.string.act_setting_language,
					byLocale(Commend.Language, Commend.Language_cn, Commend.Language_tw), "3008"));
		} else if (mDeviceType == Utils.LuDeviceType_hisi) {
			rows.add(new SettingRow(R.string.act_setting_tvtype, Commend.HS_TVtype, "tvtype"));
			rows.add(new SettingRow(R.string.act_setting_lightfreq, Commend.HS_Ligntlv, "lightfreq"));
			rows.add(new SettingRow(R.string.act_setting_parking,
					byLocale(Commend.HS_StopCarlook, Commend.HS_StopCarlook_cn, Commend.HS_StopCarlook_tw), "parking"));
			rows.add(new SettingRow(R.string.act_setting_gsensor, Commend.HS_Gsensor, "gsensor"));
			rows.add(new SettingRow(R.string.act_setting_exposure, Commend.HS_Exposure, "exposure"));
			rows.add(new SettingRow(R.string.act_setting_cycle_record, Commend.cycleRecord, "looptime"));
		}
		ListView listView = (ListView) findViewById(R.id.setting_list);
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showChoice(rows.get(position));
			}
		});
		new Thread(new readSettingThread()).start();
	}

	/**
	 * Simplified Chinese (zh-CN) takes the _cn labels, Traditional (zh-TW, zh-HK) the _tw labels,
	 * any other locale the plain table.
	 */
	static List<GraphicItem> byLocale(List<GraphicItem> plain, List<GraphicItem> cn, List<GraphicItem> tw) {
		Locale locale = Locale.getDefault();
		if ("zh".equals(locale.getLanguage())) {
			if ("CN".equals(locale.getCountry())) {
				return cn;
			} else if ("TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry())) {
				return tw;
			}
		}
		return plain;
	}

	private void showChoice(final SettingRow row) {
		String[] labels = new String[row.items.size()];
		int checked = -1;
		for (int i = 0; i < labels.length; i++) {
			labels[i] = row.items.get(i).getLabel();
			if (row.items.get(i).getCode().equals(row.code)) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(row.title)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new Thread(new setSettingThread(row, row.items.get(which).getCode())).start();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Reads the current code of every row from the camera, then redraws the list.
	 */
	class readSettingThread implements Runnable {
		@Override
		public void run() {
			if (mDeviceType == Utils.LuDeviceType_nvt) {
				Map<String, String> status = new ParseXml().readCmdStatusMap(HttpUtils.submitGetData(HttpUtils.getAllSettings));
				for (SettingRow row : rows) {
					if (status.get(row.cmd) != null) {
						row.code = status.get(row.cmd);
					}
				}
			} else if (mDeviceType == Utils.LuDeviceType_hisi) {
				for (SettingRow row : rows) {
					LuHisiDeviceParamModel model = LuHisiDataCenter.getDeviceParam(null, row.cmd);
					if (model != null) {
						row.code = model.value;
					}
					if (row.cmd.equals("gsensor")) {
						Commend.gsensorModel = model;
					} else if (row.cmd.equals("looptime")) {
						Commend.cycleModel = model;
					}
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Sends one code; the row shows it once the camera accepted it.
	 */
	class setSettingThread implements Runnable {
		SettingRow row;
		String code;

		setSettingThread(SettingRow row, String code) {
			this.row = row;
			this.code = code;
		}

		@Override
		public void run() {
			boolean ok = false;
			if (mDeviceType == Utils.LuDeviceType_nvt) {
				String reply = HttpUtils.submitGetData(HttpUtils.setSetting.replace("CmdXXX", row.cmd).replace("ParXXX", code));
				ok = !reply.equals("") && new ParseXml().readStringXmlOut(reply) == 0;
			} else if (mDeviceType == Utils.LuDeviceType_hisi) {
				ok = LuHisiDataCenter.setDeviceParam(null, row.cmd, code);
				if (ok && row.cmd.equals("gsensor") && Commend.gsensorModel != null) {
					Commend.gsensorModel.value = code;
				} else if (ok && row.cmd.equals("looptime") && Commend.cycleModel != null) {
					Commend.cycleModel.value = code;
				}
			}
			final boolean accepted = ok;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (accepted) {
						row.code = code;
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(DeviceSettingActivity.this, R.string.act_setting_failed, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	class SettingAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.act_setting_row, parent, false);
			}
			SettingRow row = rows.get(position);
			((TextView) convertView.findViewById(R.id.act_row_title)).setText(row.title);
			((TextView) convertView.findViewById(R.id.act_row_value)).setText(row.label());
			return convertView;
		}
	}

	/**
	 * Back and every other way out go through finish: recording that the menu stopped on entry is
	 * started again with the family's own call, as DownLoadFileActivity's openRecordThread does.
	 */
	@Override
	public void finish() {
		if (isRecord) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mDeviceType == Utils.LuDeviceType_nvt) {
						HttpUtils.submitGetData(HttpUtils.RecordStart);
					} else if (mDeviceType == Utils.LuDeviceType_hisi) {
						LuHisiDataCenter.startRecord(null, true);
					} else if (mDeviceType == Utils.LuDeviceType_mstar) {
						LuMstarDataCenter.startRecord(true);
					}
				}
			}).start();
		}
		super.finish();
	}
}
