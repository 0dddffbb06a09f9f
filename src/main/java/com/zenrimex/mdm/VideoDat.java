/*
 * Runs a combined video and audio device test. start picks the configured camera and finds its
 * largest preview size, capped at 1280x720. It passes that size to the native Dat test, starts an
 * audio test beside it, and adds a progress bar, an FPS label and two render surfaces to the
 * parent view group. Dat then calls back through the static callback fields set in the
 * constructor: onVdatTest starts capture at the chosen size and runs the timed test,
 * onVdatProgress updates the label and bar, and onVdatFinish tears everything down through stop
 * and reports to the Callback. mDatRunning is the shared state that guards start and stop.
 */
package com.zenrimex.mdm;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.zmf.ZmfAudio;
import com.zenrimex.zmf.ZmfVideo;

import java.util.List;

public class VideoDat implements Dat.VideoCallback, Dat.AudioCallback {

    public interface Callback {
        /**
         * Receives th, width and height exactly as Dat passes them to onVdatFinish.
         */
        void onFinish(int th, int width, int height);
    }

    private static final int PROGRESSBAR_HEIGHT = 36;

    private String mCaptureId = null;
    private Callback mCallback = null;
    /**
     * EN_MDM_DAT_NONE while idle, otherwise the test mode chosen in start, which onVdatTest also
     * uses to pick codec config keys.
     */
    private int mDatRunning = Dat.EN_MDM_DAT_NONE;

    private ViewGroup mViewGroup = null;
    private SurfaceView mLocalView = null;
    private SurfaceView mRemoteView = null;
    private ProgressBar mProgressBar = null;
    private TextView mTextView = null;
    private int mParentWidth;
    private int mParentHeight;
    /**
     * Set in onVdatTest as "W X H\n" and prefixed to the FPS count in onVdatProgress.
     */
    private String mResolution = null;

    public VideoDat(Callback callback, ViewGroup parent, int width, int height) {
        mCallback = callback;
        mViewGroup = parent;
        mParentWidth = width;
        mParentHeight = height;

        // The callbacks are static, so the most recently constructed instance receives all Dat
        // video and audio events.
        Dat.sVideoCallback = this;
        Dat.sAudioCallback = this;

        final String pcm_file = parent.getContext().getString(R.string.justvt_pcm_file_name);
        Dat.CfgSetStrParam(Dat.PARAM_KEY_ADAT_TEST_FILE, "asset://" + pcm_file);
    }

    public void start(boolean enableAec, int iAdaptiveVolLevel) {
        // EN_MDM_DAT_NONE means idle. While a test is running, start is ignored, and stop resets
        // this value so start can run again.
        if (mDatRunning != Dat.EN_MDM_DAT_NONE) {
            return;
        }

        // Test mode 3 is used with AEC, 4 without
        mDatRunning = enableAec ? Dat.EN_MDM_VDAT_HIGH : Dat.EN_MDM_VDAT_NORMAL;

        String aecMode = "AES";
        if (mDatRunning == Dat.EN_MDM_VDAT_HIGH) {
            aecMode = Mmp.mAecMode;
        }
        // Only an AEC mode of "OS" passes true. Normal mode always uses "AES", so it passes false.
        AudioDat.audioDeviceStart(Mmp.mAudioPlayMode, Mmp.mAudioRecMode, aecMode.equals("OS"));
        AudioDat.setLoudspeaker(mViewGroup.getContext(), true);

        int vdat_test_width = 0;
        int vdat_test_height = 0;

        // If no front camera id is configured (null), the back camera config is tried instead.
        mCaptureId = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_CAPTURE, ZmfVideo.CAPTURE_FRONT);
        if (mCaptureId == null) {
            mCaptureId = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_CAPTURE, ZmfVideo.CAPTURE_BACK);
        }

        for (int i = 0; i < ZmfVideo.captureGetCount(); ++i){
            String[] idName = new String[2];
            ZmfVideo.captureGetName(i, idName);
            if (idName[0].equals(mCaptureId)) {
                Camera camera = Camera.open(i);
                Camera.Parameters param = camera.getParameters();
                List<Camera.Size> sizes = param.getSupportedPreviewSizes();
                for (Camera.Size s : sizes) {
                    // A size replaces the best only when both sides are strictly larger. For
                    // example, 1920x1080 beats 1280x720, but 1280x960 after 1920x1080 does not. If
                    // no camera id matches, both stay 0.
                    if (s.width > vdat_test_width && s.height > vdat_test_height) {
                        vdat_test_width = s.width;
                        vdat_test_height = s.height;
                    }
                }
                camera.release();
                break;
            }
        }

        // Width is raised to at least the height, then both are capped at 1280x720
        if (vdat_test_width <= vdat_test_height) vdat_test_width = vdat_test_height;
        if (vdat_test_height > vdat_test_width) vdat_test_height = vdat_test_width;
        // Examples: 1920x1080 becomes 1280x720, 1280x960 becomes 1280x720, and 640x480 is left as
        // is.
        if (vdat_test_width >= 1280) vdat_test_width = 1280;
        if (vdat_test_height >= 720) vdat_test_height = 720;

        Dat.VdatStart(mDatRunning, vdat_test_width, vdat_test_height);

        // Sets the output stream to 10% of its maximum volume before the audio test starts.
        onSpeakTest(10);
        Dat.AdatStart(Dat.EN_MDM_MULTI_TASK, 500, aecMode);

        mProgressBar = new ProgressBar(mViewGroup.getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setProgressDrawable(mProgressBar.getResources().getDrawable(
                R.drawable.progress_bar));
        // The bar height of 36 dp is converted to pixels and rounded. At density 2.0, 36*2+0.5 =
        // 72.5 gives 72.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                (int)(PROGRESSBAR_HEIGHT * mProgressBar.getResources().getDisplayMetrics().density + 0.5f));
        mProgressBar.setMax(100);
        mProgressBar.setIndeterminate(false);
        lp.gravity = Gravity.BOTTOM;
        mViewGroup.addView(mProgressBar, lp);

        mTextView = new TextView(mViewGroup.getContext());
        mTextView.setTextColor(0xFFFFFFFF);
        mTextView.setTextSize(9.0f);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The 5 dp and 20 dp margins are truncated to pixels without rounding.
        lp1.bottomMargin = (int)(5 * mProgressBar.getResources().getDisplayMetrics().density);
        lp1.rightMargin = (int)(20 * mProgressBar.getResources().getDisplayMetrics().density);
        mViewGroup.addView(mTextView, lp1);

        mRemoteView = ZmfVideo.renderNew(mViewGroup.getContext());
        mLocalView = ZmfVideo.renderNew(mViewGroup.getContext());

        ZmfVideo.renderStart(mRemoteView);
        ZmfVideo.renderStart(mLocalView);

        FrameLayout.LayoutParams lpCapture = new FrameLayout.LayoutParams(mParentWidth, mParentHeight);

        // The remote view goes at index 0 and fills the parent. The local view sits above it at
        // index 1, and onVdatTest resizes it later.
        mViewGroup.addView(mRemoteView, 0, lpCapture);
        mViewGroup.addView(mLocalView, 1);

        ZmfVideo.renderAdd(mLocalView, mCaptureId, 0, 0);
        // The local view renders the camera by its capture id, and the remote view renders the
        // stream named Dat.VDAT_UNIQUE_NAME.
        ZmfVideo.renderAdd(mRemoteView, Dat.VDAT_UNIQUE_NAME, 0, 0);
        // Keeps the local surface drawn above the remote surface, since both are SurfaceViews.
        mLocalView.setZOrderMediaOverlay(true);
    }

    public void stop() {
        if (mDatRunning == Dat.EN_MDM_DAT_NONE) {
            return;
        }

        // The audio device and capture are stopped before the native tests, and the views are
        // removed after.
        AudioDat.audioDeviceStop();
        ZmfVideo.captureStop(mCaptureId);
        Dat.VdatStop();
        Dat.AdatStop();

        if (mProgressBar != null) {
            mViewGroup.removeView(mProgressBar);
            mProgressBar = null;
        }

        if (mTextView != null) {
            mViewGroup.removeView(mTextView);
            mTextView = null;
        }

        if (mRemoteView != null) {
            ZmfVideo.renderRemoveAll(mRemoteView);
            ZmfVideo.renderStop(mRemoteView);
            mViewGroup.removeView(mRemoteView);
            mRemoteView = null;
        }

        if (mLocalView != null) {
            ZmfVideo.renderRemoveAll(mLocalView);
            ZmfVideo.renderStop(mLocalView);
            mViewGroup.removeView(mLocalView);
            mLocalView = null;
        }

        // Reset last so a later start is no longer ignored.
        mDatRunning = Dat.EN_MDM_DAT_NONE;
    }

    public void term() {
        stop();
        mCallback = null;
    }

    /**
     * Implement of Dat VideoCallback.
     */
    @Override
    public void onVdatTest(int width, int height) {
        // All captures are stopped so the camera can restart at the resolution Dat chose.
        ZmfVideo.captureStopAll();
        mResolution = "" + width + " X " + height + "\n";
        String acdc = "AMR";
        String vcdc = "VP8";
        String aecMode = "AES";
        if (mDatRunning == Dat.EN_MDM_VDAT_HIGH) {
            acdc = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_HIGH_ACODEC, acdc);
            vcdc = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_HIGH_VCODEC, vcdc);
            aecMode = Mmp.mAecMode;
        } else {
            // Normal mode falls back to PCMU for audio instead of AMR.
            acdc = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_NORMAL_ACODEC, "PCMU");
            vcdc = Dat.getConfig(mViewGroup.getContext(), Dat.CFG_VDAT_NORMAL_VCODEC, vcdc);
        }

        // The local view's area is parentWidth²/24 with the capture's aspect ratio. For example,
        // with a parent width of 720 and a 640x480 capture, sqrt(720/24*720/640*480) = sqrt(16200)
        // ≈ 127 high, and 640*127.28/480 ≈ 169 wide.
        double iHeight = Math.sqrt((mParentWidth / 24.0 * mParentWidth / width * height));
        double iWidth = width * iHeight / height;

        int[] faceAngle = new int[3];
        ZmfVideo.captureGetOrient(mCaptureId, faceAngle);

        FrameLayout.LayoutParams flp;
        // At 90 or 270 degrees the sides are swapped so the preview box matches the rotated frame.
        if (faceAngle[1] == 90 || faceAngle[1] == 270) {
            flp = new FrameLayout.LayoutParams((int) iHeight, (int) iWidth);
        } else {
            flp = new FrameLayout.LayoutParams((int) iWidth, (int) iHeight);
        }
        mLocalView.setLayoutParams(flp);

        ZmfVideo.captureStart(mCaptureId, width, height, 30);
        // The frame rate of 30 matches the rate passed to captureStart just above.
        Dat.VdatTest(30000, 30, aecMode, mCaptureId, acdc, vcdc);
    }

    @Override
    public void onVdatProgress(int percent, int fps) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(percent);
        }
        if (mTextView != null) {
            // Shows, for example, "640 X 480" and then "25 FPS" on the next line.
            mTextView.setText(mResolution + fps + " FPS");
        }
    }

    @Override
    public void onVdatStat(int samples, int meanFpsx100, int deviationFpsx100) {
    }

    @Override
    public void onVdatStarted(long dwMvdId) {
    }

    @Override
    public void onVdatFinish(int th, int width, int height) {
        // Runs stop before notifying, so the views are already removed and mDatRunning is idle if
        // the listener calls start again.
        stop();
        mCallback.onFinish(th, width, height);
    }
    
    @Override
    public void onSpeakTest(int speakValPercent) {
        AudioManager audioMgr = (AudioManager) mViewGroup.getContext()
        .getSystemService(Context.AUDIO_SERVICE);
        if (audioMgr != null) {
            int stream_type = ZmfAudio.outputGetStreamType(AudioDat.sAudioOutputId);
            int mv = audioMgr.getStreamMaxVolume(stream_type);
            // The volume is truncated to an int. For example, a maximum of 15 at 10% gives 1.5,
            // which becomes 1. Flags of 0 request no extra volume UI.
            audioMgr.setStreamVolume(stream_type, (int) (mv * speakValPercent / 100.0f), 0);
        }
    }

    @Override
    public void onAdatAecQuiet(int mute_num, int over_num) {
    }

    @Override
    public void onAdatFinish(int iMaxLevel, int iTime, short[] waveData) {
        // A level of -1 makes the audio device restart on the system "SYS" input and output in
        // normal mode. This happens only from Android 4.2 (API 17) on.
        if (iMaxLevel == -1) {
            // Fall back to the system audio device in normal mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                AudioManager am = (AudioManager) mViewGroup.getContext().getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                AudioDat.audioDeviceStop();
                // false is the same flag start passes when the AEC mode is not "OS".
                AudioDat.audioDeviceStart("SYS", "SYS", false);
            }
        }
    }

    @Override
    public void onSpeakStats(int iOverFlowCnt, int iMaxLevel) {
    }
}
