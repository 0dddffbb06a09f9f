/*
 * Exercises ZmfVideo's camera side. Before each test, Host.launch runs first to start the app. The
 * first test checks camera names and orientation, and that DeviceFilter's overrides win. The
 * second starts capture through a preview-size filter into a GLView render and checks the effect
 * and the delivered frame. The third makes a start fail, then checks the reported error and a
 * capture request change. previewingCamera reaches CamView's static instance and its device slots
 * by reflection. It polls until a worker has the camera previewing, since captureStart returns
 * before that happens.
 */
package com.zenrimex.zmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.zenrimex.justvt.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Before
    public void engine() throws Exception {
        Host.launch();
    }

    @Test
    public void camerasGoByIdWithTheirFaceAndMounting() {
        String[] name = new String[2];
        // Cameras are named by their id as a string. Only ids 0 and 1 exist, so index 2 fails, and
        // "front" is not a name.
        assertEquals(0, ZmfVideo.captureGetName(1, name));
        assertEquals("1", name[0]);
        assertEquals(-1, ZmfVideo.captureGetName(2, name));
        assertEquals(1, ZmfVideo.captureGetIndex("1"));
        assertEquals(-1, ZmfVideo.captureGetIndex("front"));

        // The first two entries are the face and the mounting in degrees. The third is not
        // checked.
        int[] orient = new int[3];
        assertEquals(0, ZmfVideo.captureGetOrient("1", orient));
        assertEquals(Arrays.asList(ZmfVideo.FACE_FRONT, 270), Arrays.asList(orient[0], orient[1]));
        assertEquals(-1, ZmfVideo.captureGetOrient("2", orient));

        // What DeviceFilter is told of a camera wins over what the system reports.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 180;
        DeviceFilter.overrideCameraInfo(0, info);
        try {
            ZmfVideo.captureGetOrient("0", orient);
            assertEquals(Arrays.asList(ZmfVideo.FACE_FRONT, 180), Arrays.asList(orient[0], orient[1]));
        } finally {
            // Clearing the override in finally restores camera 0's system info for later code.
            DeviceFilter.overrideCameraInfo(0, null);
        }
    }

    @Test
    public void captureTakesTheNearestAllowedSizeAndItsFramesReachARender() throws Exception {
        Host.Frames observer = new Host.Frames();
        Zmf.addObserver(observer);
        SurfaceView view = ZmfVideo.renderNew(RuntimeEnvironment.getApplication());
        ZmfVideo.renderStart(view);
        // The render gets a layer for camera "0" before capture starts, so the first frame has
        // somewhere to go.
        ZmfVideo.renderAdd(view, "0", 0, 0);

        // 640x480 is the size asked for; with it avoided, 320x240 is the nearest left.
        DeviceFilter.avoidPreviewSize(640, 480);
        assertEquals(0, ZmfVideo.captureStart("0", 640, 480, 30));
        // A second start of a camera already capturing returns -1.
        assertEquals(-1, ZmfVideo.captureStart("0", 640, 480, 30));
        assertEquals(0, ZmfVideo.captureEffect("0", ZmfVideo.CAPTURE_EFFECT_ENHANCE, "{\"contrast\":false}", null));
        // The effect settings must parse as a JSON object. Malformed text and an array are both
        // refused with -1.
        assertEquals(-1, ZmfVideo.captureEffect("0", ZmfVideo.CAPTURE_EFFECT_ENHANCE, "{contrast:", null));
        assertEquals(-1, ZmfVideo.captureEffect("0", ZmfVideo.CAPTURE_EFFECT_ENHANCE, "[]", null));
        Camera camera = previewingCamera(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(Arrays.asList(320, 240), Arrays.asList(size.width, size.height));

        // 320 × 240 × 3/2 = 115200 bytes: a full luma plane of 76800 plus half that again for
        // chroma. Luma 16 is black in video range.
        byte[] dark = new byte[320 * 240 * 3 / 2];
        Arrays.fill(dark, (byte) 16);
        shadowOf(camera).invokePreviewCallback(dark);
        // Idling delivers the frame notification to the observer on the main looper.
        ShadowLooper.idleMainLooper();
        Zmf.removeObserver(observer);

        // The back camera is mounted at 90 degrees, so the render shows the frame upright: 240x320.
        JSONObject frame = observer.received.get(0);
        assertEquals("0", frame.getString(Zmf.Render));
        assertEquals(ZmfVideo.SOURCE_CAPTURE, frame.getInt(Zmf.SourceType));
        assertEquals(Arrays.asList(240, 320), Arrays.asList(frame.getInt(Zmf.Width), frame.getInt(Zmf.Height)));
        GLView.Layer layer = ((GLView) view)._layers.get("0");
        // The enhance effect lifts the dark luma above 16 in the layer's buffer. The message
        // prints the value if it doesn't.
        assertTrue("enhanced luma " + layer.yuvBuf.get(0), layer.yuvBuf.get(0) > 16);

        assertEquals(0, ZmfVideo.captureStop("0"));
        assertTrue(shadowOf(camera).isReleased());
        ZmfVideo.renderRemoveAll(view);
        ZmfVideo.renderStop(view);
    }

    @Test
    public void aCameraThatFailsToStartIsReleasedAndObserversTellItsErrorFromARequest() throws Exception {
        final List<JSONObject> mixed = new ArrayList<JSONObject>();
        final List<Integer> heard = new ArrayList<Integer>();
        ZmfObserver observer = new ZmfObserver() {
            public void handleNotification(int name, JSONObject object) {
                heard.add(name);
                // Collects any notification whose type and whose VideoError key disagree. An empty
                // list therefore means the error key appears on error notifications and nowhere
                // else.
                if ((name == Zmf.VideoErrorOccurred) != object.has(Zmf.VideoError)) {
                    mixed.add(object);
                }
            }
        };
        Zmf.addObserver(observer);
        // The front camera's driver gives a preview format that start can't size buffers for, so
        // start throws once the camera is open.
        Camera probe = Camera.open(1);
        Camera.Parameters parameters = probe.getParameters();
        probe.release();
        parameters.setPreviewFormat(ImageFormat.YV12);
        try {
            // Start still returns 0; the failure comes later, from the worker, as a notification.
            assertEquals(0, ZmfVideo.captureStart("1", 640, 480, 30));
            CamView capture = ReflectionHelpers.getStaticField(ZmfVideo.class, "sCapture");
            Thread[] workers = ReflectionHelpers.getField(capture, "_threads");
            // Waits up to about 5 s for the second worker thread slot to be cleared.
            for (int i = 0; i < 500 && workers[1] != null; i++) {
                Thread.sleep(10);
            }
        } finally {
            // Restoring NV21 lets the next start of camera 1 succeed.
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(heard.contains(Zmf.VideoErrorOccurred));

        assertEquals(0, ZmfVideo.captureStart("1", 640, 480, 30));
        // Camera 1 opens and previews again, which shows the failed start let go of it.
        previewingCamera(1);
        assertEquals(0, ZmfVideo.captureStop("1"));

        // videoCaptureRequestChange is reached by reflection to raise a change request for camera
        // 1 at 320x240 and 15 FPS.
        ReflectionHelpers.callStaticMethod(Zmf.class, "videoCaptureRequestChange", ClassParameter.from(String.class, "1"),
                ClassParameter.from(int.class, 320), ClassParameter.from(int.class, 240), ClassParameter.from(int.class, 15));
        ShadowLooper.idleMainLooper();
        Zmf.removeObserver(observer);
        assertTrue(heard.contains(Zmf.VideoCaptureRequestChange));
        assertEquals(new ArrayList<JSONObject>(), mixed);
    }

    /** The camera that CamView's worker opened for a slot, once its preview runs. */
    private static Camera previewingCamera(int slot) throws InterruptedException {
        CamView capture = ReflectionHelpers.getStaticField(ZmfVideo.class, "sCapture");
        CamView.Device[] devices = ReflectionHelpers.getField(capture, "_devices");
        for (int i = 0; i < 500; i++) {
            // Each slot is read under its own lock, because the worker thread sets _camera.
            synchronized (devices[slot]) {
                Camera camera = devices[slot]._camera;
                if (camera != null && shadowOf(camera).isPreviewing()) {
                    return camera;
                }
            }
            Thread.sleep(10);
        }
        // About 5 s of polling passed without a previewing camera.
        throw new AssertionError("camera " + slot + " not started");
    }
}
