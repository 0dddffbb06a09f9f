/*
 * Holds the device's media parameters as static state. init derives screen figures from the
 * display and loads stored settings from SharedPreferences, confirm saves them back and pushes
 * most of them into the native local profile, and simpleUpload or upload hands the profile to the
 * native uploader. The native side keeps local, remote and manual profiles, chosen by the
 * EN_MDM_MMP constants. init has to run first, since the other methods read the fields and the app
 * tag it sets.
 */
package com.zenrimex.mdm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

public class Mmp {
	public static final int EN_MDM_MMP_LOCAL = 0x0;
	public static final int EN_MDM_MMP_REMOTE = 0x1;
	public static final int EN_MDM_MMP_MANUAL = 0x2;
	
	/**
	 * Shared by every caller; the strings stay null until init runs.
	 */
	public static String mAudioMode;
	public static String mAudioPlayMode;
	public static String mAudioRecMode;
	public static String mAecMode;
	public static int mVideoTh1;
	public static int mVideoTh2;
	public static int mSpkVol;
	public static int mScrArea;
	public static int mResRatiox100;
	public static int mScrSizex10;
	
	/**
	 * App tag passed to upload and download. init replaces the 0 with the package versionCode.
	 */
	private static String _app = "JustVT-0";
	
	public static void init(Activity activity, SharedPreferences sp) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		mScrArea = dm.widthPixels * dm.heightPixels;
		// Divides the long side by the short side and multiplies by 100, so orientation does not
		// matter: 1920x1080 gives 192000 / 1080 = 177.
		if (dm.widthPixels > dm.heightPixels) {
			mResRatiox100 = dm.widthPixels * 100 / dm.heightPixels;
		} else {
			mResRatiox100 = dm.heightPixels * 100 / dm.widthPixels;
		}
		
		// A reported dpi that differs from densityDpi by 120 or more is replaced by densityDpi.
		double xdpi = (Math.abs(dm.densityDpi - dm.xdpi) >= 120) ? dm.densityDpi : dm.xdpi;
		double ydpi = (Math.abs(dm.densityDpi - dm.ydpi) >= 120) ? dm.densityDpi : dm.ydpi;
		
		// Stores the diagonal in inches times 10, truncated: 1080x1920 at 400 dpi gives sqrt(2.7^2
		// + 4.8^2) = 5.507, stored as 55.
		double x = Math.pow(dm.widthPixels/xdpi, 2);
		double y = Math.pow(dm.heightPixels/ydpi, 2);
		mScrSizex10 = (int) (Math.sqrt(x + y)*10);
		
		mSpkVol = sp.getInt("SpkVol", 100);
		// Release strings are compared as text, so "4.4.4" takes the first branch, "4.3" the
		// second and "4.1" the last.
		if(Build.VERSION.RELEASE.compareTo("4.4.2") >= 0) {
			mAudioMode = sp.getString("AudioMode", "SYS");
			mAudioRecMode = sp.getString("AudioRecMode", "SYS");
		}
		else if(Build.VERSION.RELEASE.compareTo("4.2") > 0) {
			mAudioMode = sp.getString("AudioMode", "VoIP");
			mAudioRecMode = sp.getString("AudioRecMode", "VoIP");
		}
		else {
			mAudioMode = sp.getString("AudioMode", "SYS");
			mAudioRecMode = sp.getString("AudioRecMode", "SYS");
		}
		mAudioPlayMode = sp.getString("AudioPlayMode", "SYS");
		mAecMode = sp.getString("AecMode", "SDE");
		// Stored values win over the computed ones, which serve only as defaults. The pixel area
		// is kept under the key ScrRes.
		mResRatiox100 = sp.getInt("ResRatiox100", mResRatiox100);
		mScrSizex10 = sp.getInt("ScrSizex10", mScrSizex10);

		mVideoTh1 = sp.getInt("VideoTh1", 0);
		mVideoTh2 = sp.getInt("VideoTh2", 0);
		mScrArea = sp.getInt("ScrRes", mScrArea);
		
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			_app = "JustVT-" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SpkVol, VideoTh1 and VideoTh2 are saved to preferences but are not written into the native
	 * profile here.
	 */
	public static void confirm(SharedPreferences.Editor editor) {
		editor.putInt("SpkVol", mSpkVol);
		editor.putString("AudioMode", mAudioMode);
		editor.putString("AudioRecMode", mAudioRecMode);
		editor.putString("AudioPlayMode", mAudioPlayMode);
		editor.putString("AecMode", mAecMode);
		editor.putInt("ResRatiox100", mResRatiox100);
		editor.putInt("ScrSizex10", mScrSizex10);
		editor.putInt("VideoTh1", mVideoTh1);
		editor.putInt("VideoTh2", mVideoTh2);
		editor.putInt("ScrRes", mScrArea);
		editor.commit();
		
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioMode", mAudioMode);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioRecMode", mAudioRecMode);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioPlayMode", mAudioPlayMode);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AecMode", mAecMode);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ResRatiox100", mResRatiox100);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ScrSizex10", mScrSizex10);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ScrRes", mScrArea);
	}
	
	/**
	 * True once simpleUpload has stamped the local profile with Version 31.
	 */
	public static boolean completed() {
		return CfgGetIntParam(EN_MDM_MMP_LOCAL, "Version") == 31;
	}
	
	public static String simpleUpload(int th1, boolean force) throws PackageManager.NameNotFoundException {
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ResRatiox100", mResRatiox100);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ScrSizex10", mScrSizex10);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "ScrRes", mScrArea);
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "VideoTh1", th1);
		// Sets VideoTh2 10% above VideoTh1, truncated, so 95 gives 104.
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "VideoTh2", (int)(th1*1.1));
		CfgSetIntParam(EN_MDM_MMP_LOCAL, "Version", 31);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioMode", mAudioMode);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioRecMode", mAudioRecMode);
		CfgSetStrParam(EN_MDM_MMP_LOCAL, "AudioPlayMode", mAudioPlayMode);
		// The same audio modes are also copied into the remote and manual profiles.
		CfgSetStrParam(EN_MDM_MMP_REMOTE,"AudioMode", mAudioMode);
		CfgSetStrParam(EN_MDM_MMP_REMOTE,"AudioRecMode", mAudioRecMode);
		CfgSetStrParam(EN_MDM_MMP_REMOTE,"AudioPlayMode", mAudioPlayMode);
		CfgSetStrParam(EN_MDM_MMP_MANUAL,"AudioMode", mAudioMode);
		CfgSetStrParam(EN_MDM_MMP_MANUAL,"AudioRecMode", mAudioRecMode);
		CfgSetStrParam(EN_MDM_MMP_MANUAL,"AudioPlayMode", mAudioPlayMode);
		int ret = MmpUpload(_app, force, true);
		String result;
		// Native codes map to text: 0 is ok, -2 existed, -3 timeout, and any other value failed.
		switch(ret){
		case 0: {result = "ok";} break;
		case -2: {result = "existed";} break;
		case -3: {result = "timeout";} break;
		default: {result = "failed";}break;
		}
		return result;
	}
	
	public static String upload(boolean force) {

		String result = null;
		// Each check compares the native local value with its Java field. When several differ, the
		// last mismatch sets the message, and any mismatch skips the upload.
		if(CfgGetIntParam(EN_MDM_MMP_LOCAL, "SpkVol") != mSpkVol) {
			result = "SpkVol error";
		}
		if(CfgGetIntParam(EN_MDM_MMP_LOCAL, "VideoTh1") != mVideoTh1) {
			result = "VideoTh1 error";
		}
		if(CfgGetIntParam(EN_MDM_MMP_LOCAL, "VideoTh2") != mVideoTh2) {
			result = "VideoTh2 error";
		}
		
		if(result == null) {
			int ret = MmpUpload(_app, force, true);
			switch(ret){
			case 0: {result = "ok";} break;
			case -2: {result = "existed";} break;
			case -3: {result = "timeout";} break;
			default: {result = "failed";}break;
			}
		}
				
		// The remote profile's version is appended to whichever result was chosen.
		return result + "\n version=" + CfgGetIntParam(EN_MDM_MMP_REMOTE, "Version");
	}
	
	public static int download() {
		// Returns the native download code unchanged, always with force set.
		return MmpDownload(_app, true);
	}
	
	private static native String MmpGetStr(int type);
	private static native int CfgSetStrParam(int type, String key, String value);
	public static native int CfgGetIntParam(int type, String key);
	public static native int CfgSetIntParam(int type, String key, int value);
	private static native int MmpUpload(String sApp, boolean bForce, boolean bSync2Server);
	private static native int MmpDownload(String sApp, boolean bForce);
}
