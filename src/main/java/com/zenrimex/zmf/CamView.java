/*
 * Runs up to 16 legacy Android cameras. Each slot is an inner Device, indexed by getIndexById, and
 * that index is also passed to Camera.open. start opens the camera on a short-lived thread that
 * sets preview size, frame rate and callback buffers under the slot's lock, then previews into a
 * shared off-screen SurfaceTexture. A 10-second watchdog posted to Zmf._handler reports a camera
 * that never opened or never sent a frame. Each frame is converted to I420, optionally enhanced,
 * and passed to ZmfVideo.onCapture with its orientation angles.
 */
package com.zenrimex.zmf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class CamView extends VideoCapture {

	/**
	 * run and onError synchronize on the Device, and CamView calls start and stop while holding
	 * the same lock, so configuration and teardown never interleave.
	 */
	class Device implements Camera.PreviewCallback, Camera.ErrorCallback, Runnable {
		Camera _camera;
 		int _width, _height;
 		boolean _ownsBuffers;
 		int _camAngle;
 		int _dir;
 		int _format;
 		String _captureId;
		ByteBuffer _bufI420;
 		int _rotateAngle;
		int _effectType;
		int _enhanceMethod;
		ByteBuffer _correctBuffer;
		/**
		 * Single-element arrays act as mutable cells that Zmf.onCaptureEnhance reads and updates
		 * from frame to frame; start resets them for each session.
		 */
		int[] _brightnessCounter;
		double[] _gammaChangeBuffer;
		double[] _averageBuffer;
		boolean[] _isGammaInit;
		boolean _isEnhanceMethodChanged;
		boolean _previewIncomed;

		/**
		 * A null params enables both enhancements, and a missing key also counts as enabled, so
		 * {"contrast":false} yields only ENHANCE_BRIGHTNESS. Any other type just replaces
		 * _effectType, which turns enhancement off in onPreviewFrame.
		 */
		int effect(int type, JSONObject params, Object[] retValues) {
			if (type == ZmfVideo.CAPTURE_EFFECT_ENHANCE) {
				// Makes the next frame reset _isGammaInit, so gamma state restarts with the new
				// mask.
				_isEnhanceMethodChanged = true;
				_enhanceMethod = 0;
				if (params == null || params.optBoolean("brightness", true)) {
					_enhanceMethod |= Zmf.ENHANCE_BRIGHTNESS;
				}
				if (params == null || params.optBoolean("contrast", true)) {
					_enhanceMethod |= Zmf.ENHANCE_CONTRAST;
				}
			}
			_effectType = type;
			return 0;
		}

		@Override
		public synchronized void run() {
			if (_captureId != null) {
				if (_camera == null) {
					ZmfVideo.onErrorOccurred("camera " + _captureId + ":" + "disconnect");
				} else if (!_previewIncomed) {
					ZmfVideo.onErrorOccurred("camera " + _captureId + ":" + "timeout");
				}
			}
		}

		@Override
		public synchronized void onError(int error, Camera camera) {
			if (_captureId != null) {
				if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
					ZmfVideo.onErrorOccurred("camera " + _captureId + ":" + "server died");
				} else {
					ZmfVideo.onErrorOccurred("camera " + _captureId + ":" + "unknown");
				}
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			_previewIncomed = true;
			if (ZmfVideo.convertToI420(_bufI420, _format, data, _width, _height,
					_rotateAngle) != 0) {
				ZmfVideo.logError("Zmf_ConvertToI420 failed");
				// Owned buffers must go back to the camera even on failure, or the three-buffer
				// pool shrinks and frames stop once it is empty.
				if (_ownsBuffers) {
					camera.addCallbackBuffer(data);
				}
				return;
			}
			int width, height;
			// The converter rotates the image, so 90 or 270 degrees swaps the reported size:
			// 640x480 becomes 480x640.
			if (_rotateAngle == 90 || _rotateAngle == 270) {
				width = _height;
				height = _width;
			} else {
				width = _width;
				height = _height;
			}

			if (_effectType == ZmfVideo.CAPTURE_EFFECT_ENHANCE && _enhanceMethod != 0) {
				if (_isEnhanceMethodChanged) {
					_isEnhanceMethodChanged = false;
					_isGammaInit[0] = false;
				}
				Zmf.onCaptureEnhance(_bufI420, _correctBuffer, _enhanceMethod,
						_width, _height, _brightnessCounter, _gammaChangeBuffer, _averageBuffer, _isGammaInit);
			}
			// Example: a camera mounted at 90 with _rotateAngle 90 gives outdeg 0, and with
			// _rotateAngle 0 it gives 90.
			int outdeg = (_camAngle + 360 - _rotateAngle) % 360;
			// _dir 1 maps to FACE_FRONT and -1 maps to FACE_BACK.
			int dirval = _dir == 1 ? ZmfVideo.FACE_FRONT : ZmfVideo.FACE_BACK;
			// For a back camera _dir is -1, so _orient is subtracted from the mount angle rather
			// than added.
			ZmfVideo.onCapture(_captureId, dirval, (_camAngle + 360 + _orient * _dir) % 360,
					outdeg, width, height, _bufI420);
			if (_ownsBuffers) {
				camera.addCallbackBuffer(data);
			}
		}

		/**
		 * If the format is unusable or preview fails, the camera is released, _captureId is
		 * cleared (which silences the watchdog) and -1 is returned.
		 */
		int start(Camera camera, int width, int height, int fps) {
			int previewFormat;
			_previewIncomed = false;
			_camera = camera;
			_correctBuffer = ByteBuffer.allocateDirect(256);
			_brightnessCounter = new int[1];
			_brightnessCounter[0] = 0;
			_gammaChangeBuffer = new double[1];
			_gammaChangeBuffer[0] = -100.0;
			_averageBuffer = new double[1];
			_averageBuffer[0] = 0;
			_isGammaInit = new boolean[1];
			_isGammaInit[0] = false;
			_camera.setErrorCallback(this);
			Camera.Parameters parameters = _camera.getParameters();
			previewFormat = parameters.getPreviewFormat();
			switch (previewFormat) {
			case ImageFormat.NV21:
				_format = ZmfVideo.PIXEL_NV21;
				break;
			case ImageFormat.RGB_565:
				_format = ZmfVideo.PIXEL_RGB565;
				break;
			case ImageFormat.YUY2:
				_format = ZmfVideo.PIXEL_YUY2;
				break;
			case ImageFormat.YV12:
				_format = ZmfVideo.PIXEL_YV12;
				break;
			case ImageFormat.YUV_420_888:
				_format = ZmfVideo.PIXEL_I420;
				break;
			case ImageFormat.JPEG:
				_format = ZmfVideo.PIXEL_MJPG;
				break;
			case ImageFormat.UNKNOWN:
			case ImageFormat.NV16:
				ZmfVideo.onErrorOccurred("camera " + _captureId + ":" + "invalid format");
				_camera.release();
				_camera = null;
				_captureId = null;
				return -1;
			default:
				break;
			}
			// pick the supported size closest to the requested one, undersized dimensions weigh double
			List<Camera.Size> sizes = DeviceFilter.filterPreviewSizes(parameters.getSupportedPreviewSizes());
			int cx = _width, cy = _height;
			int cmin = Integer.MAX_VALUE;
			for (Camera.Size s : sizes) {
				int dx = s.width - width;
				int dy = s.height - height;
				// Each axis error is weighted by the other requested dimension, doubled when the
				// size is too small. For a 640x480 request, 800x600 scores 160*480 + 120*640 =
				// 153600 and 320x240 scores 320*960 + 240*1280 = 614400, so the larger size wins.
				dx *= (dx < 0) ? -2 * height : height;
				dy *= (dy < 0) ? -2 * width : width;
				int dm = dx + dy;
				if (dm < cmin) {
					cx = s.width;
					cy = s.height;
					cmin = dm;
				}
			}
			_width = cx;
			_height = cy;
			parameters.setPreviewSize(cx, cy);
			List<int[]> range = parameters.getSupportedPreviewFpsRange();
			if (range == null) {
                // Picks the smallest rate at or above fps, or else the highest rate. For fps 20
                // with rates 15, 24 and 30 this gives 24; with only 15 it gives 15.
                List<Integer> frs = parameters.getSupportedPreviewFrameRates();
                Integer fmin = 999, fmax = 0;
                for (Integer fv : frs) {
                    if (fv >= fps) {
                        fmin = Math.min(fv, fmin);
                    }
                    fmax = Math.max(fv, fmax);
                }
                parameters.setPreviewFrameRate(fmin != 999 ? fmin : fmax);
            } else {
                // prefer the range whose max fps reaches the requested rate with the least excess
                int rmin = 0, rmax = 0;
                for (int[] rg : range) {
                    // Ranges are in thousandths of a frame per second, and the first range seeds
                    // the choice.
                    if (rmin == 0 || rmax == 0) {
                        rmin = rg[0];
                        rmax = rg[1];
                        continue;
                    }
                    int d1 = rmax - (fps * 1000);
                    int d2 = rg[1] - (fps * 1000);
                    // Equal maxima keep the lower minimum. For fps 15, seeded with [15000,15000],
                    // the candidate [7000,30000] gives d1 0 and d2 15000, so [15000,15000] stays
                    // because it overshoots less.
                    if (d1 == d2) {
                        if (rmin > rg[0]) {
                            rmin = rg[0];
                        }
                    } else if (d1 < 0 || d2 < 0) {
                        if (d2 > 0) {
                            rmin = rg[0];
                            rmax = rg[1];
                        } else if (d1 > 0) {
                            // current range already reaches the rate, candidate does not
                        } else if (d1 < d2) {
                            rmin = rg[0];
                            rmax = rg[1];
                        }
                    } else {
                        if (d1 > d2) {
                            rmin = rg[0];
                            rmax = rg[1];
                        }
                    }
                }
                parameters.setPreviewFpsRange(rmin, rmax);
            }
			_camera.setParameters(parameters);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
				PixelFormat info = new PixelFormat();
				PixelFormat.getPixelFormatInfo(previewFormat, info);
				// At 12 bits per pixel, 640x480 needs 460800 bytes per buffer; three buffers cycle
				// between the camera and onPreviewFrame.
				int bufSize = _width * _height * info.bitsPerPixel / 8;
				for (int i = 0; i < 3; i++) {
					byte[] buffer = new byte[bufSize];
					_camera.addCallbackBuffer(buffer);
				}
				_camera.setPreviewCallbackWithBuffer(this);
				_ownsBuffers = true;
			} else {
				_camera.setPreviewCallback(this);
				_ownsBuffers = false;
			}

			int[] info = new int[3];
			getOrient(_captureId, info);
			_camAngle = info[1];
			_dir = info[0] == 1 ? 1 : -1;
			int lbufSize = (cx * cy) * 3 / 2;
			// width*height*3/2 bytes, reused across restarts unless the new size needs more.
			if (_bufI420 == null || lbufSize > _bufI420.capacity()) {
				_bufI420 = ByteBuffer.allocateDirect(lbufSize);
				_bufI420 = _bufI420.order(ByteOrder.nativeOrder());
			}
			try {
				_camera.setPreviewTexture(_preview);
				_camera.startPreview();
				ZmfVideo.logInfo("camera startPreview");
			} catch (Exception ex) {
				ZmfVideo.onErrorOccurred("camera " + _captureId
						+ ":" + ex.getLocalizedMessage());
				_camera.release();
				_camera = null;
				_captureId = null;
				return -1;
			}
			return 0;
		}

		int stop(int camId, String captureId) {
			// The watchdog is removed and _captureId cleared first, so late run or onError calls
			// report nothing for a stopped capture.
			Zmf._handler.removeCallbacks(this);
			_captureId = null;
			if (_camera != null) {
				_camera.stopPreview();
				try {
					_camera.setPreviewDisplay(null);
				} catch (Exception ex) {
					ZmfVideo.logError("Failed to setPreviewDisplay(null)");
				}
				if (_ownsBuffers) {
					_camera.setPreviewCallbackWithBuffer(null);
				} else {
					_camera.setPreviewCallback(null);
				}
				_camera.release();
				_camera = null;
				ZmfVideo.onCaptureDidStop(captureId);
			}
			return 0;
		}
	}

	/**
	 * A non-null thread marks an open attempt that is still running.
	 */
	private Device[] _devices = new Device[16];
	private Thread[] _threads = new Thread[16];
	private SurfaceTexture _preview = new SurfaceTexture(0);

	CamView(Context context) {
		super(context);

		for (int i = 0; i < _devices.length; i++) {
			_devices[i] = new Device();
		}
	}

	@Override
	int start(final String captureId, final int width, final int height, final int fps) {
		int loc = getIndexById(captureId);
		if (loc < 0 || loc >= _devices.length) {
			return -1;
		}

		if (_devices[loc]._camera != null || _devices[loc]._captureId != null) {
			ZmfVideo.logError(captureId + " already started");
			return -1;
		}

		// While an earlier open thread is still running, the request is reported as a disconnect
		// yet returns 0.
		if (_threads[loc] == null) {
			// Set before the thread runs, so a stop that takes the lock first cancels the open.
			_devices[loc]._captureId = captureId;
			_threads[loc] = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.yield();
					try {
						synchronized (_devices[loc]) {
							if (_devices[loc]._captureId != null) {
								_devices[loc].start(Camera.open(loc), width, height, fps);
							}
						}
					} catch (Exception e) {
						// The camera is released whatever failed after it opened. A failure is
						// reported only if no stop intervened.
						synchronized (_devices[loc]) {
							if (_devices[loc]._camera != null) {
								_devices[loc]._camera.release();
								_devices[loc]._camera = null;
							}
							if (_devices[loc]._captureId != null) {
								_devices[loc]._captureId = null;
								Zmf.videoErrorOccurred("camera " + captureId + ":" + e.getLocalizedMessage());
							}
						}
					}
					_threads[loc] = null;
				}
			});
			_threads[loc].setPriority(3);
			_threads[loc].start();
			Zmf._handler.postDelayed(_devices[loc], 10 * 1000);
		} else {
			ZmfVideo.onErrorOccurred("camera " + captureId + ":" + "disconnect");
		}
		return 0;
	}

	@Override
	int stop(final String captureId) {
		int loc = getIndexById(captureId);
		if (loc < 0 || loc >= _devices.length) {
			return 0;
		}

		// Locking waits for an open in progress to finish before tearing it down.
		synchronized (_devices[loc]) {
			if (_devices[loc]._captureId != null) {
				_devices[loc].stop(loc, captureId);
			}
		}
		return 0;
	}

	@Override
	int stopAll() {
		for (int i = 0; i < _devices.length; i++) {
			synchronized (_devices[i]) {
				if (_devices[i]._captureId != null) {
					_devices[i].stop(i, _devices[i]._captureId);
				}
			}
		}
		return 0;
	}

	@Override
	int rotate(String captureId, int rotate) {
		int loc = getIndexById(captureId);
		if (loc < 0 || loc >= _devices.length) {
			return 0;
		}

		// onPreviewFrame uses the new angle from its next frame; no lock is taken.
		_devices[loc]._rotateAngle = rotate;
		return 0;
	}

	@Override
	int effect(String captureId, int type, JSONObject params, Object[] retValues) {
		int loc = getIndexById(captureId);
		if (loc < 0 || loc >= _devices.length) {
			return -1;
		}
		return _devices[loc].effect(type, params, retValues);
	}
}
