/*
 * Static front end for video capture and rendering. initialize creates one shared VideoCapture
 * after Zmf.initialize succeeds, and most capture, conversion and event methods first check that
 * this capture exists, logging an error otherwise. Render methods accept a SurfaceView only when
 * it implements Render, and the views that are started or added are kept in a set so that events
 * for a given name can reach them. Package-private methods pass capture and render events to every
 * registered Callback, while the public on* methods forward events into Zmf. Call initialize
 * before any capture or event method, and call terminate to drop the capture and clear both sets.
 */
package com.zenrimex.zmf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ZmfVideo {
	/**
	 * type: video source and render.
	 */
	/**
	 * video source is remote peer.
	 */
	public static final int SOURCE_PEER = 0;
	/**
	 * video source is local capture.
	 */
	public static final int SOURCE_CAPTURE = 1;
	/**
	 * video source is local file.
	 */
	public static final int SOURCE_FILE = 2;

	public static final int ROTATION_ANGLE_0 = 0;
	public static final int ROTATION_ANGLE_90 = 90;
	public static final int ROTATION_ANGLE_180 = 180;
	public static final int ROTATION_ANGLE_270 = 270;

	/**
	 * type: capture names of the back and front camera.
	 */
	public static String CAPTURE_BACK;
	/**
	 * Both names stay null until initialize copies CaptureBack and CaptureFront into them after
	 * the capture is created. This class never writes CaptureBack or CaptureFront, so the copy
	 * takes whatever they hold at that moment.
	 */
	public static String CAPTURE_FRONT;
	public static String CaptureBack;
	public static String CaptureFront;

	/**
	 * type: PIXEL_I420,PIXEL_IYUV,PIXEL_RGB24,PIXEL_ABGR,PIXEL_ARGB,
	 * PIXEL_ARGB4444,PIXEL_RGB565,PIXEL_BGRA
	 */
	public static final int PIXEL_I420 = 1;
	/**
	 * These format codes reach Zmf unchanged through the format argument of convertFromI420,
	 * convertToI420 and onRender.
	 */
	public static final int PIXEL_IYUV = 2;
	public static final int PIXEL_RGB24 = 3;
	public static final int PIXEL_ABGR = 4;
	public static final int PIXEL_ARGB = 5;
	public static final int PIXEL_ARGB4444 = 6;
	public static final int PIXEL_RGB565 = 7;
	public static final int PIXEL_ARGB1555 = 8;
	public static final int PIXEL_YUY2 = 9;
	public static final int PIXEL_YV12 = 10;
	public static final int PIXEL_UYVY = 11;
	public static final int PIXEL_MJPG = 12;
	public static final int PIXEL_NV21 = 13;
	public static final int PIXEL_NV12 = 14;
	public static final int PIXEL_BGRA = 15;

	/**
	 * type : render flag
	 */
	public static final int RENDER_AUTO = -1;
	public static final int RENDER_FULL_SCREEN = 0;
	public static final int RENDER_FULL_CONTENT = 1;

	/**
	 * type: mirror
	 */
	public static final int MIRROR_AUTO = 0;
	public static final int MIRROR_HORIZONTAL = 1;
	public static final int MIRROR_VERTICAL = 2;

	/**
	 * type: face
	 */
	public static final int FACE_FRONT = 0x01;
	public static final int FACE_BACK = 0x02;

	/**
	 * type: effect
	 */
	public static final int RENDER_EFFECT_NONE = 0;
	public static final int RENDER_EFFECT_BLUR = 1;
	public static final int RENDER_EFFECT_GREY = 2;
	public static final int RENDER_EFFECT_MASK = 3;

	/**
	 * type: capture effect
	 */
	public static final int CAPTURE_EFFECT_NONE = 0;
	public static final int CAPTURE_EFFECT_ENHANCE = 1;

	/**
	 * render callback.
	 */
	public interface RenderCallback {
		/**
		 * Register this callback with renderAddCallback, which hands it to Zmf rather than to
		 * sCallbacks, so terminate's clearing of sCallbacks leaves it in place.
		 */
		public boolean onFrame(String name, int source, int angle, int mirror, int w, int h, ByteBuffer data);
	}

	/**
	 * ZmfVideo callback.
	 */
	public interface Callback {
	    public void captureRequestStart(String name, int face, int w, int h);

        public void captureRequestChange(String name, int face, int w, int h);

	    public void captureRequestStop(String name);

	    /**
	     * In this class the only dispatcher, captureDidStart, always passes 0 for fps.
	     */
	    public void captureDidStart(String name, int face, int w, int h, int fps);

	    public void renderRequestAdd(String name, int orient);

	    public void renderRequestRemove(SurfaceView view, int orient, String name);

	    public void renderDidReceive(SurfaceView view, int source, String name, int w, int h);

	    public void renderDidResize(SurfaceView view, int source, String name, int w, int h);

	    public void renderDidStart(SurfaceView view, int source, String name, int w, int h);

	    public void videoErrorOccurred(String err);
	}

	/**
	 * Synchronized with terminate, so two threads cannot both create a capture. Returns 0 on
	 * success or when already initialized, and -1 on a null context or any failed step.
	 */
	public static synchronized int initialize(Context context) {
		if (context == null) {
			logError("android context is null");
			return -1;
		}
		// A non-null sCapture marks the video layer as initialized, so repeated calls succeed at
		// once and do not run Zmf.initialize again.
		if (sCapture != null) {
			return 0;
		}
		// Zmf must be up before the capture is created. If create then returns null, sCapture
		// stays null and -1 is returned, so the next call repeats the whole sequence, including
		// Zmf.initialize.
		if (Zmf.initialize(context) != 0) {
			return -1;
		}
		logInfo("initialize Video");
		// The capture gets the application context rather than the context that was passed in.
		sCapture = VideoCapture.create(context.getApplicationContext());
		if (sCapture == null) {
			return -1;
		}
		// Rotation stays enabled for the life of the capture; terminate disables it with
		// disableRotation(0) before it drops the capture.
		sCapture.enableRotation();
		CAPTURE_BACK = CaptureBack;
		CAPTURE_FRONT = CaptureFront;
		return 0;
	}

	/**
	 * The teardown order is camera driver, rotation, the capture reference and then Zmf. The two
	 * sets are cleared even when the layer was never initialized, so calling this twice is
	 * harmless and returns 0.
	 */
	public static synchronized int terminate() {
		trace("terminate:");
		if (sCapture != null) {
		    CamDrv.camdrvTerm();
			sCapture.disableRotation(0);
			sCapture = null;
			logInfo("terminate Video");
			Zmf.terminate();
		}
		// Any callbacks and render views still registered are forgotten here, so after a later
		// initialize callers must add their callbacks again.
		sCallbacks.clear();
		sRenders.clear();
		return 0;
	}

	/**
	 * sCallbacks is a HashSet, so adding the same callback twice registers it once, and one
	 * removeCallback then removes it.
	 */
	public static void addCallback(Callback callback) {
		sCallbacks.add(callback);
	}

	public static void removeCallback(Callback callback) {
		sCallbacks.remove(callback);
	}

	/**
	 * Returns 0 rather than -1 when uninitialized, so a caller sees an empty camera list instead
	 * of an error code.
	 */
	public static int captureGetCount() {
		trace("captureGetCount:");
		if (sCapture == null) {
			logError("video not initialized");
			return 0;
		}
		return sCapture.getCount();
	}

	/**
	 * name is an array that sCapture.getName fills in, and the returned int comes from that call.
	 */
	public static int captureGetName(int index,String[] name) {
		trace("captureGetName:" + index + ","+ name);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.getName(index, name);		
	}

	public static int captureRotate(String name,int orient) {
		trace("captureRotate:" + name + "," + orient);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.rotate(name, orient);
	}

	/**
	 * params go to the capture unchanged, alongside the parsed JSON object, which may be null.
	 */
	public static int captureEffect(String name,int effect,String json,Object[] params) {
		trace("captureEffect:" + name + ","+ effect + "," + json);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		JSONObject obj = null;
		if (json != null) {
			JSONTokener jsonParser = new JSONTokener(json);
			try {
				// A null json passes a null object through. Invalid JSON, or JSON that is not an
				// object, is logged and returns -1 before the capture is touched.
				obj = (JSONObject) jsonParser.nextValue();
			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
				logError("invalid:" + json);
				return -1;
			}
		}
		return sCapture.effect(name, effect, obj,params);
	}

	public static int captureStart(String name, int width, int height, int fps) {
		trace("captureStart:" + name + "," + width + "," + height + "," + fps);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.start(name, width, height, fps);
	}

	public static int captureStop(String name) {
		trace("captureStop:" + name);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.stop(name);		
	}

	public static int captureStopAll() {
		trace("captureStopAll:");
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.stopAll();		
	}

	/**
	 * reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00020000 means 2.0. For
	 * example, 0x00030000 (3.0) gives a GLES2View, and 0x00010001 (1.1) gives a GLES1View.
	 */
	public static SurfaceView renderNew(Context context, int version) {
        trace("renderNew:" + context + "," + version);
		if (version >= 0x00020000) {
			return new GLES2View(context);
		} else {
			return new GLES1View(context);
		}
	}

	/**
	 * This form asks ActivityManager for the device's GL ES version and then picks the view type
	 * through renderNew(context, version).
	 */
	public static SurfaceView renderNew(Context context) {
        trace("renderNew:" + context);
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo ai = am.getDeviceConfigurationInfo();
        int version = ai.reqGlEsVersion;
        return renderNew(context,version);
	}

	/**
	 * The view joins sRenders before videoRenderStart runs, and it stays there whatever that call
	 * returns.
	 */
	public static int renderStart(SurfaceView view) {
        trace("renderStart:" + view);
		if (view instanceof Render) {
			Render render = (Render) view;
            sRenders.add(view);
			return render.videoRenderStart();
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

    /**
     * Unlike renderStart, this accepts only a view that is already in sRenders. The view stays
     * tracked while isActive() is true after the stop, and it leaves the set only once it is
     * inactive.
     */
    public static int renderStop(SurfaceView view) {
        trace("renderStop:" + view);
        if ((view instanceof Render)&&sRenders.contains(view)) {
            Render render = (Render) view;
            int ret = render.videoRenderStop();
            if (!render.isActive()) {
                sRenders.remove(view);
            }
            return ret;
        } else {
            logError("SurfaceView not chhild of Zmf.Render");
            return -1;
        }
    }

    /**
     * Adding a name also tracks the view, so renderRequestRemove(orient, name) can later find it
     * through has(name).
     */
    public static int renderAdd(SurfaceView view,String name, int zOrder,int fullMode) {
        trace("renderAdd:" + view + "," + name + "," + zOrder + ","+ fullMode);
        if (view instanceof Render) {
            Render render = (Render) view;
            sRenders.add(view);
            return render.videoRenderAdd(name, zOrder, fullMode);
        } else {
            logError("SurfaceView not chhild of Zmf.Render");
            return -1;
        }
    }

	/**
	 * Replacing a name does not change sRenders, because the view's active state is not re-checked
	 * here.
	 */
	public static int renderReplace(SurfaceView view,String old, String name) {
        trace("renderRotate:" + view + "," + old + "," + name);
		if (view instanceof Render) {
			return ((Render) view).videoRenderReplace(old, name);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	/**
	 * After the name is removed, the view leaves sRenders only if it reports no remaining
	 * activity.
	 */
	public static int renderRemove(SurfaceView view,String name) {
        trace("renderRemove:" + view + "," + name);
        if (view instanceof Render) {
            Render render = (Render) view;
            int ret = render.videoRenderRemove(name);
            if (!render.isActive()) {
                sRenders.remove(view);
            }
            return ret;
        } else {
            logError("SurfaceView not chhild of Zmf.Render");
            return -1;
        }
	}

	/**
	 * The membership rule is the same as for renderRemove: the view is dropped from sRenders only
	 * when isActive() is false after everything is removed.
	 */
	public static int renderRemoveAll(SurfaceView view) {
        trace("renderRemoveAll:" + view);
        if (view instanceof Render) {
            Render render = (Render) view;
            int ret = render.videoRenderRemoveAll();
            if (!render.isActive()) {
                sRenders.remove(view);
            }
            return ret;
        } else {
            logError("SurfaceView not chhild of Zmf.Render");
            return -1;
        }
	}

	/**
	 * The four edges are passed to videoRenderMove unchanged; this method does no range or
	 * ordering check.
	 */
	public static int renderMove(SurfaceView view,String name, float left, float top,float right, float bottom) {
        trace("renderMove:" + view + "," + name + "," + left + ","+ top + "," + right + "," + bottom);
		if (view instanceof Render) {
			return ((Render) view).videoRenderMove(name, left, top, right,bottom);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	/**
	 * The JSON is parsed only after the Render check passes, so a plain SurfaceView gets -1 even
	 * if its json is valid.
	 */
	public static int renderEffect(SurfaceView view, String name, int effect, String json,Object[] params) {
        trace("renderEffect:" + view + "," + name + ","+ effect + "," + json);
		if (view instanceof Render) {
			Render render = (Render) view;
			JSONObject obj = null;
			if (json != null) {
				JSONTokener jsonParser = new JSONTokener(json);
				try {
					// This uses the same parsing rules as captureEffect: null json gives a null
					// object, and invalid json or json that is not an object returns -1.
					obj = (JSONObject) jsonParser.nextValue();
				} catch (JSONException | ClassCastException e) {
					e.printStackTrace();
					logError("invalid:" + json);
					return -1;
				}
			}
			return render.videoRenderEffect(name, effect, obj,params);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	public static int renderMirror(SurfaceView view,String name, int mirror) {
        trace("renderMirror:" + view + "," + name + "," + mirror);
		if (view instanceof Render) {
			return ((Render) view).videoRenderMirror(name, mirror);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	public static int renderFreeze(SurfaceView view,String name, boolean freeze) {
        trace("renderFreeze:" + view + ","+ name + "," + freeze);
		if (view instanceof Render) {
			return ((Render) view).videoRenderFreeze(name, freeze);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	/**
	 * This rotates the whole view, while captureRotate rotates a named capture; neither needs
	 * sCapture.
	 */
	public static int renderRotate(SurfaceView view, int orient) {
        trace("renderRotate:" + view + "," + orient);
		if (view instanceof Render) {
			return ((Render) view).videoRenderRotate(orient);
		} else {
			logError("SurfaceView not chhild of Zmf.Render");
			return -1;
		}
	}

	/**
	 * orient is an array that sCapture.getOrient fills in, and the return value comes from that
	 * call.
	 */
	public static int captureGetOrient(String name, int[] orient) {
		trace("captureGetOrient:" + name + "," + orient);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.getOrient(name, orient);
	}

	public static int captureGetIndex(String name) {
		trace("captureGetIndex:" + name);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return sCapture.getIndex(name);
	}

	/**
	 * The frame path does not call trace, so frames are not logged one by one. Before initialize,
	 * each frame is dropped with an error log.
	 */
	public static void onCapture(String name, int face, int angle, int outAngle, int w, int h, ByteBuffer data) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.onVideoCapture(name, face, angle, outAngle, w, h, data);
	}

	/**
	 * Like onCapture, this forwards each rendered frame to Zmf only while the capture exists.
	 */
	public static void onRender(String name, int format, int w, int h, int orient, int mirror , ByteBuffer data) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.onVideoRender(name, format, w, h, orient, mirror, data);
	}

	/**
	 * This is traced, unlike the frame paths, and it goes to Zmf only after initialize.
	 */
	public static void onCaptureDidStop(String name) {
		trace("onCaptureDidStop:" + name);
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.onVideoCaptureDidStop(name);
	}

	/**
	 * Even though the registration lives in Zmf, it is refused with -1 before initialize. The int
	 * result comes from Zmf.videoRenderAddCallback.
	 */
	public static int renderAddCallback(RenderCallback callback) {
		trace("renderAddCallback:" + callback);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return Zmf.videoRenderAddCallback(callback);
	}

	/**
	 * The id is passed straight to Zmf.videoRenderRemoveCallback, after the same initialized
	 * check.
	 */
	public static int renderRemoveCallback(int id) {
		trace("renderRemoveCallback:" + id);
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return Zmf.videoRenderRemoveCallback(id);		
	}

	/**
	 * The conversion itself is done by Zmf, but it still returns -1 when sCapture is null.
	 */
	public static int convertFromI420(ByteBuffer dst, int format,ByteBuffer src, int width, int height) {
		if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return Zmf.convertFromI420(dst, format, src, width, height);
	}

    /**
     * Unlike convertFromI420, the source here is a byte array, and a rotation argument is passed
     * through as well.
     */
    public static int convertToI420(ByteBuffer dst, int format,byte[] src, int width, int height, int rotation) {
        if (sCapture == null) {
			logError("video not initialized");
			return -1;
		}
		return Zmf.convertToI420(dst, format, src, width, height, rotation);
	}

	/**
	 * This forwards a render event into Zmf. It differs from the package-private renderDidReceive,
	 * which sends events to the registered Callbacks.
	 */
	public static void onRenderDidReceive(SurfaceView view, int reason,String name, int w, int h) {
        trace("onRenderDidReceive:" + view + "," + name + "," + w + ","+ h);
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.videoRenderDidReceive(view, reason, name, w, h);
	}

	public static void onRenderDidResize(SurfaceView view, int reason,String name, int w, int h) {
        trace("onRenderDidResize:" + view + "," + name + "," + w + ","+ h);
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.videoRenderDidResize(view, reason, name, w, h);
	}

	public static void onRenderDidStart(SurfaceView view, int reason,String name, int w, int h) {
        trace("onRenderDidStart:" + view + "," + name + "," + w + ","+ h);
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		Zmf.videoRenderDidStart(view, reason, name, w, h);
	}

	/**
	 * This is the public route into Zmf.onVideoRenderRequestRemove, the same call that
	 * renderRequestRemove(orient, name) makes for each matching view.
	 */
	public static void onRenderRequestRemove(SurfaceView view, int reason,String name) {
        trace("onRenderRequestRemove:" + view + "," + name);
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
        Zmf.onVideoRenderRequestRemove(view, reason, name);
    }

	/**
	 * This is the only on* forwarder without the initialized check, so errors reach Zmf even
	 * before initialize or after terminate.
	 */
	public static void onErrorOccurred(String err) {
		Zmf.videoErrorOccurred(err);
	}

	/**
	 * Returns null rather than an empty array when uninitialized, so callers must check for null.
	 */
	static int[] getCamParam(String name) {
		if (sCapture == null) {
			logError("video not initialized");
			return null;
		}
		return sCapture.getCamParam(name);
	}

	/**
	 * Every registered callback is notified, in the HashSet's unspecified order. No callback is
	 * notified before initialize.
	 */
	static void captureRequestStart(String name, int face, int w, int h) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.captureRequestStart(name, face, w, h);
		}
	}

	static void captureRequestChange(String name, int face, int w, int h) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.captureRequestChange(name, face, w, h);
		}
	}

	static void captureRequestStop(String name) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.captureRequestStop(name);
		}
	}

	/**
	 * fps is fixed at 0 because this dispatcher has no rate argument to pass on.
	 */
	static void captureDidStart(String name, int face, int w, int h) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.captureDidStart(name, face, w, h, 0);
		}
	}

	static void renderRequestAdd(String name, int orient) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.renderRequestAdd(name, orient);
		}
    }

    /**
     * This overload sends the request to the Callbacks, while the overload below routes it through
     * Zmf for each matching tracked view.
     */
    static void renderRequestRemove(SurfaceView view,int orient, String name) {
        if (sCapture == null) {
            logError("video not initialized");
            return;
        }
        for (Callback callback : sCallbacks) {
            callback.renderRequestRemove(view, orient, name);
        }
    }

    /**
     * The cast to Render holds because only renderStart and renderAdd add to sRenders, and both
     * check instanceof Render first. Views that do not hold the name are skipped, and nothing is
     * removed from sRenders here.
     */
    static void renderRequestRemove(int orient, String name) {
        if (sCapture == null) {
            logError("video not initialized");
            return;
        }
        for (SurfaceView view : sRenders) {
            if (((Render) view).has(name)) {
                Zmf.onVideoRenderRequestRemove(view, orient, name);
            }
        }
    }

    static void renderDidReceive(SurfaceView view,int orient, String name, int w, int h) {
        if (sCapture == null) {
            logError("video not initialized");
            return;
        }
        for (Callback callback : sCallbacks) {
            callback.renderDidReceive(view, orient, name, w, h);
        }
    }

	static void renderDidResize(SurfaceView view,int orient, String name, int w, int h) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.renderDidResize(view, orient, name, w, h);
		}
	}

	static void renderDidStart(SurfaceView view,int orient, String name, int w, int h) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.renderDidStart(view, orient, name, w, h);
		}
	}

	/**
	 * While the capture exists, each Callback receives the error text. Before initialize, the
	 * error is only logged.
	 */
	static void videoErrorOccurred(String err) {
		if (sCapture == null) {
			logError("video not initialized");
			return;
		}
		for (Callback callback : sCallbacks) {
			callback.videoErrorOccurred(err);
		}
	}

	/**
	 * trace messages are logged at debug level, the lowest of the four levels used below.
	 */
	private static void trace(String log) {
		logDebug(log);
	}

	// Log error
	public static void logError(String msg) {
		// The levels passed to Zmf.zmfLog run 3 for error, 2 for warning, 1 for info and 0 for
		// debug.
		Zmf.zmfLog(3, msg);
	}

	// Log warning
	public static void logWarn(String msg) {
		Zmf.zmfLog(2, msg);
	}

	// Log info
	public static void logInfo(String msg) {
		Zmf.zmfLog(1, msg);
	}

	// Log debug
	public static void logDebug(String msg) {
		Zmf.zmfLog(0, msg);
	}

	/**
	 * Non-null exactly from a successful initialize until terminate. Most methods in this class
	 * use it as their initialized flag.
	 */
	private static VideoCapture sCapture;
	/**
	 * Holds only views that implement Render. A view enters through renderStart or renderAdd and
	 * leaves when a stop or remove leaves it inactive.
	 */
	private static Set<SurfaceView> sRenders = new HashSet<SurfaceView>();
	/**
	 * The Callback listeners notified by the package-private dispatch methods. It is emptied by
	 * terminate.
	 */
	private static Set<Callback> sCallbacks = new HashSet<Callback>();
}
