/*
 * Maps fixed device names to Android output stream types and recorder audio sources, and defines
 * the start and stop operations a backend implements; create always returns the AudioStd backend.
 * Each lookup searches a name table and uses the position found to index the matching value table,
 * so each name table and its value table must keep the same order and length.
 */
package com.zenrimex.zmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

abstract class Audio {
    /**
     * Parallel to _spkName by position: entry i here is the stream type for the name at entry i
     * there.
     */
    static final int[] _spkStream = { AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_DTMF };
    static final String[] _spkName = { "STREAM_VOICE_CALL", "STREAM_SYSTEM", "STREAM_RING",
            "STREAM_MUSIC", "STREAM_ALARM", "STREAM_NOTIFICATION", "STREAM_DTMF" };

    @SuppressLint("InlinedApi")
    static final int[] _micSource;
    static final String[] _micName = { "DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK", "VOICE_CALL",
            "CAMCORDER", "VOICE_RECOGNITION", "VOICE_COMMUNICATION" };
    static {
        _micSource = new int[] { MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_UPLINK, MediaRecorder.AudioSource.VOICE_DOWNLINK, MediaRecorder.AudioSource.VOICE_CALL,
                MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.VOICE_COMMUNICATION };
    }

    static Audio create(Context context) {
        return new AudioStd(context);
    }

    int outputGetCount() {
        return _spkName.length;
    }

    /**
     * Writes the same name into name[0] and name[1], so the caller's array needs at least two
     * slots; index must lie in 0 to outputGetCount()-1 or the table access throws
     * ArrayIndexOutOfBoundsException.
     */
    int outputGetName(int index, String[] name) {
        name[1] = name[0] = _spkName[index];
        return 0;
    }

    /**
     * Exact, case-sensitive match: "STREAM_MUSIC" stops at index 3 and returns
     * AudioManager.STREAM_MUSIC, while an unknown or null name runs past the end and yields -1.
     */
    int outputGetStreamType(String deviceId) {
        int index;
        for (index = 0; index < _spkName.length; ++index)
            if (_spkName[index].equals(deviceId))
                break;
        return index == _spkName.length ? -1 : _spkStream[index];
    }

    abstract int inputStart(String deviceId, int sampleRate, int channels, int aec, int agc);

    abstract int inputStop(String deviceId);

    abstract int inputStopAll();

    int inputGetCount() {
        return _micName.length;
    }

    int inputGetName(int index, String[] name) {
        name[1] = name[0] = _micName[index];
        return 0;
    }

    /**
     * Same search over the input tables: "MIC" gives MediaRecorder.AudioSource.MIC, an unknown or
     * null name gives -1.
     */
    int inputGetAudioSource(String deviceId) {
        int index;
        for (index = 0; index < _micName.length; ++index)
            if (_micName[index].equals(deviceId))
                break;
        return index == _micName.length ? -1 : _micSource[index];
    }

    abstract int outputStart(String deviceId, int sampleRate, int channels);

    abstract int outputStop(String deviceId);

    abstract int outputStopAll();
}
