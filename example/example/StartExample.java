/*
 * The README's start: does the host's part and no more. Under Robolectric (standing for the phone) it starts the
 * stand-in camera on loopback, launches the app the way Android does (the launcher intent), taps the tile named by
 * -Dtile (devfiles, localfiles, firmware, settings, liveview; none: the menu alone), lets the app work and prints
 * what the screen then shows. -Dfamily picks the stand-in's camera family (nvt, hisi, mstar, wifi).
 */
package example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.AppTestBase;
import com.solbetro.roprocam.util.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public class StartExample extends AppTestBase {

	@Test
	public void start() throws Exception {
		String tile = System.getProperty("tile", "");
		String family = System.getProperty("family", "nvt");
		Utils.g_current_oem = family.equals("wifi") ? Utils.g_oem_fujida
				: family.equals("nvt") ? Utils.g_oem_carcam : Utils.g_oem_webvision;
		String[] dirs = family.equals("hisi") ? new String[] {"front_norm", "back_norm", "front_emr", "back_emr"}
				: family.equals("mstar") ? new String[] {"Normal", "Normal", "Event", "Event"}
				: new String[] {"CARDV/MOVIE", "CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/MOVIE/RO"};
		String[] clips = {"2024_0101_101010_001.MP4", "2024_0102_090500_003R.MP4", "2024_0103_120000_004.MP4",
				"2024_0103_120500_005.MP4"};
		for (int i = 0; i < clips.length; i++) {
			clips[i] = dirs[i] + "/" + clips[i];
		}
		write(new File(sd, "../update/CARCAM/2.0/prog_20240101"), 2500);
		startCamera(family, clips);
		Activity screen = launch();
		int id = tile.equals("devfiles") ? R.id.devFileView : tile.equals("localfiles") ? R.id.localFileView
				: tile.equals("firmware") ? R.id.firmwareView : tile.equals("settings") ? R.id.devSettingView
				: tile.equals("liveview") ? R.id.playView : 0;
		if (id != 0) {
			Intent next = tap(screen, id);
			if (next != null && next.getComponent() != null) {
				screen = start(next);
			}
		}
		idle(3000);
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof VideoView) {
			System.out.println("  [video " + shadowOf((VideoView) v).getVideoURIString() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
