/*
 * Pulls values out of device XML replies with regular expressions instead of an XML parser. tag()
 * finds the first element of a given name, lazily and across line breaks, and the public readers
 * build on it. Missing values fall back to 0, "" or empty lists. The only fields are two
 * precompiled, immutable patterns, so calls share no changing state.
 */
package x1.Studio.Xml;

import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 NVT 设备的 XML 回复：状态值、字符串、文件列表、全部设置的当前值。
 */
public class ParseXml {

	/**
	 * DOTALL lets one File block span several lines. The lazy group stops at the first closing
	 * tag, so blocks that follow each other are captured one at a time.
	 */
	private static final Pattern FILE = Pattern.compile("<File>(.*?)</File>", Pattern.DOTALL);
	/**
	 * Only whitespace may sit between a Cmd and its Status, and the status may carry a leading
	 * minus, so "<Cmd>2002</Cmd><Status>-1</Status>" yields 2002 -> -1.
	 */
	private static final Pattern CMD_STATUS = Pattern.compile("<Cmd>\\s*(\\w+)\\s*</Cmd>\\s*<Status>\\s*(-?\\w+)\\s*</Status>");

	/** 第一个 name 标签的内容，没有时为 null */
	private String tag(String xml, String name) {
		if (xml == null) {
			return null;
		}
		// The name goes into the pattern as regex text, and each call compiles a new pattern. The
		// match is trimmed, so "<Value> 3 </Value>" gives "3".
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	/** <Value> 中的数，没有时取 <Status>，都没有（或不是数）时为 0 */
	public int readStringXmlOut(String xml) {
		String value = tag(xml, "Value");
		if (value == null) {
			value = tag(xml, "Status");
		}
		try {
			// parseInt throws on null or non-numeric text, and the catch turns that into 0. For
			// example, a reply with only "<Status>-22</Status>" returns -22.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/** <String> 的内容，没有时为 "" */
	public String readStringXmlOutString(String xml) {
		String str = tag(xml, "String");
		return str == null ? "" : str;
	}

	/**
	 * 文件列表：videoList 为普通视频，lockList 为 \RO\ 目录下的加锁视频，videoViewList 为全部（按列表顺序）。
	 */
	public Map<String, ArrayList<SDCardFileEntity>> readDownLoadFileFromXml(String xml) {
		ArrayList<SDCardFileEntity> videoList = new ArrayList<SDCardFileEntity>();
		ArrayList<SDCardFileEntity> lockList = new ArrayList<SDCardFileEntity>();
		ArrayList<SDCardFileEntity> videoViewList = new ArrayList<SDCardFileEntity>();
		// A null reply is matched as empty text, so all three lists come back empty, not null.
		Matcher m = FILE.matcher(xml == null ? "" : xml);
		while (m.find()) {
			String file = m.group(1);
			SDCardFileEntity entity = new SDCardFileEntity();
			entity.setName(tag(file, "NAME"));
			entity.setPath(tag(file, "FPATH"));
			entity.setSize(tag(file, "SIZE"));
			entity.setTime(tag(file, "TIME"));
			entity.setTimecode(tag(file, "TIMECODE"));
			// Entries without NAME or FPATH are left out of all three lists. SIZE, TIME and
			// TIMECODE may still be null on entries that are kept.
			if (entity.getName() == null || entity.getPath() == null) {
				continue;
			}
			// The match ignores case and needs backslashes on both sides, so a path like
			// "A:\CARDV\MOVIE\RO\X.MP4" goes to lockList.
			if (entity.getPath().toUpperCase().contains("\\RO\\")) {
				lockList.add(entity);
			} else {
				videoList.add(entity);
			}
			// The same entity object is added both here and to one of the two split lists.
			videoViewList.add(entity);
		}
		Map<String, ArrayList<SDCardFileEntity>> map = new HashMap<String, ArrayList<SDCardFileEntity>>();
		map.put("videoList", videoList);
		map.put("lockList", lockList);
		map.put("videoViewList", videoViewList);
		return map;
	}

	/** 全部设置（3014）的回复：设置命令 -> 当前值 */
	public Map<String, String> readCmdStatusMap(String xml) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = CMD_STATUS.matcher(xml == null ? "" : xml);
		while (m.find()) {
			// If a command appears twice, its later status overwrites the earlier one.
			map.put(m.group(1), m.group(2));
		}
		return map;
	}
}
