/*
 * Drives the native speaker and echo-cancellation tests. A start method opens the platform audio
 * output and input through ZmfAudio, turns the loudspeaker on and asks Dat to start the native
 * test. Dat later calls back here with levels and the final result, and these are forwarded to the
 * owner's Callback. The device ids chosen at start are kept in static fields so that stop closes
 * the same streams.
 */
package com.zenrimex.mdm;

import android.content.Context;
import android.media.AudioManager;

import com.zenrimex.zmf.ZmfAudio;

/**
 * Runs one native audio test at a time. mDatRunning is EN_MDM_DAT_NONE when idle, and start calls
 * made while a test runs are ignored.
 */
class AudioDat implements Dat.AudioCallback {
	interface Callback {
		void onSpeakLevel(int iLevel);
		void onFinish(int iLevel, int iRate, short[] pcm);
		void onAecQuiet(int mute_num, int over_num);
	}
	
	static String sAudioInputId;
	static String sAudioOutputId;

	private Context mContext = null;
	private int mDatRunning = Dat.EN_MDM_DAT_NONE;
	private Callback mCallback = null;
	
	public AudioDat(Context cxt, Callback callback) {
		mContext = cxt;
		mCallback = callback;
		
		// Dat has a single static audio callback slot, so each new instance takes it over and only
		// the latest AudioDat receives native audio events.
		Dat.sAudioCallback = this;

		String pcm_file = cxt.getString(R.string.justvt_pcm_file_name);
		// Points the native test-file parameter at the app assets, using a file name taken from a
		// string resource.
		Dat.CfgSetStrParam(Dat.PARAM_KEY_ADAT_TEST_FILE, "asset://" + pcm_file);
	}
	
	public void testSpeak() {
		if(mDatRunning == Dat.EN_MDM_DAT_NONE) {
			mDatRunning = Dat.EN_MDM_ADAT_SPK;
			// OS echo cancellation is requested only when the AEC mode is exactly "OS".
			audioDeviceStart(Mmp.mAudioPlayMode, Mmp.mAudioRecMode, Mmp.mAecMode.equals("OS"));
			setLoudspeaker(mContext, true);
			Dat.AdatStart(mDatRunning, 5000, Mmp.mAecMode);
		}
	}
	
	public void testAec(int testTime) {
		if(mDatRunning == Dat.EN_MDM_DAT_NONE) {
			mDatRunning = Dat.EN_MDM_ADAT_AEC;
			audioDeviceStart(Mmp.mAudioPlayMode, Mmp.mAudioRecMode, Mmp.mAecMode.equals("OS"));
			setLoudspeaker(mContext, true);
			// Half of testTime goes to the native mute detector as its second argument, so 8000
			// becomes 4000.
			Dat.AdatSetMuteDetect(400, testTime/2, 100);
			Dat.AdatStart(mDatRunning, 10000, Mmp.mAecMode);
		}
	}
	public void stop() {
		if(mDatRunning != Dat.EN_MDM_DAT_NONE) {
			audioDeviceStop();
			Dat.AdatStop();
			mDatRunning = Dat.EN_MDM_DAT_NONE;
		}
	}
	
	public void term() {
		stop();
	}

	@Override
	public void onSpeakStats(int iOverFlowCnt, int iMaxLevel) {
		
	}

	@Override
	public void onSpeakTest(int iLevel) {
		AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if(audioMgr != null) {
			int streamType = ZmfAudio.outputGetStreamType(sAudioOutputId);
			int maxVolume = audioMgr.getStreamMaxVolume(streamType);
			// The level is a percentage of the stream's maximum: level 60 with a maximum of 15
			// sets 15 * 60 / 100 = 9.
			audioMgr.setStreamVolume(streamType, (int)(maxVolume * iLevel / 100.0f), 0);
		}
		mCallback.onSpeakLevel(iLevel);
	}

	@Override
	public void onAdatFinish(int iLevel, int iRate, short[] pcm) {
		// Stops first so mDatRunning is back at EN_MDM_DAT_NONE and the callback can start another
		// test.
		stop();
		mCallback.onFinish(iLevel, iRate, pcm);
	}
	@Override
	public void onAdatAecQuiet(int mute_num, int over_num) {
		mCallback.onAecQuiet(mute_num, over_num);
	}

	public static void audioDeviceStart(String play, String mic, boolean osAEC) 
	{
		// The names SYS and MUSIC map to platform stream names, and any other value is passed
		// through unchanged as the id. Output and input both open at 16000 Hz with one channel.
		if (play.equals("SYS")) {
			sAudioOutputId = "STREAM_VOICE_CALL";
		}
		else if (play.equals("MUSIC")) {
			sAudioOutputId = "STREAM_MUSIC";
		}
		else {
			sAudioOutputId = play;
		}
		ZmfAudio.outputStart(sAudioOutputId, 16000, 1);
		
		int aecMode;
		if (osAEC) {
			aecMode = -1;
		}
		else {
			aecMode = 0;
		}
		
		// For the microphone, SYS maps to MIC and VoIP to VOICE_COMMUNICATION, and any other value
		// is passed through.
		if (mic.equals("SYS")) {
			sAudioInputId = "MIC";
		}
		else if (mic.equals("VoIP")) {
			sAudioInputId = "VOICE_COMMUNICATION";
		}
		else {
			sAudioInputId = mic;
		}
		ZmfAudio.inputStart(sAudioInputId, 16000, 1, aecMode, -1);
	}
	
	/**
	 * Uses the ids stored by the last audioDeviceStart, so it has to follow a start.
	 */
	public static void audioDeviceStop() {
		ZmfAudio.outputStop(sAudioOutputId);
		ZmfAudio.inputStop(sAudioInputId);
	}
	
	public static void setLoudspeaker(Context cxt, boolean enable) {
		AudioManager audioMgr = (AudioManager)cxt.getSystemService(Context.AUDIO_SERVICE);
		if(audioMgr != null) {
			audioMgr.setSpeakerphoneOn(enable);
		}
	}
}
