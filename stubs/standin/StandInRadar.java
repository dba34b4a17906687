// STAND-IN, not the real thing: the TCP side of a stand-in for the radar-type Wi-Fi dashcam (StandInCamera in
// family "wifi"); the firmware-update server stand-in lives in StandInCamera. Frames as LuWiFiDataCenter.createCmd:
// 0x40 0x40, length (2, big-endian, whole frame), type, subtype (2, big-endian), payload, XOR of all previous
// bytes, 0x0d 0x0a. Frames with a bad checksum or tail are ignored.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Accepts the app's connections and answers each frame from the camera's state. */
final class StandInRadar implements Runnable {
	private final StandInCamera cam;
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private Map<Integer, byte[]> packages = new TreeMap<Integer, byte[]>();
	private boolean resendAsked;

	StandInRadar(StandInCamera cam, InetSocketAddress addr) throws IOException {
		this.cam = cam;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(addr);
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "standin-radar");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	void close() {
		StandInCamera.close(server);
		for (Socket s : clients) StandInCamera.close(s);
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int prev = 0, b;
			while ((b = in.read()) >= 0) {
				if (prev != 0x40 || b != 0x40) {
					prev = b;
					continue;
				}
				prev = 0;
				int len = in.readUnsignedShort();
				if (len < 10) continue;
				byte[] f = new byte[len];
				f[0] = f[1] = 0x40;
				f[2] = (byte) (len >> 8);
				f[3] = (byte) len;
				in.readFully(f, 4, len - 4);
				byte sum = 0;
				for (int i = 0; i < len - 3; i++) sum ^= f[i];
				if (sum != f[len - 3] || f[len - 2] != 0x0d || f[len - 1] != 0x0a) continue;
				byte[] reply = answer(f[4], ((f[5] & 0xff) << 8) | (f[6] & 0xff), Arrays.copyOfRange(f, 7, len - 3));
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException e) {
			// client gone or server stopped
		} finally {
			clients.remove(s);
			StandInCamera.close(s);
		}
	}

	private synchronized byte[] answer(byte type, int sub, byte[] d) {
		if (type == (byte) 0x88 && sub == 0x2001) return frame(type, sub, cam.version.getBytes(StandardCharsets.UTF_8));
		if (type == (byte) 0x99 && sub == 0x3001) return frame(type, sub, cam.ssid.getBytes(StandardCharsets.UTF_8));
		if (type == 0x02 && sub == 0x100e) return frame(type, sub, cam.menu.clone());
		if (type == 0x01 && sub == 0x100e) {
			// reset to defaults: payload 0xAA
			if (d.length < 1 || d[0] != (byte) 0xAA) return frame(type, sub, new byte[] {1});
			cam.menu = StandInCamera.DEFAULT_MENU.clone();
			return frame(type, sub, new byte[] {0});
		}
		if (type == 0x01 && sub >= 0x1001 && sub <= 0x100d && d.length >= 1) {
			cam.menu[sub - 0x1001] = d[0];
			return frame(type, sub, new byte[] {0});
		}
		if (sub == 0x5101 && d.length >= 2) {
			// upload start: pkgNum(2), name(8), file type(1)
			packages = new TreeMap<Integer, byte[]>();
			return frame(type, sub, new byte[] {d[0], d[1], 0});
		}
		if (sub == 0x5102 && d.length >= 4) {
			// package: pkgNum(2), pkgId(2), data; the first session's package 1 is asked for once more
			int id = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
			packages.put(id, Arrays.copyOfRange(d, 4, d.length));
			byte status = 0;
			if (!resendAsked && id == 1) {
				resendAsked = true;
				status = 1;
			}
			return frame(type, sub, new byte[] {d[2], d[3], status});
		}
		if (sub == 0x5103) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] p : packages.values()) all.write(p, 0, p.length);
			cam.lastUpload = all.toByteArray();
			return frame(type, sub, new byte[] {0});
		}
		return null;
	}

	/** A frame laid out as LuWiFiDataCenter.createCmd lays it out. */
	static byte[] frame(byte type, int sub, byte[] d) {
		int n = 10 + d.length;
		byte[] f = new byte[n];
		f[0] = f[1] = 0x40;
		f[2] = (byte) (n >> 8);
		f[3] = (byte) n;
		f[4] = type;
		f[5] = (byte) (sub >> 8);
		f[6] = (byte) sub;
		System.arraycopy(d, 0, f, 7, d.length);
		byte sum = 0;
		for (int i = 0; i < n - 3; i++) sum ^= f[i];
		f[n - 3] = sum;
		f[n - 2] = 0x0d;
		f[n - 1] = 0x0a;
		return f;
	}
}
