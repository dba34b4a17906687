/*
 * Tests the local files screen using files written straight into FileUtil's folders. Videos in
 * VIDEO_FILE_PATH fill tab 0, files in LOCAL_FILE_PATH fill the locked tab, and a file in
 * GPS_FILE_PATH decides how a tap plays. open() clears the static selection, writes three videos
 * and one locked clip, then opens the screen from the app's start and waits for the pager adapter.
 * shown() flattens a tab into date groups with sorted names, so the assertions do not depend on
 * order within a day. The tests cover select-mode counts, deletion of files and download records,
 * sharing through the FileProvider, and the choice of player.
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.TableDownloadFileInfoUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.vo.AlbumDate;
import com.solbetro.roprocam.vo.AlbumItem;
import com.solbetro.roprocam.vo.SDCardFileEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LocalFileActivityTest extends AppTestBase {
	/**
	 * V3 carries the R that rear clips have. L4 is written to the locked folder.
	 */
	static final String V1 = "2024_0101_101010_001.MP4", V2 = "2024_0102_090000_002.MP4", V3 = "2024_0102_090500_003R.MP4",
			L4 = "2024_0103_120000_004.MP4";

	/** FileUtil's paths are fixed by the JVM's first test: FileProvider must see that folder as external storage. */
	/** From the app's start with the run's files: the local files screen, its tabs filled. */
	private FragmentActivity open() throws Exception {
		// The selection list is static and outlives each activity, so leftovers from an earlier
		// test would change the counts.
		LocalFileActivity.selectedImgPaths.clear();
		for (String v : new String[] {V1, V2, V3}) {
			write(new File(FileUtil.VIDEO_FILE_PATH + v), 1000);
		}
		write(new File(FileUtil.LOCAL_FILE_PATH + L4), 1000);
		FragmentActivity a = (FragmentActivity) start(tap(launch(), R.id.localFileView));
		// The pager gets its adapter only after the scan ends, so this wait marks the tabs as
		// filled.
		assertTrue(waitFor(() -> ((ViewPager) a.findViewById(R.id.viewpage)).getAdapter() != null, 30));
		return a;
	}

	private static ListView list(FragmentActivity a, int page) {
		ViewPager p = a.findViewById(R.id.viewpage);
		return ((FragmentPagerAdapter) p.getAdapter()).getItem(page).getView().findViewById(R.id.file_list);
	}

	/** The rows of a tab as "date:name,name date:name" (names sorted within their group). */
	private static String shown(FragmentActivity a, int page) {
		ListAdapter ad = list(a, page).getAdapter();
		StringBuilder b = new StringBuilder();
		List<String> names = new ArrayList<String>();
		// The loop runs one step past the end with a null row, so the last group's names are
		// flushed.
		for (int i = 0; i <= ad.getCount(); i++) {
			Object row = i < ad.getCount() ? ad.getItem(i) : null;
			// Any row that is not an AlbumItem is taken as an AlbumDate header.
			if (row instanceof AlbumItem) {
				names.add(((AlbumItem) row).getFile_name());
				continue;
			}
			// Names collected since the last header are sorted and appended before the next
			// header. For rows [20240102, V3, V2, 20240101, V1] the result is "20240102:V2,V3
			// 20240101:V1".
			Collections.sort(names);
			b.append(String.join(",", names));
			names.clear();
			if (row != null) {
				b.append(b.length() > 0 ? " " : "").append(((AlbumDate) row).getDate()).append(':');
			}
		}
		return b.toString();
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		idle(0);
	}

	private static void pick(FragmentActivity a, int... rows) throws Exception {
		click(a, R.id.title_btn_right);
		for (int r : rows) {
			// Row indexes count the date headers. In tab 0 the rows are 20240102, V2, V3,
			// 20240101, V1, so row 4 is V1.
			list(a, 0).performItemClick(null, r, r);
			idle(0);
		}
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_text)).getText().toString();
	}

	private List<String> records() {
		List<String> l = new ArrayList<String>();
		for (SDCardFileEntity e : new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication()).queryDownloadFile()) {
			// Records are listed by local name, the fourth argument of insert.
			l.add(e.getLocalname());
		}
		return l;
	}

	@Test
	public void carcamTabsGroupedNewestFirstAndStaleRecordsDropped() throws Exception {
		TableDownloadFileInfoUtil db = new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication());
		db.insert(V2, "t", "1000", V2);
		// This record's local file does not exist, and opening the screen must drop it.
		db.insert("gone", "t", "1000", "2024_0105_000000_009.MP4");
		write(new File(FileUtil.LOCAL_FILE_PATH + "a.mp4"), 10);
		// Only a subfolder is made here, and it is not listed as a file.
		new File(FileUtil.LOCAL_FILE_PATH + "sub").mkdirs();
		FragmentActivity a = open();
		assertEquals("20240102:" + V2 + "," + V3 + " 20240101:" + V1, shown(a, 0));
		// a.mp4 has no date in its name and forms its own group under its name, ahead of L4's
		// dated group.
		assertEquals("a.mp4:a.mp4 20240103:" + L4, shown(a, 1));
		assertEquals(Collections.singletonList(V2), records());
	}

	@Test
	public void roadgidPutsRearClipsInTheBackTab() throws Exception {
		Utils.g_current_oem = Utils.g_oem_roadgid;
		FragmentActivity a = open();
		// Under this OEM a third tab holds the rear clips.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpage)).getAdapter().getCount());
		assertEquals("20240102:" + V2 + " 20240101:" + V1, shown(a, 0));
		assertEquals("20240102:" + V3, shown(a, 1));
		assertEquals("20240103:" + L4, shown(a, 2));
	}

	@Test
	public void selectCountsSelectAllAndCancelAll() throws Exception {
		FragmentActivity a = open();
		// Row 4 is V1, so one of the three videos is selected.
		pick(a, 4);
		assertEquals("1/3", title(a));
		click(a, R.id.title_btn_right);
		assertEquals("3/3", title(a));
		// leaving select mode resets select all: back in it, the first press selects all again
		click(a, R.id.title_btn_left);
		click(a, R.id.title_btn_right);
		click(a, R.id.title_btn_right);
		assertEquals("3/3", title(a));
		click(a, R.id.title_btn_right);
		assertEquals("0/3", title(a));
		click(a, R.id.title_btn_left);
		assertEquals(a.getString(R.string.main_menu_localfile_short), title(a));
	}

	@Test
	public void deleteRemovesFilesRowsAndRecords() throws Exception {
		TableDownloadFileInfoUtil db = new TableDownloadFileInfoUtil(RuntimeEnvironment.getApplication());
		db.insert(V1, "t", "1000", V1);
		db.insert(V2, "t", "1000", V2);
		FragmentActivity a = open();
		// This only enters select mode. Deleting with nothing selected must show the unselect_file
		// toast.
		pick(a);
		click(a, R.id.batchDelete_btn);
		assertEquals(a.getString(R.string.unselect_file), ShadowToast.getTextOfLatestToast());
		// Rows 1 and 2 are V2 and V3 under the 20240102 header.
		list(a, 0).performItemClick(null, 1, 1);
		list(a, 0).performItemClick(null, 2, 2);
		idle(0);
		click(a, R.id.batchDelete_btn);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// On this dialog the confirm text is on the negative button, which is what carries out the
		// delete.
		assertEquals(a.getString(R.string.confirm), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(new File(FileUtil.VIDEO_FILE_PATH + V2).exists() || new File(FileUtil.VIDEO_FILE_PATH + V3).exists());
		assertTrue(new File(FileUtil.VIDEO_FILE_PATH + V1).exists());
		assertEquals("20240101:" + V1, shown(a, 0));
		// V2's record goes with its file, and V1's stays.
		assertEquals(Collections.singletonList(V1), records());
	}

	@Test
	public void shareOneVideoByContentUriTwoRefused() throws Exception {
		FragmentActivity a = open();
		// A single selected video is shared through a chooser with a FileProvider content URI.
		pick(a, 4);
		click(a, R.id.batchDownload_btn);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.dkhs.carcamdv.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/" + V1));
		pick(a, 1, 2);
		click(a, R.id.batchDownload_btn);
		// With several videos selected, sharing is refused with a toast and no activity is
		// started.
		assertEquals(a.getString(R.string.video_share), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// the locked tab shares its video the same way
		((ViewPager) a.findViewById(R.id.viewpage)).setCurrentItem(1);
		click(a, R.id.title_btn_right);
		// Row 1 of the locked tab is L4, under its date header at row 0.
		list(a, 1).performItemClick(null, 1, 1);
		click(a, R.id.batchDownload_btn);
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/*", send.getType());
		assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	/** Before the scan has ended the select button does nothing; volume keys pass. */
	@Test
	public void beforeTheScanSelectIsIgnored() throws Exception {
		// The activity is only created, so the scan has not ended and select mode must stay
		// closed.
		LocalFileActivity a = Robolectric.buildActivity(LocalFileActivity.class).create().get();
		click(a, R.id.title_btn_right);
		assertEquals(a.getString(R.string.main_menu_localfile_short), title(a));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/** A tap in normal mode plays: PlayBackActivity when the clip has GPS data, else the system player. */
	@Test
	public void tapPlaysInPlayBackWithGpsElseSystemPlayer() throws Exception {
		// This NMEA file is named after V1, so tapping V1 opens PlayBackActivity. L4 has none and
		// goes to the system player.
		write(new File(FileUtil.GPS_FILE_PATH + "2024_0101_101010_001.NMEA"), 10);
		FragmentActivity a = open();
		list(a, 0).performItemClick(null, 4, 4);
		Intent play = shadowOf(a).getNextStartedActivity();
		Activity p = start(play);
		assertEquals(V1, ((TextView) p.findViewById(R.id.playback_title)).getText().toString());
		assertEquals(FileUtil.VIDEO_FILE_PATH + V1, shadowOf((VideoView) p.findViewById(R.id.playback_video)).getVideoPath());
		list(a, 1).performItemClick(null, 1, 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		// The system player gets a content URI from the FileProvider, not a file path.
		assertTrue(view.getData().toString().startsWith("content://com.dkhs.carcamdv.fileprovider/"));
	}
}
