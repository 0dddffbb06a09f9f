/*
 * Runs the video capability test and reports its result to the caller. onCreate remembers the
 * native VideoTh1, builds a VideoDat over the main layout sized to the screen, and starts it.
 * VideoDat reports back through onFinish, which returns the measured value in the VIDEO_TH1 extra,
 * uploads it through Mmp.simpleUpload and broadcasts MMP_DOWNLOAD_ACTION. Leaving the screen
 * through Back or by stopping ends the test early, and the caller then gets RESULT_CANCELED.
 */
package com.zenrimex.justvt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zenrimex.mdm.Mmp;
import com.zenrimex.mdm.R;
import com.zenrimex.mdm.VideoDat;

public class VideoTestActivity extends Activity implements VideoDat.Callback {
	
	private static final String MMP_DOWNLOAD_ACTION = "com.zenrimex.lemon.ui.mmp_download_action";
	private VideoDat mDat = null;
	/**
	 * Never changed in this class, so every finished test takes the reporting branch of onFinish.
	 */
	private boolean mHighLoad = true;
	/**
	 * VideoTh1 from the native local profile before the test, written back when the user cancels
	 * with Back.
	 */
	private int mOldVideoTh1;
	private int mVideoTh1;
	private StringBuilder mResult;
	/**
	 * Set when the activity stops mid-test, so that the next onStart can tell the user the test
	 * was cut short.
	 */
	private boolean bInterrupt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_video_test);
		
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		mOldVideoTh1 = Mmp.CfgGetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1");
		
		ViewGroup layout = (ViewGroup)findViewById(R.id.fl_main); 
		registerForContextMenu(layout);
		mResult = new StringBuilder();
		mDat = new VideoDat(this, layout, dm.widthPixels, dm.heightPixels);
		
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int iAdaptiveVolLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mDat.start(mHighLoad, iAdaptiveVolLevel);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onDestroy() {
		mResult = null;
		if(mDat != null) {
			mDat.term();
			mDat = null;
		}

		super.onDestroy();
	}
	public void testDone(String result) {
		
	}
	@Override
	public void onStop() {
		// The test is terminated here, not paused, so a returning user cannot resume it; onStart
		// then offers only to close.
		if(mDat != null) {
			mDat.term();
			mDat = null;
		}
		bInterrupt = true;
		super.onStop();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(bInterrupt) {
			// Only an OK button is offered, and it closes the screen with RESULT_CANCELED.
			AlertDialog.Builder b = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			b.setMessage(getResources().getString(R.string.justvt_test_interrupted)).create().show();
			bInterrupt = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				// Confirming ends the test and restores the pre-test VideoTh1 before closing.
				// Cancel only dismisses the dialog, and the test keeps running.
				if(mDat != null) {
					mDat.term();
					mDat = null;
				}
				Mmp.CfgSetIntParam(Mmp.EN_MDM_MMP_LOCAL, "VideoTh1", mOldVideoTh1);

				finish();
			}
		}).setNegativeButton(android.R.string.cancel, null);

		b.setMessage(getResources().getString(R.string.justvt_cancel_test)).create().show();
	}
	
	@Override
	public void onFinish(int th, int width, int height) {
		// A zero or negative size appends '?' instead of a rate. Otherwise th is divided by the
		// pixel count, so th = 27648000 at 1280x720 gives 27648000 / 921600 = 30.00fps.
		if(width > 0 && height > 0) {
			mResult.append(width).append('x').append(height).append('\n');
			mResult.append(String.format("%.2f", (float)th / (float)(width * height)));
			mResult.append("fps");
		}
		else {
			mResult.append('?');
		}
		
		if(mHighLoad) {
			mVideoTh1 = th;
			Intent intent = new Intent();
			// setResult comes before finish so that the caller receives the value. The upload and
			// the broadcast still run, because finish only schedules the close.
			intent.putExtra(MainActivity.VIDEO_TH1, mVideoTh1);
			setResult(RESULT_OK, intent);
			finish();
			try {
				// A failed package lookup is only logged, and the broadcast is still sent.
				Mmp.simpleUpload(th, false);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			Intent i = new Intent(MMP_DOWNLOAD_ACTION);
			sendBroadcast(i);
		}
		
	}
}
