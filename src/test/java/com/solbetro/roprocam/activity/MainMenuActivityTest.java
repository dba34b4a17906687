/*
 * Drives the main menu activity under Robolectric through the shared base's helpers. launch()
 * builds the menu, tap() clicks a tile and returns the activity intent it started or null, and
 * startCamera() brings up a camera of the named kind whose public fields the tests set and read.
 * The tests check tile titles and layout, folder creation, which camera kinds each OEM build
 * detects, the preferences a detection stores, the stopping of recording, and the firmware notice.
 * fw() writes the update server's folder on disk, and dropUpdates empties it after each test.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.ConnectedFailDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import x1.Studio.Xml.ParseXml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuActivityTest extends AppTestBase {

	/**
	 * Calling fw with no versions empties the M1 folder, so a firmware version left by one test
	 * cannot trigger or suppress another test's notice.
	 */
	@After
	public void dropUpdates() throws Exception {
		fw();
	}

	@Test
	public void firstLaunchShowsCarcamMenuMakesFoldersStartsSocketService() throws Exception {
		// Removing the video folder first makes the later isDirectory check prove that the launch
		// creates it rather than finding it left over.
		new File(FileUtil.VIDEO_FILE_PATH).delete();
		Activity menu = launch();
		int[] ids = {R.id.devFileView, R.id.localFileView, R.id.firmwareView, R.id.devSettingView, R.id.playView};
		String[] titles = {"Device files", "Local files", "Firmware", "Settings", "My record"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(titles[i], ((TextView) menu.findViewById(ids[i]).findViewById(R.id.part_title)).getText().toString());
		}
		// For a 1080x1920 screen, top = (1920 - 540) / 2 = 690. The live-view tile then sits at
		// (270, 690) sized 540x540, and the settings tile fills the lower-right quarter at (540,
		// 960).
		int w = Utils.getScreenWidth(menu), h = Utils.getScreenHeight(menu), top = (h - w / 2) / 2;
		placed(menu, R.id.devSettingView, w / 2, h / 2, w / 2, h / 2);
		placed(menu, R.id.playView, w / 4, top, w / 2, w / 2);
		// The divider is w * 3 / 1080 wide, which is 3 on a 1080-wide screen. It is centred by
		// subtracting half of that in integer division: x = 540 - 1 = 539, y = 690 + 540 = 1230,
		// height 1920 - 1230 = 690.
		placed(menu, R.id.bottomLine, w / 2 - w * 3 / 1080 / 2, top + w / 2, w * 3 / 1080, h - top - w / 2);
		assertTrue(new File(FileUtil.VIDEO_FILE_PATH).isDirectory());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CarDV").isDirectory());
		// The menu starts SocketService on launch, and getNextStartedService returns the first
		// service start it queued.
		assertEquals(SocketService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deviceFilesStoresTheCameraAndStopsItsRecording() throws Exception {
		// The default build's probe finds an nvt camera, and the fields set next become the stored
		// SSID and version.
		startCamera("nvt");
		camera.version = "M7_3.1";
		camera.ssid = "CAM_T1";
		camera.recording = true;
		Activity menu = launch();
		Intent next = tap(menu, R.id.devFileView);
		assertEquals(DownLoadFileActivity.class.getName(), next.getComponent().getClassName());
		// The isRecord extra is put because the camera was recording, and the same tap stops that
		// recording, as the next assertion shows.
		assertTrue(next.getBooleanExtra("isRecord", false));
		assertFalse(camera.recording);
		assertEquals("1", pref(Utils.lastDeviceTypePrefence));
		assertEquals("CAM_T1", pref(Utils.curDeviceSSIDPrefence));
		assertEquals("M7_3.1", pref(Utils.curDeviceVersionPrefence));
		// With the detected type cleared, the tile is tapped again against a camera that is no
		// longer recording, so the intent carries no isRecord extra.
		Utils.g_deviceType = Utils.LuDeviceType_none;
		next = tap(menu, R.id.devFileView);
		assertEquals(DownLoadFileActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("isRecord"));
	}

	@Test
	public void settingsAndLiveViewOpenTheirScreens() throws Exception {
		startCamera("nvt").recording = true;
		Activity menu = launch();
		Intent next = tap(menu, R.id.devSettingView);
		assertEquals(DeviceSettingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isRecord", false));
		assertFalse(camera.recording);
		Utils.g_deviceType = Utils.LuDeviceType_none;
		camera.recording = true;
		next = tap(menu, R.id.playView);
		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(camera.recording); // live view leaves recording alone
	}

	@Test
	public void noCameraShowsTheGuideWhoseConfirmOpensWifiSettings() throws Exception {
		Activity menu = launch();
		// Without a camera the tile starts nothing and tap returns null; the connection guide
		// dialog is shown instead.
		assertNull(tap(menu, R.id.devFileView));
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide instanceof ConnectedFailDialog);
		// Confirming closes the guide and opens the system Wi-Fi settings screen.
		guide.findViewById(R.id.connect_confirm_btn).performClick();
		assertFalse(guide.isShowing());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
	}

	@Test
	public void carcamProbesOnlyNvtWebvisionAlsoHisi() throws Exception {
		// Under the default OEM a HiSi camera is not probed, so detection fails and type "0" is
		// stored. Switching to the webvision build makes the same camera detectable, stored as
		// type "2".
		startCamera("hisi");
		assertNull(tap(launch(), R.id.devFileView));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("0", pref(Utils.lastDeviceTypePrefence));
		Utils.g_current_oem = Utils.g_oem_webvision;
		Intent next = tap(launch(), R.id.devFileView);
		assertEquals(DownLoadFileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", pref(Utils.lastDeviceTypePrefence));
		assertEquals("HISI_STANDIN", pref(Utils.curDeviceSSIDPrefence));
	}

	/** A webvision camera with an A2_ or A3_ version has no firmware update, also when the tile skips the probe. */
	@Test
	public void storedWebvisionA2VersionOpensNoFirmwareScreen() throws Exception {
		Utils.g_current_oem = Utils.g_oem_webvision;
		Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), Utils.curDeviceSSIDPrefence, "CAM_T1");
		Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), Utils.curDeviceVersionPrefence, "A2_1.0");
		Activity menu = launch();
		menu.findViewById(R.id.firmwareView).performClick();
		idle(0);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void firstResumeShowsTheNewVersionNotice() throws Exception {
		// Version 2.0 on the update side is newer than the stored M1_1.0, so the first resume
		// shows the new_version_up notice. The M1 folder matches the prefix of the stored version.
		fw("2.0");
		startCamera("nvt");
		Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), Utils.curDeviceVersionPrefence, "M1_1.0");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_version_up), notice());
	}

	@Test
	public void noNoticeForTheCurrentOrTheUploadedVersion() throws Exception {
		// A served 1.0 equal to the stored 1.0 gives no notice. Then 2.0 is served but is already
		// recorded under UPLOADVersion, which also suppresses the notice.
		fw("1.0");
		startCamera("nvt");
		Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), Utils.curDeviceVersionPrefence, "M1_1.0");
		assertNull(notice());
		fw("1.0", "2.0");
		Utils.setValueToPrefrence(RuntimeEnvironment.getApplication(), "UPLOADVersion", "2.0");
		assertNull(notice());
	}

	@Test
	public void parserRulesTheProbeRestsOn() {
		ParseXml p = new ParseXml();
		// The two Function replies show the result rule. With Status 0 and Value 1 the call yields
		// 1; with Status 6 and no Value it yields 6.
		assertEquals(1, p.readStringXmlOut("<Function><Cmd>2016</Cmd><Status>0</Status><Value>1</Value></Function>"));
		assertEquals(6, p.readStringXmlOut("<Function><Cmd>3020</Cmd><Status>6</Status></Function>"));
		// A non-numeric Status, text that is not XML, and null all give 0 rather than an
		// exception.
		assertEquals(0, p.readStringXmlOut("<Status>x</Status>"));
		assertEquals(0, p.readStringXmlOut("garbage"));
		assertEquals(0, p.readStringXmlOut(null));
		// readStringXmlOutString yields the String element's text, and "" when that element is
		// absent or the input is empty.
		assertEquals("CARCAM_1.0", p.readStringXmlOutString("<Function><Status>0</Status><String>CARCAM_1.0</String></Function>"));
		assertEquals("", p.readStringXmlOutString("<Function><Status>0</Status></Function>"));
		assertEquals("", p.readStringXmlOutString(""));
	}

	/** Launches the menu, waits until its update check has ended; the notice's message or null. */
	private String notice() throws Exception {
		// Threads alive before the launch are recorded, so a thread the launch created but has not
		// yet started can be told apart.
		Set<Thread> old = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		launch();
		// Waiting until no update-check thread is pending or running means the check has ended,
		// whatever its outcome.
		assertTrue(waitFor(() -> !checking(old), 30));
		// Idling the main looper runs anything the check posted back, such as showing the alert,
		// before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that exists but is no longer showing counts as no notice.
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	private static boolean checking(Set<Thread> old) {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// A new thread with an empty stack has not begun running, so the check may still be
			// about to start. Threads from before the launch with empty stacks are not counted.
			if (!old.contains(e.getKey()) && e.getValue().length == 0) {
				return true; // not yet running
			}
			for (StackTraceElement s : e.getValue()) {
				// Any thread, old or new, with a frame from a class whose name ends in
				// $checkUpdateThread is still inside the update check.
				if (s.getClassName().endsWith("$checkUpdateThread")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The update server's folder for model M1: emptied, then one firmware file per given version. */
	private void fw(String... versions) throws Exception {
		// The folder lies in update/M1 beside the sd directory. Each version becomes a subfolder
		// holding one firmware file named prog_20240101.
		File m1 = new File(sd.getParentFile(), "update/M1");
		File[] old = m1.listFiles();
		// Deletion goes one level deep: each entry of M1 is treated as a directory whose files are
		// removed before it, matching the layout this method creates. When the folder is absent,
		// listFiles gives null and the loop is skipped.
		for (int i = 0; old != null && i < old.length; i++) {
			for (File f : old[i].listFiles()) {
				f.delete();
			}
			old[i].delete();
		}
		m1.delete();
		for (String v : versions) {
			write(new File(m1, v + "/prog_20240101"), 100);
		}
	}

	private static String pref(String key) {
		return Utils.getValueFromPrefrence(RuntimeEnvironment.getApplication(), key);
	}

	private static void placed(Activity a, int id, int x, int y, int w, int h) {
		// The cast requires the tile's parent to be a FrameLayout, whose left and top margins
		// serve as the tile's position.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.findViewById(id).getLayoutParams();
		assertArrayEquals(new int[] {x, y, w, h}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
	}
}
