/*
 * Adapts the VideoCapture interface to a native camera driver, keeping 16 capture slots chosen by
 * getIndexById. A slot is running while its native handle is non-zero: start opens the driver for
 * the slot and applies its stored rotation, and stop or stopAll closes it, clears the slot and
 * reports through ZmfVideo.onCaptureDidStop. Orientation changes are forwarded to the driver.
 */
package com.zenrimex.zmf;

import android.content.Context;

import org.json.JSONObject;

class CamDrv extends VideoCapture {
    /**
     * Per-slot state: capture id while running, native handle (0 when closed) and last requested
     * rotation angle.
     */
    class Device {
        String _captureId;
        int _handle;
        int _rotateAngle;
    }

    CamDrv(Context context) {
        super(context);
        for (int i = 0; i < _devices.length; ++i)
            _devices[i] = new Device();
    }

    @Override
    int start(String captureId, int width, int height, int fps) {
        int index = getIndexById(captureId);
        if (index < 0 || index >= _devices.length || _devices[index]._handle != 0) {
            ZmfVideo.logError("video capture alread start!");
            return -1;
        }
        // getOrient fills orient; orient[0] equal to 1 goes to the driver as facing 1, any other
        // value as -1, and orient[1] as the orient argument.
        int[] orient = new int[3];
        getOrient(captureId, orient);
        _devices[index]._handle = camdrvOpen(captureId, index, orient[0] == 1 ? 1 : -1, orient[1], width, height, fps);
        if (_devices[index]._handle == 0)
            return -1;
        _devices[index]._captureId = captureId;
        // Applies the angle saved by an earlier rotate call, passing the slot index rather than
        // the handle.
        camdrvRotateAngle(index, _devices[index]._rotateAngle);
        return 0;
    }

    @Override
    int stop(String captureId) {
        int index = getIndexById(captureId);
        if (index < 0 || index >= _devices.length || _devices[index]._handle == 0) {
            ZmfVideo.logError("video capture alread stop!");
            return -1;
        }
        // Returns the driver's result, whereas stopAll ignores those results and returns 0.
        int re = camdrvStop(_devices[index]._handle);
        _devices[index]._handle = 0;
        _devices[index]._captureId = null;
        ZmfVideo.onCaptureDidStop(captureId);
        return re;
    }

    @Override
    int stopAll() {
        for (int i = 0; i < _devices.length; ++i) {
            if (_devices[i]._handle == 0)
                continue;
            camdrvStop(_devices[i]._handle);
            _devices[i]._handle = 0;
            ZmfVideo.onCaptureDidStop(_devices[i]._captureId);
            _devices[i]._captureId = null;
        }
        return 0;
    }

    @Override
    int rotate(String captureId, int rotateAngle) {
        int index = getIndexById(captureId);
        if (index < 0 || index >= _devices.length)
            return 0;
        // Stored even when the slot is idle, so start applies it later; an out-of-range id is
        // ignored with 0.
        _devices[index]._rotateAngle = rotateAngle;
        if (_devices[index]._handle == 0)
            return 0;
        camdrvRotateAngle(index, rotateAngle);
        return 0;
    }

    @Override
    int effect(String captureId, int effect, JSONObject jeffect, Object[] ex) {
        return -1;
    }

    @Override
    public void onOrientationChanged(int orientationDegrees) {
        super.onOrientationChanged(orientationDegrees);
        // After the superclass handles the change, the inherited _orient value is passed to the
        // driver.
        camdrvOrientAngle(_orient);
    }

    private Device[] _devices = new Device[16];
    static native int camdrvInit();
    private static native int camdrvOpen(String id, int index, int facing, int orient, int width, int height, int fps);
    private static native int camdrvStop(int handle);
    static native int camdrvRotateAngle(int videoHandle, int angle);
    static native int camdrvOrientAngle(int angle);
    static native int camdrvTerm();
}
