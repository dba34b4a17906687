package com.solbetro.roprocam.vo;

/**
 * 一个下载任务及其状态（0 未下载，2 下载中，3 已下载，4 等待，5 正在停止）。
 */
public class DownloadFile {

	public String filename;
	public int downloadID;
	public int downloadState;
	/** 下载进度百分比 0..100 */
	public int downloadSize;
	/** 文件字节数 */
	public int totalSize;
	/** 设备上的路径 */
	public String filepath;
	public String timecode;
	public String localname;
}
