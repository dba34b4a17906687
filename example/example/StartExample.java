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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		String tile = System.getProperty("tile", "");
		String family = System.getProperty("family", "nvt");
		Utils.g_current_oem = family.equals("wifi") ? Utils.g_oem_fujida
				: family.equals("nvt") ? Utils.g_oem_carcam : Utils.g_oem_webvision;
		File sd = Files.createTempDirectory("sd").toFile();
		String[] dirs = family.equals("hisi") ? new String[] {"front_norm", "back_norm", "front_emr", "back_emr"}
				: family.equals("mstar") ? new String[] {"Normal", "Normal", "Event", "Event"}
				: new String[] {"CARDV/MOVIE", "CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/MOVIE/RO"};
		String[] clips = {"2024_0101_101010_001.MP4", "2024_0102_090500_003R.MP4", "2024_0103_120000_004.MP4",
				"2024_0103_120500_005.MP4"};
		for (int i = 0; i < clips.length; i++) {
			write(new File(sd, dirs[i] + "/" + clips[i]), 3000 + i);
		}
		write(new File(sd, "../update/CARCAM/2.0/prog_20240101"), 2500);
		StandInCamera camera = StandInCamera.start(family, sd);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.dkhs.carcamdv");
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			int id = tile.equals("devfiles") ? R.id.devFileView : tile.equals("localfiles") ? R.id.localFileView
					: tile.equals("firmware") ? R.id.firmwareView : tile.equals("settings") ? R.id.devSettingView
					: tile.equals("liveview") ? R.id.playView : 0;
			if (id != 0) {
				screen.findViewById(id).performClick();
				Intent next = null;
				for (int i = 0; i < 300 && next == null && !answered(); i++) {
					idle(100);
					next = shadowOf(screen).getNextStartedActivity();
				}
				if (next != null && next.getComponent() != null) {
					screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class), next).setup().get();
				}
			}
			for (int i = 0; i < 30; i++) {
				idle(100);
			}
			System.out.println("== screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
		} finally {
			camera.stop();
		}
	}

	private static boolean answered() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && !(d instanceof LoadingDialog);
	}

	private static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 7 + size);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
