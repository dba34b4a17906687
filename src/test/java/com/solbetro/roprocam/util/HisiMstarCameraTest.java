/*
 * Runs the webvision build against HiSi and MStar cameras end to end. It covers detection from the
 * menu tile and the preferences it stores, the device-file screen's two tabs, attribute loading,
 * download and online play, and the recording or mode state restored on leaving. It also checks
 * SocketService and LuHisiMessageService broadcasts and firmware upload. The @Before sets the OEM
 * and collects every SOCKER_RCV broadcast into a list that last() searches newest first. Starts
 * the menu queued are taken with started(), which drops other services on the way, so the order of
 * those calls matters.
 */
package com.solbetro.roprocam.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.activity.DownLoadFileActivity;
import com.solbetro.roprocam.activity.MainMenuActivity;
import com.solbetro.roprocam.fragment.DownLoadVideoBackFrag;
import com.solbetro.roprocam.service.LuHisiMessageService;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** HiSi and MStar cameras through the webvision build's menu, device files, services and upload(). */
public class HisiMstarCameraTest extends AppTestBase {
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<LuHisiMessageService> hisiService;

	@Before
	public void webvision() {
		Utils.g_current_oem = Utils.g_oem_webvision;
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				broadcasts.add(i);
			}
		}, new IntentFilter(SocketService.SOCKER_RCV));
	}

	@After
	public void noDevice() {
		if (hisiService != null) {
			hisiService.destroy();
		}
	}

	@Test
	public void hisiProbeFilesAttributesDownloadOnlinePlayAndRecordRestart() throws Exception {
		// The front and back clips of the norm folders land in the first tab and the emr pair in
		// the second. The camera starts out recording, so the tap must stop it.
		startCamera("hisi", "front_norm/H1.MP4", "back_norm/H2.MP4", "front_emr/H3.MP4", "back_emr/H4.MP4").recording = true;
		Intent next = tap(launch(), R.id.devFileView);
		assertEquals(DownLoadFileActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isRecord", false));
		assertFalse(camera.recording);
		// Webvision HiSi detection stores type "2" along with the camera's SSID and version.
		assertPrefs("2", "HISI_STANDIN", "W1_1.0");
		Activity files = start(next);
		ListView video = list(files, 0);
		assertEquals(Arrays.asList("H1.MP4", "H2.MP4"), names(video));
		assertEquals(Arrays.asList("H3.MP4", "H4.MP4"), names(list(files, 1)));
		File clip = new File(sd, "front_norm/H1.MP4");
		View row = video.getChildAt(0);
		// Size and time are filled in by a later per-file lookup, hence the wait before either is
		// read.
		assertTrue(waitFor(() -> text(row, R.id.file_size_text).equals("2.9KB"), 20));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(clip.lastModified())),
				text(row, R.id.file_time_text));
		download(files, row, clip);
		video.getChildAt(1).performClick();
		// Tapping a row outside its download button hands the camera's URL for that file to a VIEW
		// intent; HiSi paths use lower-case /sd.
		assertPlays(LuHisiDataCenter.HISI_URL + "/sd/back_norm/H2.MP4");
		files.findViewById(R.id.title_btn_left).performClick();
		// Leaving the file screen restarts the recording that was stopped on entry.
		assertTrue(waitFor(() -> camera.recording, 20));
	}

	@Test
	public void hisiAttributesOfARecycledRowStayOffIt() throws Exception {
		// Twenty clips are named Fa.MP4 through Ft.MP4, all in the first tab.
		String[] clips = new String[20];
		for (int i = 0; i < clips.length; i++) {
			clips[i] = "front_norm/F" + (char) ('a' + i) + ".MP4";
		}
		startCamera("hisi", clips);
		// Time 0 gives the last clip a shown time unlike row 0's, so a late write of its
		// attributes into row 0 would be visible.
		new File(sd, clips[19]).setLastModified(0);
		ListView video = list(start(tap(launch(), R.id.devFileView)), 0);
		View row = video.getChildAt(0);
		assertTrue(waitFor(() -> !text(row, R.id.file_time_text).isEmpty(), 20));
		String time = text(row, R.id.file_time_text);
		// row 0's view shows the unseen last file, then row 0 again, before that file's lookup ends
		video.getAdapter().getView(19, row, video);
		video.getAdapter().getView(0, row, video);
		// Once item 19's attribute state reaches 2, row 0 must still show its own time, proving
		// the late result was not written into the view now bound to item 0.
		assertTrue(waitFor(() -> ((SDCardFileEntity) video.getAdapter().getItem(19)).getAttributesState() == 2, 20));
		assertEquals(time, text(row, R.id.file_time_text));
	}

	@Test
	public void hisiWithoutCardShowsNoCardDialog() throws Exception {
		// Without a card, detection stops with the no-card alert, no activity is started and the
		// detected type stays none.
		startCamera("hisi", "front_norm/N1.MP4").hasCard = false;
		Activity menu = launch();
		assertNull(tap(menu, R.id.devFileView));
		assertEquals(menu.getString(R.string.global_nocard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Utils.LuDeviceType_none, Utils.g_deviceType);
	}

	@Test
	public void mstarProbeFilesPlaybackModeDownloadOnlinePlayAndSocketServicePoll() throws Exception {
		startCamera("mstar", "Normal/M1.MP4", "Normal/M2.MP4", "Event/M3.MP4");
		Intent next = tap(launch(), R.id.devFileView);
		// This camera is not recording, so no isRecord extra is put; MStar detection stores type
		// "3".
		assertFalse(next.hasExtra("isRecord"));
		assertPrefs("3", "MSTAR_STANDIN", "M2_1.0");
		Activity files = start(next);
		ListView video = list(files, 0);
		// Opening the file screen switches the MStar camera to mode 2, and leaving it switches
		// back to mode 1.
		assertEquals(2, camera.mode);
		assertEquals(Arrays.asList("M1.MP4", "M2.MP4"), names(video));
		assertEquals(Arrays.asList("M3.MP4"), names(list(files, 1)));
		download(files, video.getChildAt(0), new File(sd, "Normal/M1.MP4"));
		video.getChildAt(1).performClick();
		// MStar URLs use upper-case /SD.
		assertPlays(LuMstarDataCenter.MSTAR_URL + "/SD/Normal/M2.MP4");
		files.findViewById(R.id.title_btn_left).performClick();
		assertTrue(waitFor(() -> camera.mode == 1, 20));
		// Half a second later the camera is still not recording, so leaving the screen starts no
		// recording when none was running on entry.
		idle(500);
		assertFalse(camera.recording);

		camera.recording = true;
		// The start the menu queued for SocketService builds the service, which then polls the
		// MStar camera.
		Robolectric.buildService(SocketService.class, started(SocketService.class)).create();
		assertTrue(waitFor(() -> last("RecordState") != null, 20));
		// RecordState carries 1 as its int content while the camera records, and no HeartBeat is
		// broadcast while the camera answers.
		assertEquals(1, last("RecordState").getIntExtra("content", -1));
		assertNull(last("HeartBeat"));
		camera.stop();
		camera = null;
		// Once the camera is gone, a HeartBeat broadcast follows.
		assertTrue(waitFor(() -> last("HeartBeat") != null, 30));
	}

	@Test
	public void uploadSendsTheFirmwareFileToTheMstarCamera() throws Exception {
		startCamera("mstar");
		// upload() reads the firmware from this path under external storage, and the camera must
		// receive exactly its bytes.
		File bin = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/SDCarDVVVV.bin");
		write(bin, 5000);
		((MainMenuActivity) launch()).upload();
		assertArrayEquals(Files.readAllBytes(bin.toPath()), camera.lastUpload);
	}

	@Test
	public void hisiMessageServiceRestartedByMenuWhenStoppedAndReportsLostCamera() throws Exception {
		// The menu is built from the package's launch intent, as a launcher would start it.
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dkhs.carcamdv")).setup();
		// The LuHisiMessageService start the menu queued creates the service, and while it runs
		// bStopService reads false.
		hisiService = Robolectric.buildService(LuHisiMessageService.class, started(LuHisiMessageService.class)).create();
		assertFalse(LuHisiMessageService.bStopService);
		menu.pause().resume();
		// A resume while the service runs queues no second start.
		assertNull(started(LuHisiMessageService.class));
		// With HiSi as the type and no camera answering, the service reports the lost camera as a
		// HeartBeat broadcast.
		Utils.g_deviceType = Utils.LuDeviceType_hisi; // no camera answers
		assertTrue(waitFor(() -> last("HeartBeat") != null, 20));
		hisiService.destroy();
		hisiService = null;
		// Destroying the service sets bStopService, and the next resume of the menu starts the
		// service again.
		assertTrue(LuHisiMessageService.bStopService);
		menu.pause().resume();
		assertNotNull(started(LuHisiMessageService.class));
	}

	private void assertPrefs(String type, String ssid, String version) {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(type, Utils.getValueFromPrefrence(c, Utils.lastDeviceTypePrefence));
		assertEquals(ssid, Utils.getValueFromPrefrence(c, Utils.curDeviceSSIDPrefence));
		assertEquals(version, Utils.getValueFromPrefrence(c, Utils.curDeviceVersionPrefence));
	}

	/** The list of the tab once its rows are laid out. */
	private static ListView list(Activity files, int tab) throws Exception {
		ViewPager pager = files.findViewById(R.id.pager);
		assertTrue(waitFor(() -> pager.getAdapter() != null, 30));
		DownLoadVideoBackFrag f = (DownLoadVideoBackFrag) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
		// The fragment's view and its list rows appear asynchronously, so both the adapter and a
		// first row are awaited.
		assertTrue(waitFor(() -> f.view != null && ((ListView) f.view.findViewById(R.id.file_list)).getChildCount() > 0, 20));
		return f.view.findViewById(R.id.file_list);
	}

	private static List<String> names(ListView l) {
		List<String> names = new ArrayList<String>();
		// Only laid-out children are read, so these are the shown rows, not every item.
		for (int i = 0; i < l.getChildCount(); i++) {
			names.add(text(l.getChildAt(i), R.id.file_name_text));
		}
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void download(Activity files, View row, File clip) throws Exception {
		row.findViewById(R.id.download_btn_img).performClick();
		// Waits for the row's already-downloaded label, then compares the camera's file with the
		// saved copy under VIDEO_FILE_PATH, which has the clip's name.
		assertTrue(waitFor(() -> text(row, R.id.download_alreay_text).equals(files.getString(R.string.alreadydownload)), 30));
		assertArrayEquals(Files.readAllBytes(clip.toPath()),
				Files.readAllBytes(new File(FileUtil.VIDEO_FILE_PATH + clip.getName()).toPath()));
	}

	private static void assertPlays(String url) {
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(url, play.getDataString());
	}

	/** The next started service of the class (others skipped), null when none. */
	private static Intent started(Class<?> cls) {
		Intent i;
		// Each call consumes queued service starts, skipped ones included, so a later call cannot
		// see them; null means the queue ran out.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !cls.getName().equals(i.getComponent().getClassName())) {
		}
		return i;
	}

	private Intent last(String action) {
		// Searching from the end gives the newest broadcast with that action.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getStringExtra("action"))) {
				return broadcasts.get(i);
			}
		}
		return null;
	}
}
