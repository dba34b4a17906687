/*
 * Drives the firmware screen from the app's start. The firmware tile opens it, the newest version
 * is found and downloaded, and then upload sends it to the camera started for the test. upload()
 * steps the main looper one task at a time, so every progress value the bar passes through is
 * recorded. The progress sequences are compared for the "wifi" family, which sends packages, and
 * the "nvt" family, which sends over HTTP. The first test then deletes the downloaded copy, and
 * later stops the camera, to check the two failure texts.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceFWUpdateTest extends AppTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** From the app's start: the firmware tile probes and opens the screen; the newest firmware is downloaded. */
	private Activity openAndDownload(File fw) throws Exception {
		// The firmware is 2500 bytes, and the expected progress steps below follow from that size.
		write(fw, 2500);
		Activity s = start(tap(launch(), R.id.firmwareView));
		assertEquals("Device SSID: " + camera.ssid, text(s, R.id.fw_ssid_text));
		assertEquals("Device version: " + camera.version, text(s, R.id.fw_version_text));
		// The newest version shows up some time after the screen opens, so it is polled instead of
		// read once.
		assertTrue(waitFor(() -> text(s, R.id.fw_newest_text).equals("Newest version: 2.0"), 20));
		s.findViewById(R.id.fw_download_btn).performClick();
		assertTrue(waitFor(() -> text(s, R.id.fw_status_text).equals("Firmware downloaded"), 20));
		return s;
	}

	/** Taps upload and runs the screen's tasks one by one until a result shows; returns each progress shown. */
	private static List<Integer> upload(Activity s) throws Exception {
		ProgressBar bar = (ProgressBar) s.findViewById(R.id.fw_progressbar);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The starting progress is the first entry, so only later changes are appended; subList(1)
		// drops it on return.
		List<Integer> seen = new ArrayList<Integer>(Arrays.asList(bar.getProgress()));
		String before = text(s, R.id.fw_status_text);
		s.findViewById(R.id.fw_upload_btn).performClick();
		long end = System.currentTimeMillis() + 50000;
		// The loop ends only when the status text differs from the one before the tap and starts
		// with "Firmware update", or after 50 s. This is why each later upload needs a result text
		// different from the previous one.
		while ((text(s, R.id.fw_status_text).equals(before) || !text(s, R.id.fw_status_text).startsWith("Firmware update"))
				&& System.currentTimeMillis() < end) {
			// While the looper is empty, sleeping lets the background threads post their next
			// update.
			if (main.isIdle()) {
				Thread.sleep(20);
				continue;
			}
			// One task per pass keeps the intermediate progress values from being merged into one
			// batch.
			main.runOneTask();
			if (seen.get(seen.size() - 1) != bar.getProgress()) {
				seen.add(bar.getProgress());
			}
		}
		return seen.subList(1, seen.size());
	}

	@Test
	public void radarFirmwareUploadedWithProgressThenFailsWhenDeviceGone() throws Exception {
		Utils.g_current_oem = Utils.g_oem_fujida;
		startCamera("wifi");
		// The file sits in a 2.0 folder beside the SD folder, the same version the screen is then
		// expected to name as newest.
		File fw = new File(sd, "../update/R1/2.0/prog_20240101");
		// The expected 40 and 81 match 1024 and 2048 bytes out of 2500 rounded down (40.96 and
		// 81.92), with 100 at 2500.
		Activity s = openAndDownload(fw);
		// 1024 + 1024 + 452 bytes; the stand-in asks once for package 1 again, which must not count twice
		assertEquals(Arrays.asList(0, 40, 81, 100), upload(s));
		assertEquals("Firmware update sent successfully", text(s, R.id.fw_status_text));
		assertArrayEquals(Files.readAllBytes(fw.toPath()), camera.lastUpload);
		assertEquals("2.0", Utils.getValueFromPrefrence(s, "UPLOADVersion"));

		// the downloaded firmware gone: a failure, not a success
		new File(FileUtil.FW_UPDATE_PATH + fw.getName()).delete();
		// The local copy under FW_UPDATE_PATH is gone, so the upload ends in a
		// FileNotFoundException.
		upload(s);
		assertTrue(text(s, R.id.fw_status_text).startsWith("Firmware update failed java.io.FileNotFoundException"));

		camera.stop();
		// Clearing the field keeps stopAll from stopping the camera a second time.
		camera = null;
		upload(s);
		// With no camera answering, the upload ends in the timeout text.
		assertEquals("Firmware update failed 发送 0x5101 指令超时", text(s, R.id.fw_status_text));
	}

	@Test
	public void nvtFirmwareSentOverHttp() throws Exception {
		startCamera("nvt");
		File fw = new File(sd, "../update/CARCAM/2.0/prog_20240101");
		Activity s = openAndDownload(fw);
		// Over HTTP the bar jumps straight from 0 to 100.
		assertEquals(Arrays.asList(0, 100), upload(s));
		assertEquals("Firmware update sent successfully", text(s, R.id.fw_status_text));
		assertArrayEquals(Files.readAllBytes(fw.toPath()), camera.lastUpload);
		assertEquals("2.0", Utils.getValueFromPrefrence(s, "UPLOADVersion"));
	}
}
