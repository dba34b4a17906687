/*
 * Settings of the radar-type device through LuWiFiDataCenter: all 13 menu values are asked for on
 * a worker thread and arrive through didLoadAllParam; a row shows the key and its value. Tapping a
 * row asks for a new number and sends it with the matching g_get_menu_* subtype; the reset button
 * restores the device's defaults and loads the values again.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.wifidevice.LuRTSPParamModel;
import com.solbetro.roprocam.wifidevice.LuWiFiDataCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Of the listener's callbacks only didLoadAllParam does any work. The three upload callbacks are
 * empty because this screen sends no firmware.
 */
public class LuRootSettingActivity extends Activity implements LuWiFiDataCenter.LuWiFiDataCenterListener {

	/**
	 * Keys in the order of the all-values reply, and the subtype each one is set with.
	 */
	private String[] keys = {LuRTSPParamModel.g_wifi_icon_level, LuRTSPParamModel.g_wifi_auto_highway,
			LuRTSPParamModel.g_wifi_kban_in_city, LuRTSPParamModel.g_wifi_radar_speed_limit,
			LuRTSPParamModel.g_wifi_gps_speed_limit, LuRTSPParamModel.g_wifi_osl, LuRTSPParamModel.g_wifi_over_speed,
			LuRTSPParamModel.g_wifi_over_speed_tip, LuRTSPParamModel.g_wifi_cat_but_line,
			LuRTSPParamModel.g_wifi_cat_red_light, LuRTSPParamModel.g_wifi_cat_camera10,
			LuRTSPParamModel.g_wifi_cat_mobile_camera, LuRTSPParamModel.g_wifi_auto_mute};
	/**
	 * This array runs parallel to keys: the value shown under keys[i] is set with subtypes[i].
	 * Both hold 13 entries, and askValue indexes both by the same row position, so any reorder
	 * must change both arrays together.
	 */
	private short[] subtypes = {LuWiFiDataCenter.g_get_menu_icon_level, LuWiFiDataCenter.g_get_menu_auto_highway,
			LuWiFiDataCenter.g_get_menu_kban_in_city, LuWiFiDataCenter.g_get_menu_radar_speed_limit,
			LuWiFiDataCenter.g_get_menu_gps_speed_limit, LuWiFiDataCenter.g_get_menu_osl,
			LuWiFiDataCenter.g_get_menu_over_speed, LuWiFiDataCenter.g_get_menu_over_speed_tip,
			LuWiFiDataCenter.g_get_menu_cat_but_line, LuWiFiDataCenter.g_get_menu_cat_red_light,
			LuWiFiDataCenter.g_get_menu_cat_camera10, LuWiFiDataCenter.g_get_menu_cat_mobile_camera,
			LuWiFiDataCenter.g_get_menu_auto_mute};
	/**
	 * Replaced whole by each didLoadAllParam. A key missing from it shows an empty value.
	 */
	private Map<String, Integer> values = new HashMap<String, Integer>();
	private ParamAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root_setting);
		ListView listView = (ListView) findViewById(R.id.root_setting_list);
		adapter = new ParamAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is also the index into keys and subtypes, because getCount
				// returns keys.length.
				askValue(position);
			}
		});
		findViewById(R.id.root_reset_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The reset comes first so that the reload reads the defaults. The
						// reloaded values arrive later through didLoadAllParam, not as a return
						// value.
						LuWiFiDataCenter.getInstance().resetDefault();
						LuWiFiDataCenter.getInstance().getMenuValues();
					}
				}).start();
			}
		});
		// The listener is registered before the request thread starts, so the all-values reply can
		// reach this screen.
		LuWiFiDataCenter.getInstance().setInterface(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				LuWiFiDataCenter.getInstance().getMenuValues();
			}
		}).start();
	}

	private void askValue(final int position) {
		final EditText input = (EditText) getLayoutInflater().inflate(R.layout.act_value_input, null);
		// Prefills the known value. Before any values load, the field stays empty.
		if (values.get(keys[position]) != null) {
			input.setText(String.valueOf(values.get(keys[position])));
		}
		new AlertDialog.Builder(this)
				.setTitle(keys[position])
				.setView(input)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int value;
						try {
							value = Integer.parseInt(input.getText().toString());
						} catch (NumberFormatException e) {
							// Text that is empty or not an integer is dropped silently, and
							// nothing is sent.
							return;
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The cast keeps only the low 8 bits: 200 is sent as -56 and 300
								// as 44.
								LuWiFiDataCenter.getInstance().setMenuParam(subtypes[position], (byte) value);
								// The row is updated once setMenuParam returns. Its outcome is not
								// read here.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The map holds signed bytes, as onDataReceived reports them.
										values.put(keys[position], (int) (byte) value);
										// With the same cast, a typed 200 shows as -56, which
										// matches the byte that was sent.
										adapter.notifyDataSetChanged();
									}
								});
							}
						}).start();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void didLoadAllParam(final Map<String, Integer> mapParams) {
		// This callback can come from a worker thread, so values is only swapped on the UI thread,
		// where getView reads it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				values = mapParams;
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void wifiFirmwareUploadFailed(String failInfo) {
	}

	@Override
	public void wifiFirmwareUploadProgress(long current_size, long total_size, boolean is_audio) {
	}

	@Override
	public void wifiFirmwareUploadSucceed() {
	}

	class ParamAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return keys.length;
		}

		@Override
		public Object getItem(int position) {
			return keys[position];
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
			// The adapter's row order is fixed by keys, whatever order the map is in.
			Integer value = values.get(keys[position]);
			((TextView) convertView.findViewById(R.id.act_row_title)).setText(keys[position]);
			((TextView) convertView.findViewById(R.id.act_row_value)).setText(value == null ? "" : String.valueOf(value));
			return convertView;
		}
	}
}
