package com.solbetro.roprocam.fragment;

import android.os.Handler;

import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * 加锁文件页: the camera's locked clips; all behaviour is DownLoadVideoBackFrag's.
 */
public class DownLoadLockedFrag extends DownLoadVideoBackFrag {

	public DownLoadLockedFrag(ArrayList<SDCardFileEntity> list, Handler activityHandler) {
		super(list, activityHandler);
	}
}
