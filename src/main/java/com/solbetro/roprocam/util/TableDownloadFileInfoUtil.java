/*
 * Stores download records in a SQLite table of name, time, size and localname, where localname is
 * UNIQUE. Each method opens the database through the helper, runs one query, delete or insert, and
 * closes the helper before returning, so one instance can serve several calls.
 */
package com.solbetro.roprocam.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 下载记录表（SQLite）：文件名、时间、大小、本地文件名；同一本地文件名只保留一条。
 */
public class TableDownloadFileInfoUtil {

	private static final String TABLE = "downloadfile";
	private static final String[] COLUMNS = {"name", "time", "size", "localname"};
	private final SQLiteOpenHelper helper;

	public TableDownloadFileInfoUtil(Context context) {
		helper = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The UNIQUE constraint on localname is what lets CONFLICT_REPLACE replace an
				// older row. Rows with the same name but different local names coexist.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time TEXT, size TEXT, localname TEXT UNIQUE)");
			}

			// The schema is version 1 and onUpgrade does nothing.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public ArrayList<SDCardFileEntity> queryDownloadFile() {
		ArrayList<SDCardFileEntity> list = new ArrayList<SDCardFileEntity>();
		// Rows come back in _id order. A replaced record is deleted and reinserted with a new _id,
		// so it moves to the end.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			SDCardFileEntity entity = new SDCardFileEntity();
			// The cursor indexes follow the order of COLUMNS.
			entity.setName(cursor.getString(0));
			entity.setTime(cursor.getString(1));
			entity.setSize(cursor.getString(2));
			entity.setLocalname(cursor.getString(3));
			list.add(entity);
		}
		cursor.close();
		helper.close();
		return list;
	}

	/** 删除 column 等于 value 的记录，column 只能是表中的列 */
	public void deleteOne(String column, String value) {
		// The column name is concatenated into the WHERE clause, so only names in COLUMNS are
		// accepted, while value is passed as a bound argument.
		if (!Arrays.asList(COLUMNS).contains(column)) {
			throw new IllegalArgumentException("unknown column " + column);
		}
		// Deletes every matching row, so deleteOne("name", x) removes all records for that camera
		// file name.
		helper.getWritableDatabase().delete(TABLE, column + " = ?", new String[]{value});
		helper.close();
	}

	/** 添加一条下载记录，本地文件名相同的旧记录被替换 */
	public void insert(String name, String time, String size, String localname) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("time", time);
		values.put("size", size);
		values.put("localname", localname);
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		helper.close();
	}
}
