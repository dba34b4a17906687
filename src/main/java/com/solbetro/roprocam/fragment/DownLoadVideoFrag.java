package com.solbetro.roprocam.fragment;

import android.os.Handler;

import com.solbetro.roprocam.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * 视频文件页: the camera's normal (front) clips; all behaviour is DownLoadVideoBackFrag's.
 */
public class DownLoadVideoFrag extends DownLoadVideoBackFrag {

	public DownLoadVideoFrag(ArrayList<SDCardFileEntity> list, Handler activityHandler) {
		super(list, activityHandler);
	}
}
