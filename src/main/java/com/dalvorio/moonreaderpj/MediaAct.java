/*
 * Plays the video named by the "video" extra full screen, on a dark frame with a centred progress
 * bar that is hidden once playback is prepared. The screen finishes when playback completes, when
 * the extra is absent, or when setup throws. In that last case the error is passed to A.error
 * first.
 */
package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dalvorio.books.A;

public class MediaAct extends Activity {
    VideoView video;
	ProgressBar progressBar;

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    	
		try {
			Bundle bundle = getIntent().getExtras();
			// If the intent has no extras, the bundle is null and the resulting exception is
			// caught below, so the screen finishes.
			if (bundle.containsKey("video")) {
				String path = bundle.getString("video");
				video = new VideoView(this);
				MediaController mc = new MediaController(this);
				mc.setMediaPlayer(video);
				
				// Paths starting with "http" are parsed as URIs, and any other value is treated as
				// a file path.
				if (path.startsWith("http")) {
					video.setVideoURI(Uri.parse(path));	
				} else {
					video.setVideoPath(path);	
				}
				video.setMediaController(mc);
				
				video.setZOrderOnTop(true);
				
				video.start();
				video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						progressBar.setVisibility(View.GONE);
					}
					
				});
				
				video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Skips finishing when the activity is already finishing, so finish is not
                        // requested twice.
                        if (!isFinishing()) {
                            doFinish();
                        }
                    }
                });
				
				FrameLayout l = new FrameLayout(this);
				l.setBackgroundColor(0xEE333333);
				
				progressBar = new ProgressBar(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(A.d(30), A.d(30));
				lp.gravity = Gravity.CENTER;
				// The progress bar is added before the video, so it sits under it in the frame's
				// child order.
				l.addView(progressBar, lp);
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.gravity = Gravity.CENTER;
				l.addView(video, lp);
				
				setContentView(l);
			} else {
				doFinish();
			}
		} catch (Exception ex) {
			A.error(ex);
			doFinish();
		}

	}
	
	private void doFinish() {
		A.log("Media Act finished.");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart(); 
		// Reapplies the stored orientation each time the screen becomes visible.
		setRequestedOrientation(A.getScreenOrientation(A.screenState));
	}
}
