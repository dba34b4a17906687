/*
 * Groups local album files under one date string. Both fields stay null until set, and the setter
 * stores the given list itself.
 */
package com.solbetro.roprocam.vo;

import java.util.ArrayList;

/**
 * 本地文件按日期分的一组。
 */
public class AlbumDate {

	private String date;
	private ArrayList<AlbumItem> albumItems;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public ArrayList<AlbumItem> getAlbumItems() {
		return albumItems;
	}

	public void setAlbumItems(ArrayList<AlbumItem> albumItems) {
		this.albumItems = albumItems;
	}
}
