package com.zenrimex.zmf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.OrientationEventListener;

import org.json.JSONObject;

/**
 * Base of the capture drivers. A camera's id is its index as text, so "0" is Camera.open(0); the
 * device orientation is kept in _orient, rounded to 0, 90, 180 or 270.
 */
abstract class VideoCapture extends OrientationEventListener {
	int _orient = 0;

	/**
	 * CamView needs API 11 (SurfaceTexture); older systems use the native driver.
	 */
	static VideoCapture create(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new CamView(context);
		}
		CamDrv.camdrvInit();
		return new CamDrv(context);
	}

	VideoCapture(Context context) {
		super(context);
		// Counting down leaves the first front and the first back camera in place.
		ZmfVideo.CaptureFront = ZmfVideo.CaptureBack = null;
		for (int i = getCount() - 1; i >= 0; i--) {
			if (DeviceFilter.getCameraInfo(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				ZmfVideo.CaptureFront = Integer.toString(i);
			} else {
				ZmfVideo.CaptureBack = Integer.toString(i);
			}
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation != ORIENTATION_UNKNOWN) {
			_orient = (orientation + 45) / 90 * 90 % 360;
		}
	}

	void enableRotation() {
		enable();
	}

	void disableRotation(int orient) {
		disable();
		_orient = orient;
	}

	int getCount() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * name[0] gets the id and name[1] a readable name.
	 */
	int getName(int index, String[] name) {
		if (index < 0 || index >= getCount()) {
			return -1;
		}
		boolean front = DeviceFilter.getCameraInfo(index).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		name[0] = Integer.toString(index);
		name[1] = "Camera " + index + (front ? ", front" : ", back");
		return 0;
	}

	int getIndex(String captureId) {
		return getIndexById(captureId);
	}

	int getIndexById(String captureId) {
		for (int i = 0; i < getCount(); i++) {
			if (Integer.toString(i).equals(captureId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * orient[0] is FACE_FRONT or FACE_BACK, orient[1] the camera's mounting angle and orient[2]
	 * the device orientation.
	 */
	int getOrient(String captureId, int[] orient) {
		int index = getIndexById(captureId);
		if (index < 0) {
			return -1;
		}
		Camera.CameraInfo info = DeviceFilter.getCameraInfo(index);
		orient[0] = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? ZmfVideo.FACE_FRONT : ZmfVideo.FACE_BACK;
		orient[1] = info.orientation;
		orient[2] = _orient;
		return 0;
	}

	int[] getCamParam(String captureId) {
		int[] param = new int[3];
		return getOrient(captureId, param) == 0 ? param : null;
	}

	abstract int start(String captureId, int width, int height, int fps);

	abstract int stop(String captureId);

	abstract int stopAll();

	abstract int rotate(String captureId, int rotate);

	abstract int effect(String captureId, int type, JSONObject params, Object[] retValues);
}
