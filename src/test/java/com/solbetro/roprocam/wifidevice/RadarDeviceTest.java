/*
 * Covers the radar device reached through the WiFi data center. The fujida build's probe stores
 * the radar's type, version and SSID and leaves only the settings and firmware tiles. The settings
 * list then loads the device menu, writes one edited value back and resets. frameRules checks
 * LuWiFiDataCenter directly: the bytes createCmd builds, which received frames onDataReceived
 * accepts, and the file names uploadFile rejects.
 */
package com.solbetro.roprocam.wifidevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.activity.LuRootSettingActivity;
import com.solbetro.roprocam.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.StandInCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarDeviceTest extends AppTestBase {

	private static String shown(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView, so every item is read, not only the
			// rows on screen.
			s += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.act_row_value)).getText() + ",";
		}
		return s;
	}

	private static String values(int from) {
		String s = "";
		// Gives thirteen consecutive values, each followed by a comma. For example, values(20)
		// gives "20,21,...,32,", the form shown() produces for this camera's menu.
		for (int i = 0; i < 13; i++) {
			s += (from + i) + ",";
		}
		return s;
	}

	@Test
	public void probeFindsRadarThenSettingsLoadSetAndReset() throws Exception {
		Utils.g_current_oem = Utils.g_oem_fujida;
		startCamera("wifi").menu = new byte[] {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
		Activity menu = launch();
		Intent next = tap(menu, R.id.devSettingView);
		assertEquals(LuRootSettingActivity.class.getName(), next.getComponent().getClassName());
		// Radar detection stores type "4" and GPS support "0".
		assertEquals("4", Utils.getValueFromPrefrence(menu, Utils.lastDeviceTypePrefence));
		assertEquals("R1_1.0", Utils.getValueFromPrefrence(menu, Utils.curDeviceVersionPrefence));
		assertEquals("RADAR_STANDIN", Utils.getValueFromPrefrence(menu, Utils.curDeviceSSIDPrefence));
		assertEquals("0", Utils.getValueFromPrefrence(menu, Utils.supportGPSPrefence));
		// For a radar only the settings and firmware tiles stay visible; the others are GONE.
		for (int id : new int[] {R.id.devFileView, R.id.localFileView, R.id.playView, R.id.devSettingView, R.id.firmwareView}) {
			assertEquals(id == R.id.devSettingView || id == R.id.firmwareView ? View.VISIBLE : View.GONE,
					menu.findViewById(id).getVisibility());
		}

		Activity settings = start(next);
		ListView list = (ListView) settings.findViewById(R.id.root_setting_list);
		assertTrue(waitFor(() -> shown(list).equals(values(20)), 10));
		// Clicking row 3 opens an input dialog. Confirming 42 sends it to the device, whose menu
		// byte 3 changes, and the list shows it in fourth place.
		shadowOf(list).performItemClick(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.act_value_input)).setText("42");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> camera.menu[3] == 42 && shown(list).startsWith("20,21,22,42,24,"), 10));
		settings.findViewById(R.id.root_reset_btn).performClick();
		// Reset leaves the list showing 0 through 12 and the device menu equal to DEFAULT_MENU.
		assertTrue(waitFor(() -> shown(list).equals(values(0)), 10));
		assertArrayEquals(StandInCamera.DEFAULT_MENU, camera.menu);
	}

	@Test
	public void frameRules() throws Exception {
		LuWiFiDataCenter dc = new LuWiFiDataCenter();
		// In both expected frames, byte 3 equals the frame's total length (11 and 12), and the
		// last two bytes are 0x0d 0x0a.
		assertArrayEquals(new byte[] {0x40, 0x40, 0, 11, (byte) 0x88, 0x20, 0x01, 0, (byte) 0xa2, 0x0d, 0x0a},
				dc.createCmd(LuWiFiDataCenter.g_version, LuWiFiDataCenter.g_version_subtype, null));
		assertArrayEquals(new byte[] {0x40, 0x40, 0, 12, 0x01, 0x10, 0x04, 1, 2, 0x1a, 0x0d, 0x0a},
				dc.createCmd(LuWiFiDataCenter.g_set_menu, LuWiFiDataCenter.g_get_menu_radar_speed_limit, new byte[] {1, 2}));

		// frames the device sends: a good one is taken, a bad header, tail, short frame or length is ignored
		dc.onDataReceived(dc.createCmd(LuWiFiDataCenter.g_version, LuWiFiDataCenter.g_version_subtype,
				"R2_3.0".getBytes(StandardCharsets.UTF_8)));
		assertEquals("R2_3.0", dc.strVersion);
		byte[] v = dc.createCmd(LuWiFiDataCenter.g_version, LuWiFiDataCenter.g_version_subtype, new byte[] {'X', '9'});
		// v is 12 bytes, and each copy breaks one rule: byte 1 of the header, byte 10 of the tail,
		// a cut to 6 bytes, a length byte of 0x7f beyond the frame, and a length of 9 below it.
		byte[][] bad = {v.clone(), v.clone(), Arrays.copyOf(v, 6), v.clone(), v.clone()};
		bad[0][1] = 0x41;
		bad[1][10] = 0;
		bad[3][3] = 0x7f;
		bad[4][3] = 9;
		for (byte[] b : bad) {
			dc.onDataReceived(b);
			// After each rejected frame, strVersion still holds R2_3.0.
			assertEquals("R2_3.0", dc.strVersion);
		}

		// uploadFile's name rules: a file path whose last part is <prefix>_<stamp> with one underscore
		File dir = new File(sd, "prog_20240101");
		dir.mkdirs();
		write(new File(sd, "prog20240101"), 10);
		write(new File(sd, "prog_2024_0101"), 10);
		// The rejected cases are a bare name with no directory, an existing file without an
		// underscore, one with two underscores, and a directory path ending in a slash.
		for (String p : new String[] {"prog_20240101", sd + "/prog20240101", sd + "/prog_2024_0101", dir + "/"}) {
			assertEquals(p, -1, dc.uploadFile(p));
		}
	}
}
