/*
 * Holds one device file's name, path, size and time together with its download and list-selection
 * state, filled through the setters, setHisiAttr or initHisiFile. getFilesizeStr and getThumbURL
 * derive display text and a thumbnail address from those fields, picking the camera base address
 * by Utils.g_deviceType. supportGPS checks the local GPS folder.
 */
package com.solbetro.roprocam.vo;

import com.solbetro.roprocam.util.FileUtil;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.hisi.LuHisiDataCenter;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * 设备 SD 卡上的一个文件（或一条下载记录）及其在列表中的下载与选择状态。
 * 下载状态：0 未下载，2 下载中（downProgress 为百分比），3 已下载，4 等待，5 正在停止。
 */
public class SDCardFileEntity {

	private String name;
	private String path;
	/**
	 * Starts as "0", so getFilesizeStr shows nothing until a real size is set.
	 */
	private String size = "0";
	private String time = "";
	/**
	 * The MStar listing stores here the digits of time, with every other character removed.
	 */
	private String timecode = "";
	private int downloadStatus;
	private int downProgress;
	private String localname;
	private int id;
	private boolean select;
	private boolean selectMode;
	/** HiSi 文件属性：0 未读取，1 读取中，2 已读取 */
	private int attributesState;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimecode() {
		return timecode;
	}

	public void setTimecode(String timecode) {
		this.timecode = timecode;
	}

	/** 文件大小的显示文字，如 "1.5MB"；大小未知时为 "" */
	public String getFilesizeStr() {
		long bytes;
		try {
			bytes = Long.parseLong(size);
		} catch (Exception e) {
			return "";
		}
		if (bytes <= 0) {
			return "";
		}
		String[] units = {"B", "KB", "MB", "GB"};
		double value = bytes;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1572864
		// becomes 1536 (KB) and then 1.5, shown as "1.5MB". Beyond GB the number keeps growing,
		// e.g. "2048.0GB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Bytes print as a whole number, e.g. "500B". Locale.US keeps the decimal point a dot on
		// every device locale.
		return unit == 0 ? bytes + "B" : String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownProgress() {
		return downProgress;
	}

	public void setDownProgress(int downProgress) {
		this.downProgress = downProgress;
	}

	public String getLocalname() {
		return localname;
	}

	public void setLocalname(String localname) {
		this.localname = localname;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public int getAttributesState() {
		return attributesState;
	}

	public void setAttributesState(int attributesState) {
		this.attributesState = attributesState;
	}

	/** 取 HiSi getfileinfo 得到的大小和时间 */
	public void setHisiAttr(Map<String, String> map) {
		// A missing key leaves the earlier value in place.
		if (map.containsKey("size")) {
			size = map.get("size");
		}
		if (map.containsKey("time")) {
			time = map.get("time");
		}
	}

	/** HiSi / MStar 缩略图地址：同名的 .JPG 文件 */
	public String getThumbURL() {
		int dot = path.lastIndexOf('.');
		// The dot only counts after the last slash: /SD/Normal/F1.MP4 gives /SD/Normal/F1.JPG,
		// while a name without an extension just gets .JPG appended.
		String thumb = (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".JPG";
		if (Utils.g_deviceType == Utils.LuDeviceType_mstar) {
			return LuMstarDataCenter.MSTAR_URL + thumb;
		}
		return LuHisiDataCenter.HISI_URL + thumb;
	}

	/** 用 HiSi 的文件路径（如 /sd/front_norm/NAME.MP4）初始化 */
	public void initHisiFile(String path) {
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isVideo() {
		// Needs name to be set. The check is by suffix only and ignores case.
		String upper = name.toUpperCase(Locale.US);
		return upper.endsWith(".MP4") || upper.endsWith(".MOV") || upper.endsWith(".TS") || upper.endsWith(".AVI");
	}

	/** GPS 目录中有同名（不计扩展名）文件时，该视频带 GPS 信息 */
	public static boolean supportGPS(String filename) {
		File[] files = new File(FileUtil.GPS_FILE_PATH).listFiles();
		if (files != null) {
			for (File file : files) {
				// Names are compared without their last extension, so F1.MP4 matches a file F1
				// with any single extension. A missing or unreadable folder makes listFiles return
				// null, and so the result is false.
				if (baseName(file.getName()).equals(baseName(filename))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String baseName(String filename) {
		int dot = filename.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot, such as .hidden, whole.
		return dot > 0 ? filename.substring(0, dot) : filename;
	}
}
