/*
 * Static entry point for audio. initialize creates one Audio driver for the application context
 * after Zmf itself is initialized. Each public start, stop and query call forwards to that driver,
 * or logs and fails while it is absent. Events run the other way: recorded and played frames and
 * stop notices go to Zmf, while start and stop requests, start confirmations and errors are
 * broadcast to every registered Callback. The driver and the callback set are static and shared by
 * all callers.
 */
package com.zenrimex.zmf;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import android.content.Context;

/**
 * Static facade over the audio devices; sAudio being non-null is the "initialized" test, as
 * sCapture is in ZmfVideo.
 */
public final class ZmfAudio {
	/**
	 * ZmfAudio callback.
	 */
	public interface Callback {
		public void inputRequestStart(String name, int sampleRate, int channels, int aec, int agc);

		public void inputRequestStop(String name);

		public void inputDidStart(String name, int sampleRate, int channels);

		public void outputRequestStart(String name, int sampleRate, int channels);

		public void outputRequestStop(String name);

		public void outputDidStart(String name, int sampleRate, int channels);

		public void audioErrorOccurred(String err);
	}

	/**
	 * Calling again after success returns 0 and does nothing.
	 */
	public static synchronized int initialize(Context context) {
		if (context == null) {
			logError("android context is null");
			return -1;
		}
		// An existing driver returns before Zmf.initialize, so a repeat call does not touch the
		// engine again.
		if (sAudio != null) {
			return 0;
		}
		// If Zmf fails, sAudio stays null, so every later call keeps failing until initialize
		// succeeds.
		if (Zmf.initialize(context) != 0) {
			return -1;
		}
		logInfo("initialize Audio");
		// The application context, not the caller's, goes into the static driver, so an Activity
		// passed here is not kept alive by it.
		sAudio = Audio.create(context.getApplicationContext());
		return 0;
	}

	public static void addCallback(Callback callback) {
		// Callbacks are held in a HashSet, so adding the same one twice keeps a single entry,
		// which is notified once.
		sCallbacks.add(callback);
	}

	public static void removeCallback(Callback callback) {
		sCallbacks.remove(callback);
	}

	public static int inputStart(String name, int sampleRate, int channels, int aec, int agc) {
		// Every forwarding call repeats this check. The two count queries return 0 and the other
		// calls return -1 while the driver is absent.
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.inputStart(name, sampleRate, channels, aec, agc);
	}

	public static int inputStop(String name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.inputStop(name);
	}

	public static int inputStopAll() {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.inputStopAll();
	}

	public static int inputGetCount() {
		if (sAudio == null) {
			logError("audio not initialized");
			return 0;
		}
		return sAudio.inputGetCount();
	}

	public static int inputGetName(int index, String[] name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.inputGetName(index, name);
	}

	public static int outputStart(String name, int sampleRate, int channels) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.outputStart(name, sampleRate, channels);
	}

	public static int outputStop(String name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.outputStop(name);
	}

	public static int outputStopAll() {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.outputStopAll();
	}

	public static int outputGetCount() {
		if (sAudio == null) {
			logError("audio not initialized");
			return 0;
		}
		return sAudio.outputGetCount();
	}

	public static int outputGetName(int index, String[] name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.outputGetName(index, name);
	}

	public static int outputGetStreamType(String name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return -1;
		}
		return sAudio.outputGetStreamType(name);
	}

	/**
	 * The recorded frames and the frames to play go through the engine.
	 */
	static void onInput(String name, int sampleRate, int channels, ByteBuffer data, int dataSize, int aec, int agc) {
		// Frames bypass the callbacks and go straight to the engine with the aec and agc flags.
		Zmf.onAudioInput(name, sampleRate, channels, data, dataSize, aec, agc);
	}

	static void onInputDidStop(String name) {
		Zmf.onAudioInputDidStop(name);
	}

	static void onOutput(String name, int sampleRate, int channels, ByteBuffer data) {
		Zmf.onAudioOutput(name, sampleRate, channels, data);
	}

	static void onOutputDidStop(String name) {
		Zmf.onAudioOutputDidStop(name);
	}

	/**
	 * Broadcasts in HashSet iteration order, not the order of registration. With no callbacks
	 * nothing happens.
	 */
	static void inputRequestStart(String name, int sampleRate, int channels, int aec, int agc) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		// A callback that adds or removes callbacks during this loop makes the iterator throw
		// ConcurrentModificationException.
		for (Callback callback : sCallbacks) {
			callback.inputRequestStart(name, sampleRate, channels, aec, agc);
		}
	}

	static void inputRequestStop(String name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.inputRequestStop(name);
		}
	}

	static void inputDidStart(String name, int sampleRate, int channels) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.inputDidStart(name, sampleRate, channels);
		}
	}

	static void outputRequestStart(String name, int sampleRate, int channels) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.outputRequestStart(name, sampleRate, channels);
		}
	}

	static void outputRequestStop(String name) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.outputRequestStop(name);
		}
	}

	static void outputDidStart(String name, int sampleRate, int channels) {
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.outputDidStart(name, sampleRate, channels);
		}
	}

	static void audioErrorOccurred(String err) {
		// Before initialize the error text is lost, and only the not-initialized message is
		// logged.
		if (sAudio == null) {
			logError("audio not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.audioErrorOccurred(err);
		}
	}

	// Log error
	public static void logError(String msg) {
		// Both log methods hand the message to the engine's logger at their own level.
		Zmf.zmfLog(Zmf.LOG_ERROR, msg);
	}

	// Log info
	public static void logInfo(String msg) {
		Zmf.zmfLog(Zmf.LOG_INFO, msg);
	}

	/**
	 * Set only by initialize and never cleared in this class.
	 */
	private static Audio sAudio;
	private static Set<Callback> sCallbacks = new HashSet<Callback>();
}
