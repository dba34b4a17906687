/*
 * Downloads camera files into FileUtil.VIDEO_FILE_PATH one at a time. startDownload appends to a
 * FIFO queue and starts one worker thread if none is running. The worker loops next() then
 * download() until next() finds the queue empty and clears worker. Each state change goes through
 * send, which stamps the state on the shared DownloadFile and posts a copy to every registered
 * Handler. The instance lock guards queue, current, stopCurrent, worker and handlers, and download
 * checks stopped() between reads, so stopIngDownload or shutDownAll ends the file in progress.
 */
package com.solbetro.roprocam.util;

import android.os.Handler;
import android.os.Message;

import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;
import com.solbetro.roprocam.vo.DownloadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 从设备下载视频到 FileUtil.VIDEO_FILE_PATH：先进先出的队列，一个工作线程一次下载一个文件。
 * 每个状态变化都发给所有注册的 Handler（Message.obj 为 DownloadFile 的副本）：
 * 2 下载中（downloadSize 为百分比），3 完成，5 正在停止，0 未下载（停止、取消或失败）。
 */
public class DownloadManager4 {

	/**
	 * True from the moment a worker is started until next() finds the queue empty.
	 */
	public static volatile boolean isDownloading = false;
	/** 置为 true 时停止当前下载并清空队列 */
	public static volatile boolean shutDownAll = false;

	private static DownloadManager4 instance;
	private final List<Handler> handlers = new ArrayList<Handler>();
	private final LinkedList<DownloadFile> queue = new LinkedList<DownloadFile>();
	private DownloadFile current;
	/**
	 * Set by stopIngDownload and reset by next() for each new file, so a stop only affects the
	 * file being downloaded.
	 */
	private boolean stopCurrent;
	private Thread worker;

	public static synchronized DownloadManager4 getInstance() {
		if (instance == null) {
			instance = new DownloadManager4();
		}
		return instance;
	}

	/** 注册一个接收下载进度的 Handler */
	public synchronized void setHandler(Handler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	/** 加入下载队列 */
	public synchronized void startDownload(DownloadFile file) {
		queue.add(file);
		// next() sets worker to null under the same lock, so a file added after the worker's last
		// poll starts a new thread instead of being stranded in the queue.
		if (worker == null) {
			// A leftover shutdown request is cleared here so it cannot cancel the new batch.
			shutDownAll = false;
			isDownloading = true;
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					DownloadFile file;
					while ((file = next()) != null) {
						download(file);
					}
				}
			});
			worker.start();
		}
	}

	/** 停止正在下载的文件 */
	public synchronized void stopIngDownload() {
		// The stopCurrent guard sends state 5 only once per file, however many times this is
		// called.
		if (current != null && !stopCurrent) {
			send(current, 5);
			stopCurrent = true;
		}
	}

	/** 从队列中取消一个等待下载的文件 */
	public synchronized void stopDownload(int downloadID) {
		Iterator<DownloadFile> it = queue.iterator();
		while (it.hasNext()) {
			DownloadFile file = it.next();
			// Every queued entry with this ID is removed and reported as 0. The file in progress
			// has already been polled off the queue, so it is not affected.
			if (file.downloadID == downloadID) {
				it.remove();
				send(file, 0);
			}
		}
	}

	/** 取下一个文件，队列空时结束工作线程 */
	private synchronized DownloadFile next() {
		// Each waiting file is reported as 0 before the flag is cleared. The file in progress sees
		// stopped() and reports 0 itself in download.
		if (shutDownAll) {
			for (DownloadFile file : queue) {
				send(file, 0);
			}
			queue.clear();
			shutDownAll = false;
		}
		current = queue.poll();
		stopCurrent = false;
		if (current == null) {
			worker = null;
			isDownloading = false;
		}
		return current;
	}

	private synchronized boolean stopped() {
		return stopCurrent || shutDownAll;
	}

	private void download(DownloadFile file) {
		String path = file.filepath;
		String url;
		// The URL depends on the device type. For NVT, the first three characters are dropped and
		// backslashes become slashes, so X:\DIR\NAME.MP4 becomes DIR/NAME.MP4.
		if (Utils.g_deviceType == Utils.LuDeviceType_hisi) {
			url = LuHisiDataCenter.getDownloadUrlFromFileName(path);
		} else if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
			url = LuMstarDataCenter.MSTAR_URL + path;
		} else {
			url = HttpUtils.downLoadVideoFile.replace("FileNameXXX", path.substring(3).replace("\\", "/"));
		}
		File local = new File(FileUtil.VIDEO_FILE_PATH + file.filename);
		boolean finished = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			InputStream in = conn.getInputStream();
			// file.totalSize is used when the response has no Content-Length (getContentLength
			// returns -1).
			long total = conn.getContentLength() > 0 ? conn.getContentLength() : file.totalSize;
			FileOutputStream out = new FileOutputStream(local);
			byte[] buf = new byte[8192];
			long done = 0;
			int n, percent = -1;
			// stopped() is checked before every read, so a stop takes effect after at most one
			// more read, which can block for up to the 5 s read timeout.
			while (!stopped() && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// For example, 4096 bytes done of 8192 gives 50. The value is capped at 100 in
				// case the fallback total is smaller than the stream, and it stays 0 when the
				// total is unknown.
				int p = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
				synchronized (this) {
					// Progress is sent only when the whole percent changes, so at most 101 times.
					// Rechecking stopped() under the lock ensures no state 2 follows the 5 sent by
					// stopIngDownload.
					if (p != percent && !stopped()) {
						percent = p;
						file.downloadSize = p;
						send(file, 2);
					}
				}
			}
			out.close();
			in.close();
			// A download counts as finished only if the loop ended at end of stream rather than
			// because of a stop.
			finished = !stopped();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// After a stop or an exception, the partial local file is deleted and the file is reported
		// as 0.
		synchronized (this) {
			if (finished) {
				file.downloadSize = 100;
				file.localname = file.filename;
				send(file, 3);
			} else {
				local.delete();
				file.downloadSize = 0;
				send(file, 0);
			}
		}
	}

	/** 把状态为 state 的副本发给每个 Handler */
	private synchronized void send(DownloadFile file, int state) {
		// The state is written to the caller's object, then copied, so handlers get a snapshot
		// that later progress will not change.
		file.downloadState = state;
		DownloadFile copy = new DownloadFile();
		copy.filename = file.filename;
		copy.downloadID = file.downloadID;
		copy.downloadState = file.downloadState;
		copy.downloadSize = file.downloadSize;
		copy.totalSize = file.totalSize;
		copy.filepath = file.filepath;
		copy.timecode = file.timecode;
		copy.localname = file.localname;
		for (Handler handler : handlers) {
			// Each handler receives what=0 with the copy as obj.
			Message.obtain(handler, 0, copy).sendToTarget();
		}
	}
}
