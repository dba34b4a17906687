/*
 * Tests the device files screen against an "nvt" camera holding five clips, three in CARDV/MOVIE
 * and two in its RO folder, each with its own modification time. show() opens the screen from the
 * app's start and waits until the loading dialog is dismissed and every row of the first tab has a
 * view. After that, list, item, view and text read rows directly. DownloadManager4's singleton is
 * reset before each test. Gate, installed as its handler, holds the worker at its first progress
 * message so a download can be watched, stopped or cancelled while it runs. downloaded() confirms
 * a finished download three ways: the row text, a byte-equal local copy and a record in the
 * download table.
 */
package com.solbetro.roprocam.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.DownloadManager4;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.vo.DownloadFile;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen 1280dp tall gives every row its own child view. view() and text() look up children by
 * row index, which works only while no row is scrolled off.
 */
@Config(qualifiers = "h1280dp")
public class DownLoadFileActivityTest extends AppTestBase {
	/**
	 * Only B carries an R before its extension. L1 and L2 are the locked clips. BIG is written
	 * only when passed to prepare, at 1 MB.
	 */
	static final String M = "CARDV/MOVIE/", A = "2024_0101_101010_001.MP4", B = "2024_0102_090500_003R.MP4",
			C = "2024_0103_120000_004.MP4", L1 = "2024_0103_120500_005.MP4", L2 = "2024_0104_080000_006.MP4",
			BIG = "2024_0100_000000_000.MP4";
	/**
	 * Clip i of prepare's list gets T0 plus i hours as its modification time, so C, at index 2, is
	 * T0 + 7 200 000 ms.
	 */
	static final long T0 = 1704103810000L;
	DownLoadFileActivity act;

	@Before
	public void newDownloadManager() throws Exception {
		// DownloadManager4 is a process singleton: each test gets its own, without earlier tests' handlers
		Field f = DownloadManager4.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Setting the static field to null makes the next getInstance build a fresh manager.
		// Without this, a test would reuse the previous test's manager and its handler.
		f.set(null, null);
		// The flag is static as well, and a test that ended during a download could leave it set.
		DownloadManager4.isDownloading = false;
	}

	/** The stand-in with 3 normal clips (B has R in its name) and 2 locked ones; more clips are 1 MB. */
	void prepare(String... more) throws Exception {
		// The locked clips go in an RO subfolder, which the camera lists in the locked tab.
		String[] clips = {M + A, M + B, M + C, M + "RO/" + L1, M + "RO/" + L2};
		startCamera("nvt", clips);
		for (int i = 0; i < clips.length; i++) {
			new File(sd, clips[i]).setLastModified(T0 + i * 3600_000L);
		}
		for (String c : more) {
			// 1 << 20 is 1 048 576 bytes, far larger than the 3000-odd byte clips.
			write(new File(sd, c), 1 << 20);
		}
	}

	/** From the app's start: tap device files and wait for the lists. */
	void show() throws Exception {
		act = (DownLoadFileActivity) start(tap(launch(), R.id.devFileView));
		// The dialog must exist and be dismissed, the first tab's fragment view must exist, and
		// every row must be laid out before rows can be read by child index.
		assertTrue(waitFor(() -> act.dialog != null && !act.dialog.isShowing() && list(0) != null
				&& list(0).getChildCount() == list(0).getCount(), 30));
	}

	ListView list(int page) {
		// This is the tag FragmentPagerAdapter gives its page fragments. Until a page is made, the
		// lookup finds nothing and list returns null.
		Fragment f = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.file_list);
	}

	static SDCardFileEntity item(ListView l, int i) {
		return (SDCardFileEntity) l.getAdapter().getItem(i);
	}

	static View view(ListView l, int i, int id) {
		// Child index equals row index only while the first visible row is row 0.
		return l.getChildAt(i).findViewById(id);
	}

	static String text(ListView l, int i, int id) {
		return ((TextView) view(l, i, id)).getText().toString();
	}

	static List<String> names(ListView l) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++) {
			r.add(item(l, i).getName());
		}
		return r;
	}

	List<String> records() {
		List<String> r = new ArrayList<>();
		for (SDCardFileEntity e : new TableDownloadFileInfoUtil(act).queryDownloadFile()) {
			r.add(e.getName());
		}
		return r;
	}

	String title() {
		return ((TextView) act.findViewById(R.id.title_text)).getText().toString();
	}

	void click(int id) throws Exception {
		act.findViewById(id).performClick();
		idle(0);
	}

	/** Waits for the rows' downloads to end and checks each is downloaded: row text, local copy, record. */
	void downloaded(ListView l, int... rows) throws Exception {
		// The manager must be idle and every listed row at status 3 before the local files are
		// compared. Otherwise the copy could still be growing.
		assertTrue(waitFor(() -> !DownloadManager4.isDownloading && Arrays.stream(rows)
				.allMatch(i -> item(l, i).getDownloadStatus() == 3), 30));
		for (int i : rows) {
			String name = item(l, i).getName();
			assertEquals("Downloaded", text(l, i, R.id.download_alreay_text));
			// The full bytes of the camera's file and the app's copy must match, not just their
			// sizes.
			assertArrayEquals(Files.readAllBytes(new File(sd, M + name).toPath()),
					Files.readAllBytes(new File(FileUtil.VIDEO_FILE_PATH + name).toPath()));
			assertTrue(records().contains(name));
		}
	}

	@Test
	public void carcamTabsSelectModeAndBatchDownload() throws Exception {
		prepare();
		show();
		ListView v = list(0), l = list(1);
		assertEquals("Locked", ((ViewPager) act.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		assertEquals(Arrays.asList(A, B, C), names(v));
		assertEquals(Arrays.asList(L1, L2), names(l));
		assertEquals(C, text(v, 2, R.id.file_name_text));
		// C is clip index 2, so its time is two hours after T0, formatted in the default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(T0 + 2 * 3600_000L),
				text(v, 2, R.id.file_time_text));
		// C is written as 3000 + 2 = 3002 bytes, and 3002 / 1024 ≈ 2.93 shows as 2.9KB.
		assertEquals("2.9KB", text(v, 2, R.id.file_size_text));
		assertEquals("Not downloaded", text(l, 1, R.id.download_alreay_text));

		// The right button enters select mode, and the title becomes "selected/total".
		click(R.id.title_btn_right);
		assertEquals("0/3", title());
		view(v, 0, R.id.select_tag_img).performClick();
		idle(0);
		assertEquals("1/3", title());
		// Inside select mode the same button toggles select all.
		click(R.id.title_btn_right);
		assertEquals("3/3", title());
		// leaving select mode resets select all: back in it, the first press selects all again
		click(R.id.title_btn_left);
		click(R.id.title_btn_right);
		click(R.id.title_btn_right);
		assertEquals("3/3", title());
		assertTrue(item(v, 1).isSelect() && item(v, 2).isSelect());
		// A further press clears every selection.
		click(R.id.title_btn_right);
		assertEquals("0/3", title());
		assertFalse(item(v, 0).isSelect() || item(v, 1).isSelect());

		view(v, 0, R.id.select_tag_img).performClick();
		view(v, 2, R.id.select_tag_img).performClick();
		// Batch download also leaves select mode, so the title goes back to "Device files".
		click(R.id.batchDownload_btn);
		assertEquals("Device files", title());
		downloaded(v, 0, 2);
		assertEquals(Arrays.asList(A, C), records());
		// Row 1 was not selected, so it stays at status 0 and gets no record.
		assertEquals(0, item(v, 1).getDownloadStatus());
	}

	/** Before the list has loaded: the select button does nothing, volume keys pass, destroy closes the dialog. */
	@Test
	public void beforeTheListSelectIsIgnoredAndDestroyClosesTheDialog() throws Exception {
		// The activity is only created, never started. With no list loaded, select mode must not
		// open.
		ActivityController<DownLoadFileActivity> c = Robolectric.buildActivity(DownLoadFileActivity.class).create();
		act = c.get();
		// The handler gets message 2 by hand, with no list behind it.
		act.handler.sendEmptyMessage(2);
		click(R.id.title_btn_right);
		assertEquals("Device files", title());
		// Returning false leaves the volume key to the system.
		assertFalse(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(act.dialog.isShowing());
		c.destroy();
		// Destroying the activity must dismiss its still-showing dialog.
		assertFalse(act.dialog.isShowing());
	}

	@Test
	public void roadgidSplitsByRAndDownloadsFromTheBackTab() throws Exception {
		// Under this OEM, B's R name moves it to a middle Back tab, giving three tabs in all.
		Utils.g_current_oem = Utils.g_oem_roadgid;
		prepare();
		show();
		assertEquals(Arrays.asList(A, C), names(list(0)));
		assertEquals(Arrays.asList(B), names(list(1)));
		assertEquals(Arrays.asList(L1, L2), names(list(2)));
		assertEquals("Back", ((ViewPager) act.findViewById(R.id.pager)).getAdapter().getPageTitle(1));
		// the locked tab's adapter is the last one made: the back tab's row still gets the download
		view(list(1), 0, R.id.download_btn_img).performClick();
		downloaded(list(1), 0);
		assertEquals(Arrays.asList(B), records());
	}

	@Test
	public void batchDeleteThenDownloadTheShiftedRow() throws Exception {
		prepare();
		show();
		ListView v = list(0);
		click(R.id.title_btn_right);
		view(v, 0, R.id.select_tag_img).performClick();
		view(v, 1, R.id.select_tag_img).performClick();
		click(R.id.batchDelete_btn);
		// Both the adapter count and the laid-out children must drop to 1 before row 0 can be read
		// as C.
		assertTrue(waitFor(() -> v.getCount() == 1 && v.getChildCount() == 1, 20));
		assertEquals(C, text(v, 0, R.id.file_name_text));
		// Deleting removes the selected clips from the camera's SD folder and keeps the rest.
		assertFalse(new File(sd, M + A).exists() || new File(sd, M + B).exists());
		assertTrue(new File(sd, M + C).exists());
		// C moved from row 2 to row 0: its progress must find the row
		view(v, 0, R.id.download_btn_img).performClick();
		downloaded(v, 0);
	}

	/** Holds the download manager's worker at its first progress message until opened (waiting frees the manager). */
	static class Gate extends Handler {
		/**
		 * dm is the manager that exists when the Gate is built, so each test builds its Gate after
		 * newDownloadManager has reset the singleton. wait() releases dm's monitor, so the manager
		 * is not locked while the worker is held.
		 */
		final Object dm = DownloadManager4.getInstance();
		/**
		 * The flag is volatile so the worker thread sees the test thread's write.
		 */
		volatile boolean open;

		Gate() {
			super(Looper.getMainLooper());
		}

		@Override
		public boolean sendMessageAtTime(Message m, long t) {
			long end = System.currentTimeMillis() + 30000;
			synchronized (dm) {
				// Only messages whose DownloadFile is in state 2 are held, for up to 30 s, checked
				// every 100 ms. Every other message passes at once.
				while (((DownloadFile) m.obj).downloadState == 2 && !open && System.currentTimeMillis() < end) {
					try {
						dm.wait(100);
					} catch (InterruptedException e) {
						// An interrupt releases the worker and reports the message as not sent.
						return false;
					}
				}
			}
			return true;
		}
	}

	@Test
	public void rowButtonDownloadsStopsAndCancels() throws Exception {
		// With BIG added, the rows are BIG, A, B, C, as the files checked after the stop confirm.
		prepare(M + BIG);
		show();
		ListView v = list(0);
		Gate gate = new Gate();
		DownloadManager4.getInstance().setHandler(gate);
		view(v, 0, R.id.download_btn_img).performClick();
		view(v, 2, R.id.download_btn_img).performClick();
		// Row 0 reaching status 2 means the worker is now held by the gate. Row 2 sits in the
		// queue as Waiting.
		assertTrue(waitFor(() -> item(v, 0).getDownloadStatus() == 2, 20));
		assertEquals("Waiting", text(v, 2, R.id.download_alreay_text));
		assertEquals(View.VISIBLE, view(v, 0, R.id.download_progress_layout).getVisibility());
		// cancel the waiting row, then stop the one in progress
		view(v, 2, R.id.download_btn_img).performClick();
		view(v, 0, R.id.download_btn_img).performClick();
		idle(0);
		assertEquals("Not downloaded", text(v, 2, R.id.download_alreay_text));
		// Stopping the running row shows a ProgressDialog until the worker, still held, finishes.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		// Opening the gate releases the worker, which then ends the stopped download.
		gate.open = true;
		assertTrue(waitFor(() -> !DownloadManager4.isDownloading && item(v, 0).getDownloadStatus() == 0, 20));
		assertFalse(wait.isShowing());
		assertEquals("Not downloaded", text(v, 0, R.id.download_alreay_text));
		// Neither the partial BIG file nor the cancelled B file is left locally, and no record is
		// written for either.
		assertFalse(new File(FileUtil.VIDEO_FILE_PATH + BIG).exists() || new File(FileUtil.VIDEO_FILE_PATH + B).exists());
		assertEquals(0, records().size());

		// The open gate now passes every message, so row 3 (C) downloads to the end.
		view(v, 3, R.id.download_btn_img).performClick();
		downloaded(v, 3);

		// recycled views show their new row's state: row 3's view (last at 100%) for the download, row 0's for the waiting one
		gate = new Gate();
		DownloadManager4.getInstance().setHandler(gate);
		view(v, 0, R.id.download_btn_img).performClick();
		view(v, 1, R.id.download_btn_img).performClick();
		assertTrue(waitFor(() -> item(v, 0).getDownloadStatus() == 2, 20));
		// Child 3 last showed C at 100%. Reused for row 0, it must reset to 0% and an empty bar.
		View row = v.getAdapter().getView(0, v.getChildAt(3), v);
		assertEquals("0%", ((TextView) row.findViewById(R.id.download_progress_text)).getText().toString());
		assertEquals(0, ((ProgressBar) row.findViewById(R.id.download_progressbar)).getProgress());
		// Child 0 shows the running download. Reused for the waiting row 1, it must hide the
		// progress layout and show the status text.
		row = v.getAdapter().getView(1, v.getChildAt(0), v);
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_alreay_text).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.download_progress_layout).getVisibility());
		gate.open = true;
		// The gate is opened before the test ends so the worker does not stay held into the next
		// test.
		assertTrue(waitFor(() -> !DownloadManager4.isDownloading, 30));
	}

	@Test
	public void downloadedRowsShowOnLoadAndPlayTheLocalFile() throws Exception {
		prepare();
		TableDownloadFileInfoUtil table = new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication());
		for (String n : new String[] {A, B, C}) {
			// Records exist for A, B and C, but only A and C are copied locally. B then shows "Not
			// downloaded", so a record alone does not count.
			table.insert(n, "t", "3000", n);
		}
		new File(FileUtil.VIDEO_FILE_PATH).mkdirs();
		Files.copy(new File(sd, M + A).toPath(), new File(FileUtil.VIDEO_FILE_PATH + A).toPath());
		Files.copy(new File(sd, M + C).toPath(), new File(FileUtil.VIDEO_FILE_PATH + C).toPath());
		// A GPS file named after A makes a tap on A open PlayBackActivity. C has no such file and
		// goes to the system viewer.
		write(new File(FileUtil.GPS_FILE_PATH + "2024_0101_101010_001.TXT"), 10);
		show();
		ListView v = list(0);
		assertEquals("Downloaded", text(v, 0, R.id.download_alreay_text));
		assertEquals(View.GONE, view(v, 0, R.id.download_btn_img).getVisibility());
		assertEquals("Not downloaded", text(v, 1, R.id.download_alreay_text));
		assertEquals("Downloaded", text(v, 2, R.id.download_alreay_text));

		v.getChildAt(2).performClick();
		Intent play = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertTrue(play.getData().toString().endsWith("/" + C));
		// during a download the app asks first; confirming stops it and plays
		Gate gate = new Gate();
		DownloadManager4.getInstance().setHandler(gate);
		view(v, 1, R.id.download_btn_img).performClick();
		assertTrue(waitFor(() -> item(v, 1).getDownloadStatus() == 2, 20));
		v.getChildAt(0).performClick();
		// While a download runs, a tap asks first and starts nothing.
		assertNull(shadowOf(act).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		play = shadowOf(act).getNextStartedActivity();
		assertEquals(PlayBackActivity.class.getName(), play.getComponent().getClassName());
		// The extra key is spelled "vedioPath", exactly as the screen reads it.
		assertEquals(FileUtil.VIDEO_FILE_PATH + A, play.getStringExtra("vedioPath"));
		gate.open = true;
		assertTrue(waitFor(() -> !DownloadManager4.isDownloading && item(v, 1).getDownloadStatus() == 0, 20));
		// Confirming stopped B's download, and no partial copy is kept.
		assertFalse(new File(FileUtil.VIDEO_FILE_PATH + B).exists());
	}

	@Test
	public void leavingReturnsTheCameraToRecording() throws Exception {
		prepare();
		camera.version = "CARCAM_NT96675";
		camera.recording = true;
		show();
		// Opening the screen put the camera in mode 2 and stopped recording.
		assertEquals(2, camera.mode);
		assertFalse(camera.recording);
		click(R.id.title_btn_left);
		assertTrue(act.isFinishing());
		// Leaving must bring back mode 1 and recording, and the wait allows for the commands to
		// arrive.
		assertTrue(waitFor(() -> camera.mode == 1 && camera.recording, 20));
	}

	@Test
	public void heartBeatDisconnectClosesWithResult11() throws Exception {
		prepare();
		show();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.jia.Socket.ReceiveStr").putExtra("action", "HeartBeat"));
		idle(0);
		assertTrue(act.isFinishing());
		assertEquals(11, shadowOf(act).getResultCode());
		assertEquals("AA", shadowOf(act).getResultIntent().getStringExtra("result"));
	}
}
