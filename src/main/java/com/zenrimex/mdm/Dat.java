/*
 * Bridges Java and the native device-test engine. It declares the native start, drive and stop
 * entry points for the audio and video tests, holds one static audio callback and one static video
 * callback, and keeps a few codec and camera options in the private "SP" preferences. Native
 * events arrive in datUpdate as a message code with two ints and an object. Drive events are
 * posted to a Handler and later run the matching native drive call, while result events go
 * straight to the registered callback on the calling thread.
 */
package com.zenrimex.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Java native layer wrapper
 *
 */
class Dat {
	
	/**
	 * Test type codes passed to AdatStart and VdatStart. AudioDat also keeps them as its running
	 * state, where EN_MDM_DAT_NONE means no test.
	 */
	public static final int EN_MDM_DAT_NONE = -1;
	public static final int EN_MDM_ADAT_SPK = 0;
	public static final int EN_MDM_ADAT_AEC = 1;
	public static final int EN_MDM_ADAT_DELAY = 2;
	public static final int EN_MDM_VDAT_HIGH = 3;
	public static final int EN_MDM_VDAT_NORMAL = 4;
	public static final int EN_MDM_VDAT_CPU_LOAD = 6;
	public static final int EN_MDM_MULTI_TASK = 7;
	
	public static final String VDAT_UNIQUE_NAME = "VDAT";

	public static final String PARAM_KEY_ADAT_TEST_FILE = "AdatTestFile";

	/**
	 * Indexes into OPTIONS, used as the key argument of getConfig and setConfig. A key outside 0
	 * to 5 throws ArrayIndexOutOfBoundsException.
	 */
	public static final int CFG_ADAT_CODEC = 0;
	public static final int CFG_VDAT_HIGH_ACODEC = 1;
	public static final int CFG_VDAT_HIGH_VCODEC  = 2;
	public static final int CFG_VDAT_NORMAL_ACODEC = 3;
	public static final int CFG_VDAT_NORMAL_VCODEC = 4;
	public static final int CFG_VDAT_CAPTURE = 5;
	
	private static final String[] OPTIONS = {
		"adatACodec",
		"vdat1ACodec",
		"vdat1VCodec",
		"vdat2ACodec",
		"vdat2VCodec",
		"datCamera"
	};
	
	interface VideoCallback {
		void onVdatStarted(long sessionId);
		void onVdatTest(int width, int height);
		void onVdatProgress(int no, int secs);
		void onVdatFinish(int th, int width, int height);
		void onVdatStat(int th, int width, int height);
	}
	
	interface AudioCallback {
		void onSpeakTest(int iLevel);
		void onSpeakStats(int iOverFlowCnt, int iMaxLevel);
		void onAdatFinish(int iLevel, int iRate, short[] pcm);
		void onAdatAecQuiet(int mute_num, int over_num);
	}
	
	/**
	 * Only one listener of each kind exists, so registering another replaces the first.
	 */
	static VideoCallback sVideoCallback = null;
	static AudioCallback sAudioCallback = null;
	
	public static String getConfig(Context cxt, int key, String dft) {
		// Returns dft when the option was never stored.
		SharedPreferences sp = cxt.getSharedPreferences("SP", Context.MODE_PRIVATE);
		if(sp != null) {
			return sp.getString(OPTIONS[key], dft);
		}
		return dft;
	}
	
	public static void setConfig(Context cxt, int key, String value) {
		SharedPreferences sp = cxt.getSharedPreferences("SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(OPTIONS[key], value);
		// commit writes synchronously, so the value is stored by the time this returns.
		edit.commit();
	}
	
	static void logDebug(String msg) {
	    Log.d("DAT", msg);
	}
	
	private static final int MSG_VDAT_EVENT = 0;
	private static final int MSG_VDAT_TEST = 1;
	private static final int MSG_VDAT_PROGRESS = 2;
	private static final int MSG_VDAT_FINISH = 3;
	private static final int MSG_VDAT_STAT = 4;
	private static final int MSG_VDAT_STARTED = 5;
	private static final int MSG_ADAT_EVENT = 6;
	private static final int MSG_ADAT_SPKTEST = 7;
	private static final int MSG_ADAT_SPKSTATS = 8;
	private static final int MSG_ADAT_FINISH = 9;

	private static final int MSG_ADAT_AEC_QUIET = 10;

	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class. Only
	 * the posted message codes are handled, and the drive calls receive arg1 widened to long.
	 */
	private static Handler sHandler = new Handler(){
		public void handleMessage(Message msg){
			if(msg.what == MSG_VDAT_EVENT)
				VdatCliDrive(msg.arg1);
			else if (msg.what == MSG_ADAT_EVENT)
			    AdatCliDrive(msg.arg1);
			else if (msg.what == MSG_ADAT_AEC_QUIET)
				sAudioCallback.onAdatAecQuiet(msg.arg1, msg.arg2);
		}
	};

	private static void datUpdate(int what, int arg1, int arg2, Object obj) {
		switch(what) {
		case MSG_VDAT_EVENT: {
			// Post message to main thread
			Message msg = new Message();
			// Routing the event through the handler makes VdatCliDrive run later on the handler's
			// thread rather than inside this call.
			msg.what = MSG_VDAT_EVENT;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			sHandler.sendMessage(msg);
		}
		break;
		case MSG_VDAT_TEST:
		    logDebug("VDAT_TEST: " + arg1 + " x " + arg2);
		    sVideoCallback.onVdatTest(arg1, arg2);
		    break;
		case MSG_VDAT_PROGRESS:
		    sVideoCallback.onVdatProgress(arg1, arg2);
		    break;
		case MSG_VDAT_FINISH:
		    // arg2 packs the size, with the width in the high 16 bits and the height in the low
		    // 16. For example, 0x050002D0 gives 1280 x 720.
		    logDebug("VDAT_FINISH: TH=" + arg1 + " " + (arg2 >> 16) + " x " + (arg2 & 0xFFFF));
		    sVideoCallback.onVdatFinish(arg1, (arg2 >> 16), (arg2 & 0xFFFF));
		    break;
		case MSG_VDAT_STAT:
			sVideoCallback.onVdatStat(arg1, (arg2 >> 16), (arg2 & 0xFFFF));
			break;
		case MSG_VDAT_STARTED:
			sVideoCallback.onVdatStarted(arg1);
			break;
		case MSG_ADAT_EVENT: {
			Message msg = new Message();
			msg.what = MSG_ADAT_EVENT;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = obj;
			sHandler.sendMessage(msg);
		}
		break;
		case MSG_ADAT_SPKTEST:
		    logDebug("SPKTEST: " + arg1);
		    sAudioCallback.onSpeakTest(arg1);
		    break;
		case MSG_ADAT_SPKSTATS:
		    logDebug("SPKSTATS: OverFlowCnt=" + arg1 + " iMaxLevel=" + arg2);
		    sAudioCallback.onSpeakStats(arg1, arg2);
		    break;
		case MSG_ADAT_FINISH:
		    logDebug("ADAT_FINISH: SPK=" + arg1 + " RATE=" + arg2);
		    // obj carries the recorded PCM samples as a short array.
		    sAudioCallback.onAdatFinish(arg1, arg2, (short[])obj);
		    break;
		case MSG_ADAT_AEC_QUIET: {
			// Unlike the two other posted events, this one does not copy obj into the message.
			Message msg = new Message();
			msg.what = MSG_ADAT_AEC_QUIET;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			sHandler.sendMessage(msg);
			}
		    break;
		default:
		    break;
		}
	}
	
	static native int CfgSetStrParam(String key, String value);
	
	static native int VdatStart(int mode, int width, int height);
	static native int VdatCliDrive(long inst0);
	static native int VdatStop();
	static native int VdatTest(int durationMs, int fps, String aecMode, String captureId, String aCodec, String vCodec);
	
	static native int AdatStart(int type, int timeout, String aec_mode);
	static native int AdatCliDrive(long inst);
	static native int AdatStop();
	static native int AdatSetMuteDetect(int min_level, int max_time, int min_time);
}
