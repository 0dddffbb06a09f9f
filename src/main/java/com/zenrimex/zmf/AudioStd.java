/*
 * Records and plays 16-bit mono PCM through AudioRecord and AudioTrack, with at most one input and
 * one output active at a time. Each start call builds and starts the platform object, allocates a
 * direct buffer holding 10 ms of samples and launches a worker thread at urgent-audio priority.
 * The input worker reads each block and hands it to ZmfAudio.onInput, while the output worker asks
 * ZmfAudio.onOutput to fill a block and writes it to the track. Stop calls clear a volatile flag,
 * drop the field reference and wait briefly, leaving the worker to stop and release its platform
 * object. On Jelly Bean and later the recorder's session id is reused when the track is created.
 */
package com.zenrimex.zmf;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioStd extends Audio {
    AudioStd(Context context) {
        ZmfAudio.logInfo("Use Java Audio");

        _audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressLint("NewApi")
    @Override
    int inputStart(String deviceId, int sampleRate, int channels, int aec, int agc) {
        // A second input is refused until inputStop has cleared both _recording and _record.
        if (_recording || _record != null) {
            ZmfAudio.logError("audio input already start!");
            return -1;
        }

        _micRateHz = (sampleRate > 0) ? sampleRate : 16000;
        int bufferSize = AudioRecord.getMinBufferSize(_micRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bufferSize *= 2;
        }
        // The source comes from the device name through inputGetAudioSource, so a name missing
        // from _micName passes -1 as the source.
        _record = new AudioRecord(inputGetAudioSource(deviceId), _micRateHz, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // Effects attach to the recorder's session, whose id is kept in _sessionId for
        // outputStart; each effect is set from its flag (non-zero enables) only when the device
        // offers it and create returns non-null, otherwise no effect object is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _sessionId = _record.getAudioSessionId();
            if (AutomaticGainControl.isAvailable()) {
                _AGC = AutomaticGainControl.create(_sessionId);
                if (_AGC != null) {
                    ZmfAudio.logInfo("OS AGC default " + _AGC.getEnabled());
                    if (agc != 0) {
                        _AGC.setEnabled(true);
                    } else {
                        _AGC.setEnabled(false);
                    }
                }
            }
            if (AcousticEchoCanceler.isAvailable()) {
                _AEC = AcousticEchoCanceler.create(_sessionId);
                if (_AEC != null) {
                    ZmfAudio.logInfo("OS AEC default " + _AEC.getEnabled());
                    if (aec != 0) {
                        _AEC.setEnabled(true);
                    } else {
                        _AEC.setEnabled(false);
                    }
                }
            }
        }

        // The state is checked only after the effects were created. On failure the recorder and
        // effects are released and every field is cleared so a later inputStart is not refused as
        // already started.
        if (_record.getState() != AudioRecord.STATE_INITIALIZED) {
            _record.release();
            _record = null;
            releaseEffects();
            return -1;
        }
        _micId = deviceId;
        _record.startRecording();
        // Holds 10 ms of samples: rate/100 samples times 2 bytes, so 16000 Hz gives 160 samples or
        // 320 bytes; integer division drops a remainder, e.g. 22050 Hz gives 220 samples, 440
        // bytes.
        _micBuffer = ByteBuffer.allocateDirect(_micRateHz / 100 * 2).order(ByteOrder.nativeOrder());
        _recording = true;
        // The thread keeps its own reference, taken before it starts, because inputStop nulls
        // _record. Stopping and releasing the recorder is left to this thread.
        final AudioRecord record = _record;
        _micThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception e) {
                    ZmfAudio.logError("Set record thread priority failed: " + e.getMessage());
                }
                // Each pass rewinds the shared buffer, fills it with one block and passes it on
                // with the device id and rate; the loop ends at the first check after inputStop
                // clears _recording.
                while (_recording) {
                    record.read((ByteBuffer) ((Buffer) _micBuffer).rewind(), _micBuffer.capacity());
                    ZmfAudio.onInput(_micId, _micRateHz, 1, _micBuffer, 0, 0, 0);
                }
                record.stop();
                record.release();
            }
        });
        _micThread.start();
        return 0;
    }

    @Override
    int inputStop(String deviceId) {
        // Refuses when nothing records or deviceId differs from the id given to inputStart.
        if (!_recording) {
            return -1;
        }
        if (_micId == null || !_micId.equals(deviceId)) {
            return -1;
        }
        // Clearing the flag first lets the worker leave its loop; effects are released here, while
        // the worker stops and releases the recorder itself.
        _recording = false;
        _sessionId = 0;
        _record = null;
        releaseEffects();
        try {
            // Waits at most 100 ms; if the worker is still inside read, the stop is reported
            // anyway and that thread finishes its cleanup later.
            _micThread.join(100);
        } catch (InterruptedException e) {
            ZmfAudio.logError("AudioRecord Thread join failed: " + e.getMessage());
        }
        _micThread = null;
        ZmfAudio.onInputDidStop(deviceId);
        return 0;
    }

    private void releaseEffects() {
        if (_AEC != null) {
            _AEC.release();
            _AEC = null;
        }
        if (_AGC != null) {
            _AGC.release();
            _AGC = null;
        }
    }

    @Override
    int inputStopAll() {
        // Returns 0 rather than -1 when no input runs, so calling it with nothing started is not
        // an error.
        if (!_recording || _micId == null) {
            return 0;
        }
        return inputStop(_micId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    int outputStart(String deviceId, int sampleRate, int channels) {
        if (_playing || _track != null) {
            ZmfAudio.logError("audio output already start!");
            return -1;
        }

        int rateHz = (sampleRate > 0) ? sampleRate : 16000;
        // From Jelly Bean MR1 on, the device's reported output rate replaces the requested one
        // whenever the property is present; a non-numeric value would make parseInt throw
        // NumberFormatException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String property = _audioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (property != null) {
                rateHz = Integer.parseInt(property);
            }
        }
        int bufferSize = AudioTrack.getMinBufferSize(rateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bufferSize *= 2;
        }
        _spkRateHz = rateHz;
        // The track joins _sessionId, which is the recorder's session only while an input started
        // earlier is still running, since inputStop resets it to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _track = new AudioTrack(outputGetStreamType(deviceId), rateHz, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM, _sessionId);
        } else {
            _track = new AudioTrack(outputGetStreamType(deviceId), rateHz, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        // A track that failed to initialize is released, as play() would throw on it.
        if (_track.getState() != AudioTrack.STATE_INITIALIZED) {
            _track.release();
            _track = null;
            return -1;
        }
        _spkId = deviceId;
        _track.play();
        // Sized as in inputStart: 10 ms at the chosen rate, e.g. 48000 Hz gives 480 samples or 960
        // bytes.
        _spkBuffer = ByteBuffer.allocateDirect(_spkRateHz / 100 * 2).order(ByteOrder.nativeOrder());
        // Without a backing array, writes go through _spkTmpBuf, which is kept across starts and
        // replaced only when too small for the new capacity.
        if (!_spkBuffer.hasArray() && (_spkTmpBuf == null || _spkTmpBuf.length < _spkBuffer.capacity()))
            _spkTmpBuf = new byte[_spkBuffer.capacity()];
        _playing = true;
        // A local reference is taken before the thread starts because outputStop nulls _track
        // while this thread still owns stopping and releasing it.
        final AudioTrack track = _track;
        _spkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                } catch (Exception e) {
                    ZmfAudio.logError("Set play thread priority failed: " + e.getMessage());
                }
                boolean errinfo = true;
                // A write error code or exception sets errinfo false and ends this thread without
                // clearing _playing, so outputStop is still needed before outputStart will accept
                // a new output.
                while (_playing && errinfo) {
                    ZmfAudio.onOutput(_spkId, _spkRateHz, 1, _spkBuffer);
                    try {
                        // Writes until the whole block is taken, adding each returned count to
                        // written so a partial write resumes at the next offset; stopping or an
                        // error ends it early.
                        for (int written = 0; errinfo && _playing && written < _spkBuffer.capacity();) {
                            int n;
                            if (_spkBuffer.hasArray()) {
                                n = track.write(_spkBuffer.array(), _spkBuffer.arrayOffset() + written, _spkBuffer.capacity() - written);
                            } else {
                                ((Buffer) _spkBuffer).rewind();
                                _spkBuffer.get(_spkTmpBuf, 0, _spkBuffer.capacity());
                                n = track.write(_spkTmpBuf, written, _spkBuffer.capacity() - written);
                            }
                            switch (n) {
                                case AudioTrack.ERROR_INVALID_OPERATION:
                                    ZmfAudio.logError("Invalid AudioTrack.write()");
                                    errinfo = false;
                                    break;
                                case AudioTrack.ERROR_BAD_VALUE:
                                    ZmfAudio.logError("Bad arguments to AudioTrack.write()");
                                    errinfo = false;
                                    break;
                                default:
                                    written += n;
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        ZmfAudio.logError("AudioTrack write failed: " + e.getMessage());
                        errinfo = false;
                    }
                }
                // Stop is tried only on an initialized track not already stopped, and a failure is
                // logged so release still runs.
                if (track.getState() != AudioTrack.STATE_UNINITIALIZED && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    try {
                        track.stop();
                    } catch (IllegalStateException e) {
                        ZmfAudio.logError("AudioTrack stop failed: " + e.getMessage());
                    }
                }
                track.release();
            }
        });
        _spkThread.start();
        return 0;
    }

    @Override
    int outputStop(String deviceId) {
        if (!_playing) {
            return -1;
        }
        if (_spkId == null || !_spkId.equals(deviceId)) {
            return -1;
        }
        // Unlike inputStop, _sessionId is kept; the worker stops and releases the track it holds,
        // and the join waits at most 100 ms.
        _playing = false;
        _track = null;
        try {
            _spkThread.join(100);
        } catch (InterruptedException e) {
            ZmfAudio.logError("AudioTrack Thread join failed: " + e.getMessage());
        }
        _spkThread = null;
        ZmfAudio.onOutputDidStop(deviceId);
        return 0;
    }

    @Override
    int outputStopAll() {
        if (!_playing || _spkId == null) {
            return 0;
        }
        return outputStop(_spkId);
    }

    private AudioManager _audioMgr;
    private AudioRecord _record;
    private AudioTrack _track;
    private AcousticEchoCanceler _AEC;
    private AutomaticGainControl _AGC;

    /**
     * Volatile because each flag is written by a stop method and read by its worker thread's loop.
     */
    private volatile boolean _recording;
    private String _micId;
    private ByteBuffer _micBuffer;
    private Thread _micThread;
    private int _micRateHz;
    private volatile boolean _playing;
    private String _spkId;
    private ByteBuffer _spkBuffer;
    private byte[] _spkTmpBuf;
    private Thread _spkThread;
    private int _spkRateHz;
    private int _sessionId;
}
