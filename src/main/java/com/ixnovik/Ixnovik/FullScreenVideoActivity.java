/*
 * Plays a raw video resource full screen and closes when playback ends or fails. onCreate points
 * the VideoView at an android.resource URI built from the package name and the intent's integer
 * extra, and sets this activity as its completion and error listener. onResume starts or resumes
 * playback and onPause pauses it, so playback follows the activity's visibility.
 */
package com.ixnovik.Ixnovik;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays the raw video resource given in the "media" extra full screen, and closes when it ends.
 */
public class FullScreenVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private static final String MEDIA = "media";
	
	VideoView mVideoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_video);
		
		mVideoView = findViewById(R.id.video_surface);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		// The extra must hold a raw resource id, which becomes the last path segment of the URI.
		int media = getIntent().getIntExtra(MEDIA, 0);
		mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + media));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mVideoView.start();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mVideoView.pause();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		finish();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Toast.makeText(this, R.string.video_player_error, Toast.LENGTH_LONG).show();
		finish();
		// Returning true marks the error handled, so the VideoView shows no dialog of its own and
		// does not go on to call onCompletion.
		return true;
	}
}
