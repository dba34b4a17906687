// STAND-IN, not the real thing: a stand-in for a dashcam (NVT, HiSi, MStar or the radar-type Wi-Fi device)
// and for the firmware-update server (fw.vendor.example:8080), for tests and manual runs on loopback.
// Every answer is computed from the SD-card folder it is given and from state kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One stand-in camera of the given family, plus the update server. start() binds, stop() frees the ports. */
public class StandInCamera {
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
	public static final byte[] DEFAULT_MENU = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	public final String family;
	public final File sd;
	public final File updateDir;
	public volatile boolean recording;
	/** nvt: 1 record, 2 playback (cmd 3001); mstar: 1 normal, 2 playback (Playback enter/exit). */
	public volatile int mode = 1;
	/** nvt: setting cmd -> code; hisi: param type -> value. */
	public final Map<String, String> settings = new ConcurrentSkipListMap<String, String>();
	public volatile boolean hasCard = true;
	public volatile String ssid;
	public volatile String version;
	/** Last firmware received: the multipart file part (HTTP) or the radar packages in id order. */
	public volatile byte[] lastUpload;
	/** Radar menu values (13 bytes); reset restores DEFAULT_MENU. */
	public volatile byte[] menu = DEFAULT_MENU.clone();

	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		return t;
	});
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private HttpServer http, update;
	private ServerSocket notifyServer;
	private StandInRadar radar;

	private StandInCamera(String family, File sdFolder) {
		this.family = family;
		this.sd = sdFolder.getAbsoluteFile();
		String dir = System.getProperty("standin.update.dir");
		updateDir = dir != null ? new File(dir) : new File(sd.getParentFile(), "update");
		if (family.equals("nvt")) {
			version = "CARCAM_1.0";
			ssid = "CARCAM_STANDIN";
			settings.put("1002", "0");
			settings.put("2002", "0");
			settings.put("2003", "1");
			settings.put("3008", "0");
		} else if (family.equals("hisi")) {
			version = "W1_1.0";
			ssid = "HISI_STANDIN";
			String[] kv = {"tvtype", "0", "lightfreq", "0", "parking", "1", "gsensor", "2", "exposure", "6", "looptime", "1"};
			for (int i = 0; i < kv.length; i += 2) settings.put(kv[i], kv[i + 1]);
		} else if (family.equals("mstar")) {
			version = "M2_1.0";
			ssid = "MSTAR_STANDIN";
		} else if (family.equals("wifi")) {
			version = "R1_1.0";
			ssid = "RADAR_STANDIN";
		} else {
			throw new IllegalArgumentException("family must be nvt, hisi, mstar or wifi: " + family);
		}
	}

	/** Starts the family's servers on the addresses of the app's settings (forced to loopback) and the update server. */
	public static StandInCamera start(String family, File sdFolder) {
		StandInCamera c = new StandInCamera(family, sdFolder);
		try {
			c.open();
		} catch (IOException e) {
			c.stop();
			throw new UncheckedIOException(e);
		}
		return c;
	}

	private void open() throws IOException {
		if (family.equals("wifi")) {
			radar = new StandInRadar(this, loopback(System.getProperty("camera.wifi.host", "192.168.253.99"),
					Integer.parseInt(System.getProperty("camera.wifi.port", "8080"))));
			pool.execute(radar);
		} else {
			String def = family.equals("nvt") ? "http://192.168.1.254" : family.equals("hisi") ? "http://192.168.0.1" : "http://203.0.113.1";
			URI u = URI.create(System.getProperty("camera." + family + ".url", def));
			http = server(loopback(u.getHost(), u.getPort() < 0 ? 80 : u.getPort()));
			http.createContext("/", this::handleCamera);
			http.start();
		}
		if (family.equals("nvt")) {
			String s = System.getProperty("camera.nvt.socket", "192.168.1.254:3333");
			int i = s.lastIndexOf(':');
			notifyServer = new ServerSocket();
			notifyServer.setReuseAddress(true);
			notifyServer.bind(loopback(s.substring(0, i), Integer.parseInt(s.substring(i + 1))));
			pool.execute(this::acceptNotifyClients);
		}
		InetAddress fw;
		try {
			fw = InetAddress.getByName("fw.vendor.example");
		} catch (IOException e) {
			fw = InetAddress.getLoopbackAddress();
		}
		try {
			update = server(loopback(fw.getHostAddress(), 8080));
			update.createContext("/", this::handleUpdate);
			update.start();
		} catch (IOException e) {
			// another stand-in (or the wifi family on its default port) holds 8080: the camera still runs
			System.err.println("stand-in: update server not started: " + e);
		}
	}

	private HttpServer server(InetSocketAddress addr) throws IOException {
		HttpServer s = HttpServer.create(addr, 0);
		s.setExecutor(pool);
		return s;
	}

	/** The named address when it is a loopback one, else the loopback address; never a real network address. */
	static InetSocketAddress loopback(String host, int port) {
		InetAddress a;
		try {
			a = InetAddress.getByName(host);
		} catch (IOException e) {
			a = InetAddress.getLoopbackAddress();
		}
		return new InetSocketAddress(a.isLoopbackAddress() ? a : InetAddress.getLoopbackAddress(), port);
	}

	/** Closes every server and client; the ports can be bound again at once. */
	public void stop() {
		if (http != null) http.stop(0);
		if (update != null) update.stop(0);
		if (radar != null) radar.close();
		close(notifyServer);
		for (Socket s : clients) close(s);
		clients.clear();
		pool.shutdownNow();
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** nvt: writes the text to every client of the notification socket; returns how many it reached. */
	public int notify(String xml) {
		int n = 0;
		for (Socket s : clients) {
			try {
				OutputStream out = s.getOutputStream();
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
				n++;
			} catch (IOException e) {
				clients.remove(s);
				close(s);
			}
		}
		return n;
	}

	private void acceptNotifyClients() {
		while (!notifyServer.isClosed()) {
			try {
				final Socket s = notifyServer.accept();
				clients.add(s);
				pool.execute(() -> {
					// the app never writes: EOF means it closed the connection
					try (InputStream in = s.getInputStream()) {
						while (in.read() >= 0) ;
					} catch (IOException e) {
						// closed
					}
					clients.remove(s);
					close(s);
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---------------------------------------------------------------- camera HTTP

	private void handleCamera(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String text = null, type = "text/plain; charset=UTF-8";
			File file = null;
			String prefix = family.equals("nvt") ? "/" : family.equals("hisi") ? "/sd/" : "/SD/";
			if (path.equals("/cgi-bin/FWupload.cgi") && ex.getRequestMethod().equals("POST")) {
				lastUpload = multipart(ex);
				text = "OK";
			} else if (family.equals("nvt") && path.equals("/") && q.containsKey("cmd")) {
				text = nvt(q);
				type = "text/xml; charset=UTF-8";
			} else if (family.equals("hisi") && path.startsWith("/cgi-bin/hisnet/") && path.endsWith(".cgi")) {
				text = hisi(path.substring(16, path.length() - 4), q);
			} else if (family.equals("mstar") && path.equals("/cgi-bin/Config.cgi")) {
				text = mstar(q);
			} else if (path.startsWith(prefix) && path.length() > prefix.length()) {
				file = new File(sd, path.substring(prefix.length()));
				if (family.equals("nvt") && "4001".equals(q.get("cmd"))) file = sibling(file, ".JPG");
			}
			if (text != null) send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
			else sendFile(ex, file);
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String nvt(Map<String, String> q) {
		String cmd = q.get("cmd"), par = q.get("par"), extra = "";
		int status = 0;
		switch (cmd) {
			case "3012": extra = "<String>" + version + "</String>\n"; break;
			case "3029": return XML + "<LIST>\n<SSID>" + ssid + "</SSID>\n<PASSPHRASE>12345678</PASSPHRASE>\n</LIST>\n";
			case "3016": break;
			case "3017": extra = "<Value>" + sd.getUsableSpace() + "</Value>\n"; break;
			case "2016": extra = "<Value>" + (recording ? 1 : 0) + "</Value>\n"; break;
			case "2001": recording = "1".equals(par); break;
			case "3001": mode = Integer.parseInt(par); break;
			case "3015": return nvtFileList();
			case "3014":
				StringBuilder b = new StringBuilder(XML + "<Function>\n");
				for (Map.Entry<String, String> e : settings.entrySet())
					b.append("<Cmd>").append(e.getKey()).append("</Cmd>\n<Status>").append(e.getValue()).append("</Status>\n");
				return b.append("</Function>\n").toString();
			case "4003":
				// str is the camera path, e.g. A:\CARDV\MOVIE\x.MP4
				File f = new File(sd, q.get("str").substring(3).replace('\\', '/'));
				status = f.isFile() && f.delete() ? 0 : -1;
				break;
			default:
				if (par != null && settings.containsKey(cmd)) settings.put(cmd, par);
				else status = -256;
		}
		return XML + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>\n";
	}

	private String nvtFileList() {
		StringBuilder b = new StringBuilder(XML + "<LIST>\n");
		File movie = new File(sd, "CARDV/MOVIE");
		for (int ro = 0; ro < 2; ro++) {
			String dir = ro == 0 ? "A:\\CARDV\\MOVIE\\" : "A:\\CARDV\\MOVIE\\RO\\";
			for (File f : clips(ro == 0 ? movie : new File(movie, "RO"))) {
				b.append("<ALLFile><File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>").append(dir).append(f.getName())
						.append("</FPATH>\n<SIZE>").append(f.length()).append("</SIZE>\n<TIMECODE>").append(f.lastModified() / 1000)
						.append("</TIMECODE>\n<TIME>").append(time(f)).append("</TIME>\n<ATTR>").append(32 + ro).append("</ATTR>\n</File></ALLFile>\n");
			}
		}
		return b.append("</LIST>\n").toString();
	}

	private String hisi(String name, Map<String, String> q) {
		switch (name) {
			case "getidentify": return var("identify", "myhdcdragon");
			case "getdeviceattr": return var("softversion", version) + var("model", version.split("_")[0]);
			case "getwifi": return var("wifissid", ssid);
			case "getsdstatus": return var("sdstatus", hasCard ? "1" : "0");
			case "getrecordstatus": return var("recordstatus", recording ? "1" : "0");
			case "workmodecmd":
				String c = q.get("cmd");
				if (!"start".equals(c) && !"stop".equals(c)) return var("result", "-1");
				recording = c.equals("start");
				return var("result", "0");
			case "getdirfilecount": return var("count", String.valueOf(clips(new File(sd, q.get("dir"))).size()));
			case "getdirfilelist":
				List<File> l = clips(new File(sd, q.get("dir")));
				StringBuilder b = new StringBuilder();
				for (int i = Integer.parseInt(q.get("start")); i < Math.min(Integer.parseInt(q.get("end")), l.size()); i++)
					b.append("/sd/").append(q.get("dir")).append('/').append(l.get(i).getName()).append(";\n");
				return b.toString();
			case "getfileinfo":
				String p = q.get("name");
				File f = new File(sd, p.substring(4));
				return f.isFile() ? var("path", p) + var("size", String.valueOf(f.length())) + var("time", time(f)) : null;
			case "getcommparam":
				String v = settings.get(String.valueOf(q.get("type")));
				return v == null ? null : var("value", v);
			case "setcommparam":
				if (!settings.containsKey(String.valueOf(q.get("type"))) || q.get("value") == null) return var("result", "-1");
				settings.put(q.get("type"), q.get("value"));
				return var("result", "0");
			default: return null;
		}
	}

	private static String var(String key, String value) {
		return "var " + key + "=\"" + value + "\";\n";
	}

	private String mstar(Map<String, String> q) {
		String action = q.get("action"), p = String.valueOf(q.get("property")), v = q.get("value");
		if ("get".equals(action)) {
			String val = p.equals("Camera.Menu.FWversion") ? version : p.equals("Net.WIFI_AP.SSID") ? ssid
					: p.equals("Camera.Menu.SDInfo") ? (hasCard ? "1" : "0")
					: p.equals("Camera.Preview.MJPEG.status.record") ? (recording ? "Recording" : "Standby") : null;
			if (val != null) return "0\nOK\n" + p + "=" + val + "\n";
		} else if ("set".equals(action) && p.equals("Video") && ("record".equals(v) || "stop".equals(v))) {
			recording = v.equals("record");
			return "0\nOK\n";
		} else if ("set".equals(action) && p.equals("Playback") && ("enter".equals(v) || "exit".equals(v))) {
			mode = v.equals("enter") ? 2 : 1;
			return "0\nOK\n";
		} else if ("dir".equals(action) && p.equals("DCIM")) {
			StringBuilder b = new StringBuilder();
			for (String dir : new String[] {"Normal", "Event"}) {
				for (File f : clips(new File(sd, dir)))
					b.append("path=/SD/").append(dir).append('/').append(f.getName()).append(";size=").append(f.length())
							.append(";time=").append(time(f)).append(";\n");
			}
			return b.toString();
		}
		return "703\nERROR\n";
	}

	/** The file part of a multipart/form-data body as MainMenuActivity.upload writes it (boundary from Content-Type). */
	static byte[] multipart(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
		int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
		if (start < 4 || end < 0) throw new IOException("not a multipart body");
		// upload() writes a CRLF after the file and then the closing "\r\n--boundary--": that CRLF is not the file's
		if (end - start >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
		return Arrays.copyOfRange(body, start, end);
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- update server

	private void handleUpdate(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/DgsServer/push/api/getNewestVersion")) {
				String model = String.valueOf(query(ex.getRequestURI().getRawQuery()).get("firmWareModel"));
				File[] versions = new File(updateDir, model).listFiles(File::isDirectory);
				File best = null;
				for (int i = 0; versions != null && i < versions.length; i++) {
					if (files(versions[i]).size() > 0 && (best == null || compareVersions(versions[i].getName(), best.getName()) > 0))
						best = versions[i];
				}
				String data = "null";
				if (best != null) {
					String name = files(best).get(0).getName();
					data = "{\"versionNumber\":\"" + best.getName() + "\",\"fileName\":\"" + name + "\",\"downloadUrl\":\""
							+ "http://fw.vendor.example:8080/DgsServer/download/" + model + "/" + best.getName() + "/" + name + "\"}";
				}
				send(ex, 200, "application/json", ("{\"code\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/DgsServer/download/")) {
				sendFile(ex, new File(updateDir, path.substring(20)));
			} else {
				sendFile(ex, null);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Dotted versions compared part by part, numerically where both parts are numbers. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", r = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && r.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(r)) : p.compareTo(r);
			if (c != 0) return c;
		}
		return 0;
	}

	// ---------------------------------------------------------------- helpers

	/** Video files of a folder sorted by name (thumbnails and other files left out). */
	static List<File> clips(File dir) {
		List<File> l = new ArrayList<File>();
		for (File f : files(dir)) if (f.getName().toUpperCase().matches(".*\\.(MP4|MOV|TS|AVI)")) l.add(f);
		return l;
	}

	static List<File> files(File dir) {
		File[] a = dir.listFiles(File::isFile);
		if (a == null) return new ArrayList<File>();
		Arrays.sort(a);
		return new ArrayList<File>(Arrays.asList(a));
	}

	static File sibling(File f, String ext) {
		String n = f.getName();
		return new File(f.getParentFile(), (n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'))) + ext);
	}

	static String time(File f) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(f.lastModified()));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) return m;
		for (String part : raw.split("&")) {
			int i = part.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
			m.put(k.startsWith("-") ? k.substring(1) : k, i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Type", f.getName().toUpperCase().endsWith(".JPG") ? "image/jpeg" : "application/octet-stream");
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		if (f.length() > 0) {
			try (InputStream in = new FileInputStream(f)) {
				in.transferTo(ex.getResponseBody());
			}
		}
	}

	/** Manual run: java standin.StandInCamera nvt|hisi|mstar|wifi SD_FOLDER (addresses from -Dcamera.* settings). */
	public static void main(String[] args) throws InterruptedException {
		StandInCamera c = start(args[0], new File(args[1]));
		System.out.println("stand-in " + c.family + " camera serving " + c.sd + ", firmware from " + c.updateDir);
		Runtime.getRuntime().addShutdownHook(new Thread(c::stop));
		Thread.currentThread().join();
	}
}
