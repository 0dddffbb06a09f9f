/*
 * Connects a native media engine with the Java ZmfAudio and ZmfVideo classes. The native methods
 * declared here cover audio samples, video frames, pixel conversion and logging, and the static
 * wrappers forward device queries and controls to ZmfAudio and ZmfVideo. Each event method packs
 * its arguments into a JSONObject under the public key constants and passes it to sendMessage for
 * registered ZmfObserver instances. It then posts the same call to ZmfAudio or ZmfVideo on
 * _handler's thread. initialize and terminate keep a reference count, so the native engine starts
 * on the first call and stops on the last.
 */
package com.zenrimex.zmf;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares one handler, one observer map and one reference
 * count.
 */
public final class Zmf {
    /**
     * Priority values passed as prio to zmfLog; this class uses LOG_DEBUG for render event traces
     * and LOG_ERROR for failures.
     */
    final static int LOG_DEBUG = 0;
    final static int LOG_INFO = 1;
    final static int LOG_WARN = 2;
    final static int LOG_ERROR = 3;

    /**
     * Keys under which the event methods store their arguments in the JSONObject handed to
     * observers; for example, audio output events put the output name under AudioOutput.
     */
    public final static String AudioOutput = "AudioOutput";
    public final static String SamplingRate = "SamplingRate";
    public final static String ChannelNumber = "ChannelNumber";
    public final static String AcousticEchoCancel = "AcousticEchoCancel";
    public final static String AutoGainControl = "AutoGainControl";
    public final static String AudioInput = "AudioInput";
    public final static String Window = "Window";
    public final static String SourceType = "SourceType";
    public final static String Render = "Render";
    public final static String Capture = "Capture";
    public final static String Width = "Width";
    public final static String Height = "Height";
    public final static String FrameRate = "FrameRate";
    public final static String Face = "Face";
    public final static String AudioError  = "AudioError";
    public static final String VideoError  = "VideoError";

    /**
     * Event codes passed as name to ZmfObserver.handleNotification. The audio codes run from 1 to
     * 7 and the video codes lie between 20 and 30, with VideoCaptureRequestChange (23) declared
     * last, so declaration order does not match numeric order.
     */
    public static final int AudioInputRequestStart = 1;
    public static final int AudioInputRequestStop = 2;
    public static final int AudioInputDidStart = 3;
    public static final int AudioOutputRequestStart = 4;
    public static final int AudioOutputRequestStop = 5;
    public static final int AudioOutputDidStart = 6;
    public static final int AudioErrorOccurred = 7;
    public static final int VideoCaptureRequestStart = 20;
    public static final int VideoCaptureRequestStop = 21;
    public static final int VideoCaptureDidStart = 22;
    public static final int VideoRenderRequestAdd = 25;
    public static final int VideoRenderDidReceive = 26;
    public static final int VideoRenderDidStart = 27;
    public static final int VideoRenderDidResize = 28;
    public static final int VideoRenderRequestRemove = 29;
    public static final int VideoErrorOccurred = 30;
    public static final int VideoCaptureRequestChange = 23;

    /**
     * Each flag is a single bit, so both can be set together: ENHANCE_BRIGHTNESS |
     * ENHANCE_CONTRAST gives 0x03.
     */
    final static int ENHANCE_BRIGHTNESS = 0x01;
    final static int ENHANCE_CONTRAST = 0x02;
    /**
     * Pixel format identifiers numbered 0 through 15 without gaps, each value distinct.
     */
    final static int PIXEL_AUTO = 0;
    final static int PIXEL_I420 = 1;
    final static int PIXEL_IYUV = 2;
    final static int PIXEL_RGB24 = 3;
    final static int PIXEL_ABGR = 4;
    final static int PIXEL_ARGB = 5;
    final static int PIXEL_ARGB4444 = 6;
    final static int PIXEL_RGB565 = 7;
    final static int PIXEL_ARGB1555 = 8;
    final static int PIXEL_YUY2 = 9;
    final static int PIXEL_YV12 = 10;
    final static int PIXEL_UYVY = 11;
    final static int PIXEL_MJPG = 12;
    final static int PIXEL_NV21 = 13;
    final static int PIXEL_NV12 = 14;
    final static int PIXEL_BGRA = 15;

    /**
     * Number of initialize calls not yet matched by terminate; in this class it is read and
     * changed only inside the two synchronized static methods, which lock on the Zmf class.
     */
    static int _refCount = 0;

    /**
     * zmfInitialize receives the app's native library directory and the SDK level; here it is
     * called only from initialize, and zmfTerminate only from terminate.
     */
    private static native int zmfInitialize(String libraryDir, int sdkVersion);
    private static native int zmfTerminate();
    static native void onAudioInput(String input, int sampleRate, int numberOfChannels, ByteBuffer data, int dataSize, int echoCancellation, int autoGainControl);
    static native void onAudioInputDidStop(String input);
    static native void onAudioOutput(String output, int sampleRate, int numberOfChannels, ByteBuffer data);
    static native void onAudioOutputDidStop(String output);
    static native void zmfLog(int prio, String log);
    static native int videoRenderAddCallback(ZmfVideo.RenderCallback callback);
    static native int videoRenderRemoveCallback(int handle);
    static native void onVideoCapture(String capture, int face, int angle, int outAngle, int width, int height, ByteBuffer data);
    static native void onVideoCaptureDidStop(String capture);
    static native void onVideoRender(String render, int format, int width, int height, int angle, int mirror, ByteBuffer data);
    static native int convertToI420(ByteBuffer dst, int format, byte[] src, int width, int height, int rotation);
    static native int convertFromI420(ByteBuffer dst, int format, ByteBuffer src, int width, int height);
    static native int onCaptureEnhance(ByteBuffer data, ByteBuffer correctBuffer, int mask, int width, int height, int[] brightnessCounter, double[] gammaChange, double[] average, boolean[] isGammaInit);

    /**
     * These audio wrappers add no logic and return ZmfAudio's result unchanged.
     */
    private static int audioInputGetCount() {
        return ZmfAudio.inputGetCount();
    }

    /**
     * Allocates a two-slot array for ZmfAudio.inputGetName to fill in place; any slot left unset
     * stays null.
     */
    private static String[] audioInputGetName(int index) {
        String[] rv = new String[2];
        ZmfAudio.inputGetName(index, rv);
        return rv;
    }

    private static int audioInputStart(String input, int samplingRate, int channelNum, int aec, int agc) {
        return ZmfAudio.inputStart(input, samplingRate, channelNum, aec, agc);
    }

    private static int audioInputStop(String input) {
        return ZmfAudio.inputStop(input);
    }

    private static int audioInputStopAll() {
        return ZmfAudio.inputStopAll();
    }

    /**
     * Tells observers about the start request and then passes the same arguments to ZmfAudio. Both
     * go through _handler.post, and sendMessage posts first, so on the handler thread observers
     * see the event before ZmfAudio.inputRequestStart runs.
     */
    private static void audioInputRequestStart(final String input, final int samplingRate, final int channelNum, final int aec, final int agc) {
        // A JSONException here skips only the observer message; the post below still runs, so
        // ZmfAudio gets the request even when observers do not.
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioInput, input);
            obj.put(SamplingRate, samplingRate);
            obj.put(ChannelNumber, channelNum);
            obj.put(AcousticEchoCancel, aec);
            obj.put(AutoGainControl, agc);
            sendMessage(AudioInputRequestStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        // Runs later on the handler's Looper thread, so this method returns before ZmfAudio sees
        // the request.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.inputRequestStart(input, samplingRate, channelNum, aec, agc);
            }
        });
    }

    /**
     * Same two-step pattern as the start request, with the message carrying only the input name.
     */
    private static void audioInputRequestStop(final String input) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioInput, input);
            sendMessage(AudioInputRequestStop, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.inputRequestStop(input);
            }
        });
    }

    /**
     * Reports a started input with its sampling rate and channel count, first to observers and
     * then to ZmfAudio.inputDidStart.
     */
    private static void audioInputDidStart(final String input, final int samplingRate, final int channelNum) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioInput, input);
            obj.put(SamplingRate, samplingRate);
            obj.put(ChannelNumber, channelNum);
            sendMessage(AudioInputDidStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.inputDidStart(input, samplingRate, channelNum);
            }
        });
    }

    /**
     * Output wrappers mirror the input ones and return ZmfAudio's result unchanged.
     */
    private static int audioOutputGetCount() {
        return ZmfAudio.outputGetCount();
    }

    /**
     * As with input names, a two-slot array filled in place by ZmfAudio.outputGetName, with unset
     * slots left null.
     */
    private static String[] audioOutputGetName(int index) {
        String[] rv = new String[2];
        ZmfAudio.outputGetName(index, rv);
        return rv;
    }

    private static int audioOutputStart(String output, int samplingRate, int channelNum) {
        return ZmfAudio.outputStart(output, samplingRate, channelNum);
    }

    private static int audioOutputStop(String output) {
        return ZmfAudio.outputStop(output);
    }

    private static int audioOutputStopAll() {
        return ZmfAudio.outputStopAll();
    }

    /**
     * Output counterpart of audioInputRequestStart; the message carries only the output name, rate
     * and channel count, with no echo-cancel or gain keys.
     */
    private static void audioOutputRequestStart(final String output, final int samplingRate, final int channelNum) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioOutput, output);
            obj.put(SamplingRate, samplingRate);
            obj.put(ChannelNumber, channelNum);
            sendMessage(AudioOutputRequestStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.outputRequestStart(output, samplingRate, channelNum);
            }
        });
    }

    /**
     * Stop request for one output: observers get the output name, then ZmfAudio.outputRequestStop
     * is posted.
     */
    private static void audioOutputRequestStop(final String output) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioOutput, output);
            sendMessage(AudioOutputRequestStop, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.outputRequestStop(output);
            }
        });
    }

    /**
     * Same message shape as the output start request, but under AudioOutputDidStart and followed
     * by ZmfAudio.outputDidStart.
     */
    private static void audioOutputDidStart(final String output, final int samplingRate, final int channelNum) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioOutput, output);
            obj.put(SamplingRate, samplingRate);
            obj.put(ChannelNumber, channelNum);
            sendMessage(AudioOutputDidStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.outputDidStart(output, samplingRate, channelNum);
            }
        });
    }

    /**
     * Logs the error at LOG_ERROR on the caller's thread before anything is posted, so the log
     * line is written even when no observer is registered.
     */
    static void audioErrorOccurred(final String error) {
        zmfLog(LOG_ERROR, error);
        try {
            JSONObject obj = new JSONObject();
            obj.put(AudioError, error);
            sendMessage(AudioErrorOccurred, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        // ZmfAudio.audioErrorOccurred runs later on the handler thread, after any observer
        // notification queued above.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfAudio.audioErrorOccurred(error);
            }
        });
    }

    /**
     * Video wrappers pass ZmfVideo's return value back unchanged.
     */
    private static int videoCaptureGetCount() {
        return ZmfVideo.captureGetCount();
    }

    /**
     * Two-slot array filled in place by ZmfVideo.captureGetName; unset slots stay null.
     */
    private static String[] videoCaptureGetName(int index) {
        String[] rv = new String[2];
        ZmfVideo.captureGetName(index, rv);
        return rv;
    }

    private static int videoCaptureStart(String capture, int iWidth, int iHeight, int iFrameRate) {
        return ZmfVideo.captureStart(capture, iWidth, iHeight, iFrameRate);
    }

    private static int videoCaptureStop(String capture) {
        return ZmfVideo.captureStop(capture);
    }

    private static int videoCaptureStopAll() {
        return ZmfVideo.captureStopAll();
    }

    /**
     * Three-slot int array, zero-filled on allocation, that ZmfVideo.captureGetOrient writes into;
     * slots it does not write stay 0.
     */
    private static int[] videoCaptureGetOrient(String capture) {
        int[] rv = new int[3];
        ZmfVideo.captureGetOrient(capture, rv);
        return rv;
    }

    /**
     * Render wrappers take the SurfaceView that hosts the render and forward it to ZmfVideo
     * without checks of their own.
     */
    private static int videoRenderStart(SurfaceView surface) {
        return ZmfVideo.renderStart(surface);
    }

    private static int videoRenderStop(SurfaceView surface) {
        return ZmfVideo.renderStop(surface);
    }

    private static int videoRenderAdd(SurfaceView surface, String render, int zOrder, int fullMode) {
        return ZmfVideo.renderAdd(surface, render, zOrder, fullMode);
    }

    private static int videoRenderRemove(SurfaceView surface, String render) {
        return ZmfVideo.renderRemove(surface, render);
    }

    private static int videoRenderMove(SurfaceView surface, String render, float left, float top, float right, float bottom) {
        return ZmfVideo.renderMove(surface, render, left, top, right, bottom);
    }

    private static int videoRenderMirror(SurfaceView surface, String render, int mirror) {
        return ZmfVideo.renderMirror(surface, render, mirror);
    }

    private static int videoRenderRotate(SurfaceView surface, int rotate) {
        return ZmfVideo.renderRotate(surface, rotate);
    }

    /**
     * Returns ZmfVideo's array as given; no copy is made here.
     */
    private static int[] getCamParam(String capture) {
        return ZmfVideo.getCamParam(capture);
    }

    /**
     * Observers get Capture, Width, Height and FrameRate, and ZmfVideo.captureRequestStart is
     * posted after the notification.
     */
    private static void videoCaptureRequestStart(final String capture, final int width, final int height, final int fps) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Capture, capture);
            obj.put(Width, width);
            obj.put(Height, height);
            obj.put(FrameRate, fps);
            sendMessage(VideoCaptureRequestStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.captureRequestStart(capture, width, height, fps);
            }
        });
    }

    /**
     * Same message shape as the start request but under VideoCaptureRequestChange, followed by
     * ZmfVideo.captureRequestChange.
     */
    private static void videoCaptureRequestChange(final String capture, final int width, final int height, final int fps) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Capture, capture);
            obj.put(Width, width);
            obj.put(Height, height);
            obj.put(FrameRate, fps);
            sendMessage(VideoCaptureRequestChange, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.captureRequestChange(capture, width, height, fps);
            }
        });
    }

    /**
     * Carries only the capture name, to observers and then to ZmfVideo.captureRequestStop.
     */
    private static void videoCaptureRequestStop(final String capture) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Capture, capture);
            sendMessage(VideoCaptureRequestStop, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.captureRequestStop(capture);
            }
        });
    }

    /**
     * Face, Width and Height go into the message as the ints they arrive as, followed by
     * ZmfVideo.captureDidStart.
     */
    private static void videoCaptureDidStart(final String capture, final int face, final int iWidth, final int iHeight) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Capture, capture);
            obj.put(Face, face);
            obj.put(Width, iWidth);
            obj.put(Height, iHeight);
            sendMessage(VideoCaptureDidStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.captureDidStart(capture, face, iWidth, iHeight);
            }
        });
    }

    /**
     * Observers get the render name and source type before ZmfVideo.renderRequestAdd is posted.
     */
    private static void videoRenderRequestAdd(final String iRender, final int iSourceType) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Render, iRender);
            obj.put(SourceType, iSourceType);
            sendMessage(VideoRenderRequestAdd, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderRequestAdd(iRender, iSourceType);
            }
        });
    }

    /**
     * Unlike videoRenderRequestRemove below, this variant writes a debug trace, notifies observers
     * and passes the SurfaceView on to ZmfVideo.
     */
    static void onVideoRenderRequestRemove(final SurfaceView iWindow, final int iSourceType, final String iRender) {
        zmfLog(LOG_DEBUG, "Evt:videoRendReqRemv={\"Render\":\"" + iRender + "\"}");
        try {
            JSONObject obj = new JSONObject();
            obj.put(Window, iWindow);
            obj.put(SourceType, iSourceType);
            obj.put(Render, iRender);
            sendMessage(VideoRenderRequestRemove, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderRequestRemove(iWindow, iSourceType, iRender);
            }
        });
    }

    /**
     * Posts only to ZmfVideo: it writes no log line, sends no observer notification and uses the
     * two-argument renderRequestRemove, which takes no window.
     */
    private static void videoRenderRequestRemove(final int iSourceType, final String iRender) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderRequestRemove(iSourceType, iRender);
            }
        });
    }

    /**
     * Each render event logs a debug trace first, then sends the window, source type, render name
     * and size to observers and to ZmfVideo. With iRender "a", 640 and 480, the trace reads
     * Evt:videoRendDidRecv={"Render":"a","Width":640,"Height":480}.
     */
    static void videoRenderDidReceive(final SurfaceView iWindow, final int iSourceType, final String iRender, final int iWidth, final int iHeight) {
        zmfLog(LOG_DEBUG, "Evt:videoRendDidRecv={\"Render\":\"" + iRender + "\",\"Width\":" + iWidth + ",\"Height\":" + iHeight + "}");
        try {
            JSONObject obj = new JSONObject();
            obj.put(Window, iWindow);
            obj.put(SourceType, iSourceType);
            obj.put(Render, iRender);
            obj.put(Width, iWidth);
            obj.put(Height, iHeight);
            sendMessage(VideoRenderDidReceive, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderDidReceive(iWindow, iSourceType, iRender, iWidth, iHeight);
            }
        });
    }

    /**
     * Same flow as videoRenderDidReceive, but with its own trace tag and VideoRenderDidResize,
     * ending in ZmfVideo.renderDidResize.
     */
    static void videoRenderDidResize(final SurfaceView iWindow, final int iSourceType, final String iRender, final int iWidth, final int iHeight) {
        zmfLog(LOG_DEBUG, "Evt:videoRendDidResz={\"Render\":\"" + iRender + "\",\"Width\":" + iWidth + ",\"Height\":" + iHeight + "}");
        try {
            JSONObject obj = new JSONObject();
            obj.put(Window, iWindow);
            obj.put(SourceType, iSourceType);
            obj.put(Render, iRender);
            obj.put(Width, iWidth);
            obj.put(Height, iHeight);
            sendMessage(VideoRenderDidResize, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderDidResize(iWindow, iSourceType, iRender, iWidth, iHeight);
            }
        });
    }

    /**
     * Same flow again, under VideoRenderDidStart, ending in ZmfVideo.renderDidStart.
     */
    static void videoRenderDidStart(final SurfaceView iWindow, final int iSourceType, final String iRender, final int iWidth, final int iHeight) {
        zmfLog(LOG_DEBUG, "Evt:videoRendDidStat={\"Render\":\"" + iRender + "\",\"Width\":" + iWidth + ",\"Height\":" + iHeight + "}");
        try {
            JSONObject obj = new JSONObject();
            obj.put(Window, iWindow);
            obj.put(SourceType, iSourceType);
            obj.put(Render, iRender);
            obj.put(Width, iWidth);
            obj.put(Height, iHeight);
            sendMessage(VideoRenderDidStart, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }
        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.renderDidStart(iWindow, iSourceType, iRender, iWidth, iHeight);
            }
        });
    }

    /**
     * Video counterpart of audioErrorOccurred: it logs at LOG_ERROR on the caller's thread, then
     * posts to observers and then to ZmfVideo.
     */
    static void videoErrorOccurred(final String error) {
        zmfLog(LOG_ERROR, error);
        try {
            JSONObject obj = new JSONObject();
            obj.put(VideoError, error);
            sendMessage(VideoErrorOccurred, obj);
        } catch (JSONException e) {
            e.printStackTrace();
            zmfLog(LOG_ERROR, e.getLocalizedMessage());
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                ZmfVideo.videoErrorOccurred(error);
            }
        });
    }

    /**
     * Observers are weak keys with null values, so an observer nobody else references can drop out
     * without removeObserver, and adding the same observer twice keeps one entry.
     */
    static WeakHashMap<ZmfObserver, Object> sObservers = new WeakHashMap<>();
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * the Zmf class. Every post in this class runs on that thread, and if that thread has no
     * Looper, class initialization fails.
     */
    static final Handler _handler = new Handler();

    /**
     * The first call (count 0 to 1) starts the native engine and returns its result; later calls
     * only raise the count and return 0. For example, two initialize calls followed by one
     * terminate leave the count at 1, so the engine keeps running.
     */
    static synchronized int initialize(Context context) {
        // The count rises even when zmfInitialize fails, so terminate still has to be called once
        // for each initialize.
        if (_refCount++ == 0) {
            String libraryDir = context.getApplicationInfo().nativeLibraryDir;
			return zmfInitialize(libraryDir, Build.VERSION.SDK_INT);
        }
        return 0;
    }

    /**
     * Stops the native engine only when the count drops back to 0. Calls must pair with
     * initialize: an extra terminate takes the count to -1, and the next initialize then sees -1
     * rather than 0 and does not start the engine.
     */
    static synchronized int terminate() {
        if (--_refCount == 0) {
            return zmfTerminate();
        }
        return 0;
    }

    /**
     * Locks on the map itself, the same lock sendMessage holds while iterating, so registration
     * from another thread waits until a notification pass finishes.
     */
    public static void addObserver(ZmfObserver o) {
        synchronized (sObservers) {
            sObservers.put(o, null);
        }
    }

    public static void removeObserver(ZmfObserver o) {
        synchronized (sObservers) {
            sObservers.remove(o);
        }
    }

    /**
     * Skips posting when no observer is registered at call time. Otherwise the notification runs
     * later on the handler thread against whatever observers exist then, and every observer
     * receives the same JSONObject instance.
     */
    static void sendMessage(final int name, final JSONObject object) {
        // size() drops collected keys, so it takes the lock too.
        synchronized (sObservers) {
            if (sObservers.size() == 0) {
                return;
            }
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Observers are called while this lock is held, so a slow handleNotification
                // delays addObserver and removeObserver on other threads.
                synchronized (Zmf.sObservers) {
                    for (ZmfObserver o : Zmf.sObservers.keySet()) {
                        o.handleNotification(name, object);
                    }
                }
            }
        });
    }
}
