/*
 * Plays a local video file (extra "vedioPath") in a VideoView with the system media controls,
 * titled with the extra "Filename".
 */
package com.solbetro.roprocam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dkhs.carcamdv.R;

public class PlayBackActivity extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);
		((TextView) findViewById(R.id.playback_title)).setText(getIntent().getStringExtra("Filename"));
		videoView = (VideoView) findViewById(R.id.playback_video);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("vedioPath"));
		videoView.start();
	}

	@Override
	protected void onDestroy() {
		videoView.stopPlayback();
		super.onDestroy();
	}
}
