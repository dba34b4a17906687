package com.solbetro.roprocam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.solbetro.roprocam.service.LuHisiMessageService;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.view.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as Android would under Robolectric, with the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInCamera camera;
	protected File sd;

	@Before
	public void resetApp() throws Exception {
		Utils.g_current_oem = Utils.g_oem_carcam;
		Utils.g_deviceType = Utils.LuDeviceType_none;
		Utils.g_bNeedEnterPlayback = false;
		SocketService.stop = false;
		SocketService.isHidden = false;
		LuHisiMessageService.bStopService = true;
		// the app's folders are static paths shared by every test of this JVM: keep them under this test's
		// external storage (FileProvider's root) and start them empty
		ShadowEnvironment.setExternalStorageDirectory(
				new File(FileUtil.VIDEO_FILE_PATH).getParentFile().getParentFile().toPath());
		for (String dir : new String[] {FileUtil.VIDEO_FILE_PATH, FileUtil.LOCAL_FILE_PATH, FileUtil.GPS_FILE_PATH,
				FileUtil.FW_UPDATE_PATH}) {
			File[] files = new File(dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		sd = Files.createTempDirectory("sd").toFile();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	@After
	public void stopAll() throws Exception {
		if (camera != null) {
			camera.stop();
		}
		// ends the service threads of this test before the next one starts its own (no device type also cuts
		// the MStar poll's wait short)
		Utils.g_deviceType = Utils.LuDeviceType_none;
		SocketService.stop = true;
		// the receive thread's read loop only ends on this
		SocketService.isConnected = false;
		Thread.sleep(1100);
	}

	/** Starts the stand-in of the family with the given clips (paths in its SD folder), 3000+i bytes each. */
	protected StandInCamera startCamera(String family, String... clips) throws Exception {
		for (int i = 0; i < clips.length; i++) {
			write(new File(sd, clips[i]), 3000 + i);
		}
		camera = StandInCamera.start(family, sd);
		return camera;
	}

	/** The app's start: MainMenuActivity from the launcher intent. */
	protected Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dkhs.carcamdv");
		return start(intent);
	}

	protected Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Clicks the view and waits for the screen it opens (null when a dialog answers instead). */
	protected Intent tap(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null || answered(), 40);
		return next[0];
	}

	protected static boolean answered() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && !(d instanceof LoadingDialog);
	}

	/** Lets the app's threads and main looper run until the condition holds; false on timeout. */
	protected static boolean waitFor(BooleanSupplier done, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	protected static void idle(int ms) throws Exception {
		waitFor(() -> false, 0);
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 7 + size);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
	}
}
