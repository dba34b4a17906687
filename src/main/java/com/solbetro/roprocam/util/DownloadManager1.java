/*
 * Holds two static flags, isDownloading and shutDownAll, with no logic; both start false.
 */
package com.solbetro.roprocam.util;

/**
 * 早期的下载管理器，本版本下载都由 DownloadManager4 完成，这里只剩调用方检查的状态标志。
 */
public class DownloadManager1 {

	public static boolean isDownloading = false;
	public static boolean shutDownAll = false;
}
