/*
 * Checks the device settings screen against two camera families. Each row is read back as
 * "title=value;" and changed through its option dialog, and the value the camera stored is then
 * checked. For "nvt", opening settings stops recording and finishing the screen restarts it. The
 * "hisi" family under the webvision OEM shows a different set of rows. The language label follows
 * the default Locale. The live view test checks PlayerActivity's stream URI and its static
 * instance across the activity's lifecycle.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URI;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeviceSettingActivityTest extends AppTestBase {

	/** The rows as "title=value;" in screen order. */
	private static String rows(Activity a) {
		ListView lv = a.findViewById(R.id.setting_list);
		ListAdapter ad = lv.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			// Each row view is built fresh from the adapter with no view to recycle, so rows that
			// are off screen are read as well.
			View v = ad.getView(i, null, lv);
			b.append(((TextView) v.findViewById(R.id.act_row_title)).getText()).append('=')
					.append(((TextView) v.findViewById(R.id.act_row_value)).getText()).append(';');
		}
		// For example, after the nvt read this is "Photo resolution=12M;Video
		// resolution=1080P;Loop recording=2 minutes;Language=English;".
		return b.toString();
	}

	/** Taps the row, then the option of the table at the index in the dialog it opens. */
	private static void choose(Activity a, int row, int option) throws Exception {
		((ListView) a.findViewById(R.id.setting_list)).performItemClick(null, row, row);
		// Idling first lets the dialog opened by the row click show before the latest one is
		// fetched.
		idle(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void nvtSettingsReadSetAndRecordingRestartedOnLeaving() throws Exception {
		// Recording is switched on before launch so the test can see the menu tap turn it off.
		startCamera("nvt").recording = true;
		Intent next = tap(launch(), R.id.devSettingView);
		assertEquals(DeviceSettingActivity.class.getName(), next.getComponent().getClassName());
		// This is checked right after the tap, before the settings screen exists, so recording is
		// stopped on the way in.
		assertFalse(camera.recording);
		Activity s = start(next);
		String read = "Photo resolution=12M;Video resolution=1080P;Loop recording=2 minutes;Language=English;";
		// Passing rows(s) as the message shows the last rows read if the wait times out.
		assertTrue(rows(s), waitFor(() -> rows(s).equals(read), 30));
		// Row 1 is Video resolution and option 1 is 720P, which the camera stores as "1" under
		// "2002".
		choose(s, 1, 1);
		assertTrue(rows(s), waitFor(() -> rows(s).contains("Video resolution=720P;"), 30));
		assertEquals("1", camera.settings.get("2002"));
		s.finish();
		// Finishing the screen starts recording again, and the wait allows for the command to
		// reach the camera.
		assertTrue(waitFor(() -> camera.recording, 30));
	}

	@Test
	public void hisiOffersAndSetsTheHsSettings() throws Exception {
		Utils.g_current_oem = Utils.g_oem_webvision;
		startCamera("hisi");
		Activity s = start(tap(launch(), R.id.devSettingView));
		String read = "TV type=NTSC;Light frequency=50HZ;Parking monitor=OFF;G-sensor=Medium;Exposure=+0.0;Loop recording=3 minutes;";
		assertTrue(rows(s), waitFor(() -> rows(s).equals(read), 40));
		// Row 4 is Exposure, and option 3 shows "+1.0" and is stored as "3".
		choose(s, 4, 3);
		assertTrue(rows(s), waitFor(() -> rows(s).contains("Exposure=+1.0;"), 30));
		assertEquals("3", camera.settings.get("exposure"));
	}

	@Test
	public void languageLabelsFollowTheUiLanguage() throws Exception {
		startCamera("nvt");
		// The screen is started directly, not through the menu tap, so the device type is set by
		// hand.
		Utils.g_deviceType = Utils.LuDeviceType_nvt;
		Locale old = Locale.getDefault();
		try {
			Locale[] locales = {Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE};
			String[] english = {"英语", "英語"};
			for (int i = 0; i < locales.length; i++) {
				Locale.setDefault(locales[i]);
				// A new activity for each locale makes the labels resolve again under the new
				// default.
				Activity s = start(new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class));
				String want = "Language=" + english[i] + ";";
				assertTrue(rows(s), waitFor(() -> rows(s).endsWith(want), 30));
			}
		} finally {
			// Restoring the locale keeps later tests in this JVM on the original language.
			Locale.setDefault(old);
		}
	}

	@Test
	public void liveViewPlaysTheCameraStream() throws Exception {
		startCamera("nvt");
		Intent next = tap(launch(), R.id.playView);
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, next).setup();
		VideoView v = c.get().findViewById(R.id.player_video);
		// The expected host comes from the camera.nvt.url system property, so the check holds
		// whatever loopback address the camera uses.
		String host = URI.create(System.getProperty("camera.nvt.url")).getHost();
		assertEquals("rtsp://" + host + "/xxx.mov", shadowOf(v).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
		assertSame(c.get(), PlayerActivity.instance);
		c.pause().stop().destroy();
		// Destroying the player clears the static instance it set while running.
		assertNull(PlayerActivity.instance);
	}
}
