/*
 * Plain holder for one local file's time, path, name and selection flag. Each field starts null or
 * false until its setter fills it; the flag's getter is is_select, named after the field.
 */
package com.solbetro.roprocam.vo;

/**
 * 一个本地文件：时间、路径、文件名、是否选中。
 */
public class AlbumItem {

	private String time;
	private String path;
	private String file_name;
	private boolean is_select;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public boolean is_select() {
		return is_select;
	}

	public void setIs_select(boolean is_select) {
		this.is_select = is_select;
	}
}
