/*
 * Draws video layers onto a GLSurfaceView in z order; each layer receives YUV frames through a
 * ZmfVideo render callback. A Layer's onFrame copies an accepted frame into its own buffer, sets
 * dirty and asks for a render. On the GL thread, onDrawFrame first reports start or resize, grows
 * the power-of-two texture size and passes each layer to the subclass's onLayerPrepare. It then
 * writes quad corners and texture coordinates for each textured layer into one shared vertex
 * buffer and calls onLayerDraw. Layers are looked up by renderId in _layers and drawn in the order
 * of _orders. Nothing is drawn until videoRenderStart has turned drawing on and _surfaceCreated is
 * true.
 */
package com.zenrimex.zmf;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

abstract
class GLView
    extends GLSurfaceView
    implements
        Render
{
    /**
     * Looks layers up by renderId. The same Layer objects sit in _orders, so a rename only rekeys
     * this map.
     */
    protected Map<String,Layer> _layers = new HashMap<String,Layer>();
    /**
     * Layers sorted by ascending zOrder and drawn first to last. Layers with equal zOrder keep the
     * order they were added in (see orderLayer).
     */
    private ArrayList<Layer> _orders = new ArrayList<Layer>();
    /**
     * Set by videoRenderStart and cleared by videoRenderStop. Both requestRender and onDrawFrame
     * check it.
     */
    protected boolean _drawing = false;
    /**
     * Only a subclass can set this. Until it is true, requestRender and onDrawFrame do nothing.
     */
    protected boolean _surfaceCreated = false;
    /**
     * Display rotation in degrees from videoRenderRotate. It is applied to every layer as a
     * rotation about the z axis.
     */
    private int _orient;
    /**
     * A single GL buffer name, where 0 means none exists. onDrawFrame creates it on first use and
     * releaseGL deletes it and resets it to 0.
     */
    private int[] _vbo = new int[1];
    private final int VBUF_SIZE = 64;  // sizeof(GLfloat) * 4 * 4
    /**
     * Direct, native-order staging buffer of 16 floats. The first eight are four x,y corner
     * positions, the last eight are four s,t texture coordinates, and it is refilled and uploaded
     * for each layer.
     */
    private FloatBuffer _vbuf;
    /**
     * Starts as identity. onDrawFrame rebuilds it for each layer, so it holds that layer's
     * rotation, translation and scale when onLayerDraw runs.
     */
    protected float[] _transform;

    /**
     * Per-renderId draw state that also receives frames as a render callback. bufWidth/bufHeight
     * are the latest accepted frame's size, width/height the size last taken on the GL thread, and
     * texWidth/texHeight the power-of-two texture size. dirty hands a fresh frame from onFrame to
     * onDrawFrame.
     */
    protected class Layer
        implements ZmfVideo.RenderCallback
    {
        GLView view = null;
        String renderId = null;
        int zOrder;

        int bufWidth = 0;
        int bufHeight = 0;
        int width = 0;
        int height = 0;
        int texWidth = 0;
        int texHeight = 0;

        int fullMode;

        /**
         * Texture names. When this is null or its first entry is 0, onDrawFrame skips the layer;
         * releaseGL deletes them and sets this to null.
         */
        int[] texId;

        /**
         * Quad centre and half extents in normal device coordinates, set by videoRenderMove. The
         * defaults cover the whole view.
         */
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float radiusX = 1.0f;
        float radiusY = 1.0f;

        int mirror;
        int angle;
        /**
         * Set to elapsedRealtime plus 1000 ms when the frame angle changes, or when the mirror
         * changes while the source type stays the same.
         */
        long rotateMs = 0;

        /**
         * Handle returned by renderAddCallback, or -1 before registration; the remove paths pass
         * it back to unregister.
         */
        int handle = -1;
        /**
         * Holds the latest accepted frame at width*height*3/2 bytes. For example, 640x480 needs
         * 460800. It grows when a larger frame arrives and is never shrunk.
         */
        ByteBuffer yuvBuf = null;
        ByteBuffer texBuf = null;
        boolean dirty = false;
        boolean freeze = false;

        /**
         * -1 until the first frame arrives; afterwards it is the type of the latest accepted
         * frame.
         */
        int sourceType = -1;
        int effectType = 0;
        EffectParam effect_param = null;
        /**
         * Filled in onDrawFrame. [0] and [2] are the reciprocals of the visible s and t spans, and
         * [1] and [3] are those reciprocals times the crop margins.
         */
        float[] texTrans = new float[4];

        /**
         * Returns false only when renderId is not this layer's. A null or empty frame asks
         * ZmfVideo to remove the render and returns true. An accepted frame is copied, marked
         * dirty and followed by a render request.
         */
        @Override
        public boolean onFrame(String renderId,
                               int type,
                               int angle,
                               int mirror,
                               int bufWidth,
                               int bufHeight,
                               ByteBuffer buf)
        {
            if (!this.renderId.equals(renderId)) {
                return false;
            }
            if (buf == null || bufWidth <= 0 || bufHeight <= 0) {
                ZmfVideo.onRenderRequestRemove(view, type, renderId);
                return true;
            }
            // While dirty is set, onDrawFrame has not yet taken the previous copy, so yuvBuf is
            // left alone and this frame is dropped. Freeze drops frames only once width and height
            // show a frame has already been taken.
            if (dirty || (freeze && width > 0 && height > 0)) {
                // lost frame
            }
            else {
                if (this.angle != angle) {
                    this.angle = angle;
                    rotateMs = SystemClock.elapsedRealtime() + 1000;
                }
                if (this.mirror != mirror) {
                    this.mirror = mirror;
                    // The comparison uses the old sourceType, before it is updated below, so a
                    // mirror change that arrives along with a source-type change does not restart
                    // the timer.
                    if (this.sourceType == type) {
                        rotateMs = SystemClock.elapsedRealtime() + 1000;
                    }
                }
                if (this.bufWidth != bufWidth || this.bufHeight != bufHeight) {
                    // Both sizes are zero only before the first frame since add, so
                    // onRenderDidReceive fires once. For SOURCE_CAPTURE at 90 or 270 degrees it
                    // reports the displayed size, with width and height swapped.
                    if (this.bufWidth == 0 && this.bufHeight == 0) {
                        boolean reOrder = false;
                        if (type == ZmfVideo.SOURCE_CAPTURE) {
                            switch (this.angle) {
                                case 90:
                                case 270:
                                    reOrder = true;
                                default:
                                    break;
                            }
                        }
                        ZmfVideo.onRenderDidReceive(view,
                                type,
                                renderId,
                                reOrder ? bufHeight : bufWidth,
                                reOrder ? bufWidth : bufHeight);
                    }
                    this.bufWidth = bufWidth;
                    this.bufHeight = bufHeight;
                    // The 4:2:0 size, e.g. 1280x720 gives 1382400 bytes. The copy below writes
                    // from position 0, so the buffer only needs to be at least this large.
                    final int bufSize = bufWidth * bufHeight * 3 / 2;
                    if (yuvBuf == null || yuvBuf.capacity() < bufSize) {
                        yuvBuf = ByteBuffer.allocateDirect(bufSize).order(ByteOrder.nativeOrder());
                    }
                }
                if (this.sourceType != type) {
                    this.sourceType = type;
                }
                yuvBuf.position(0);
                // The whole incoming buffer is copied from its start, whatever its current
                // position.
                yuvBuf.put((ByteBuffer)buf.position(0));
                // dirty is set before the render request so the GL thread sees a pending frame
                // when it draws.
                dirty = true;
                view.requestRender();
            }
            return true;
        }
    }

    /**
     * The vertex staging buffer holds VBUF_SIZE bytes, which is 16 floats. The transform starts as
     * a 4x4 identity.
     */
    public GLView(Context context) {
        super(context);
        _vbuf = ByteBuffer.allocateDirect(VBUF_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        _transform = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
        };
    }

    /**
     * Suppressed while stopped or before the surface exists, so frame, move, rotate and mirror
     * calls do not wake the GL thread.
     */
    @Override
    public void requestRender() {
        if (_drawing && _surfaceCreated) {
            super.requestRender();
        }
    }

    /**
     * Zeroing width and height makes onDrawFrame report onRenderDidStart again for each layer's
     * next frame. _drawing is set before requestRender, which would otherwise be ignored. Calling
     * it again while drawing does nothing; it always returns 0.
     */
    public int videoRenderStart() {
        if (_drawing == false) {
            _drawing = true;
            for (Layer l : _orders) {
                l.width = 0;
                l.height = 0;
            }
            onResume();
            requestRender();
        }
        return 0;
    }

    /**
     * Only layers that already have a taken frame and no pending one are handled. Texture sizes
     * regrow from 0 after releaseGL, so newSize becomes true and onLayerPrepare is asked to create
     * ids again.
     */
    protected void allocateGL() {
        for (Layer l : _orders) { // re-create textures for layers that already have frames
            if (l.dirty || l.width <= 0 || l.height <= 0) {
                continue;
            }
            boolean newSize = false;
            if (l.width > l.texWidth || l.height > l.texHeight) {
                l.texWidth = minPowerOf2(l.width);
                l.texHeight = minPowerOf2(l.height);
                newSize = true;
            }
            onLayerPrepare(l, true, newSize);
        }
    }

    /**
     * Makes GL calls, so it has to run where the GL context is current; the callers queue it to
     * the GL thread. Resetting texWidth and texHeight to 0 forces the next prepare to report a new
     * size.
     */
    protected void releaseGL() {
        if (_vbo[0] != 0) {
            GLES11.glDeleteBuffers(1, _vbo, 0);
            _vbo[0] = 0;
            checkGlError("glDeleteBuffers");
        }
        synchronized (_orders) {
            for (Layer l : _orders) {
                if (l.texId != null) {
                    GLES10.glDeleteTextures(l.texId.length, l.texId, 0);
                    l.texId = null;
                    checkGlError("glDeleteTextures");
                }
                l.texWidth = l.texHeight = 0;
            }
        }
    }

    /**
     * Clearing _drawing first makes any later requestRender a no-op. Layers stay registered and
     * keep receiving frames. Calling it while stopped does nothing.
     */
    public int videoRenderStop() {
        if (_drawing == true) {
            _drawing = false;
            queueEvent(new Runnable() {
                public void run() {
                    releaseGL();
                }
            });
            onPause();
        }
        return 0;
    }

    /**
     * Queues a release of GL objects on the GL thread when the surface goes away, then lets
     * GLSurfaceView handle the destruction.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        queueEvent(new Runnable() {
            public void run() {
                releaseGL();
            }
        });
        super.surfaceDestroyed(holder);
    }

    /**
     * Cleans up any layers still registered when the view is collected. Each one is unregistered
     * from ZmfVideo, its effects are unreffed, and an error is logged naming its handle and
     * renderId.
     */
    protected void finalize() throws Throwable {
        _orders.clear();
        for (Layer layer : _layers.values()) {
            ZmfVideo.renderRemoveCallback(layer.handle);
            if (layer.effect_param != null && layer.effect_param.effect != null) {
                for (EffectFx fx : layer.effect_param.effect) {
                    if (fx != null) {
                        fx.unref();
                    }
                }
            }
            ZmfVideo.logError(String.format(Locale.US,
                    "renderStop() missing. remove[%d]:%s",
                    layer.handle,
                    layer.renderId));
        }
        _layers.clear();
        super.finalize();
    }

    @Override
    public boolean has(String renderId) {
        return _layers.get(renderId) != null;
    }

    /**
     * True while drawing, or while any layer is still registered even after a stop.
     */
    public boolean isActive() {
        return _drawing || _layers.size() > 0;
    }

    /**
     * A new renderId gets a Layer that is registered with ZmfVideo and inserted by zOrder. For an
     * existing id, all sizes reset to 0, so the next frame triggers onRenderDidReceive and
     * onRenderDidStart again; it is reordered only if zOrder changed. Both cases return 0.
     */
    public int videoRenderAdd(String renderId,
                              int zOrder,
                              int fullMode) {
        Layer layer = _layers.get(renderId);
        if (layer == null) {
            layer = new Layer();
            layer.view = this;
            layer.renderId = renderId;
            layer.zOrder = zOrder;
            layer.fullMode = fullMode;
            layer.bufWidth = 0;
            layer.bufHeight = 0;
            layer.width = 0;
            layer.height = 0;
            _layers.put(renderId, layer);
            layer.handle = ZmfVideo.renderAddCallback(layer);
            synchronized(_orders) {
                orderLayer(layer);
            }
        }
        else {
            synchronized(_orders) {
                layer.fullMode = fullMode;
                layer.bufWidth = 0;
                layer.bufHeight = 0;
                layer.width = 0;
                layer.height = 0;
                if (layer.zOrder != zOrder) {
                    layer.zOrder = zOrder;
                    _orders.remove(layer);
                    orderLayer(layer);
                }
            }
        }
        ZmfVideo.logInfo(String.format(Locale.US, "add[%d]:%s", layer.handle, layer.renderId));
        return 0;
    }

    /**
     * Only the map key and renderId change; the position in _orders and the callback handle stay.
     * If newId is already mapped, that map entry is replaced. Returns -1 if oldId is unknown.
     */
    public int videoRenderReplace(String oldId, String newId) {
        Layer layer = _layers.get(oldId);
        if (layer == null) {
            return -1;
        }
        layer.renderId = newId;
        _layers.remove(oldId);
        _layers.put(newId, layer);
        return 0;
    }

    /**
     * Unmaps the layer, takes it out of the draw order and unregisters its callback, then unrefs
     * its effects. Returns -1 if renderId is unknown.
     */
    public int videoRenderRemove(String renderId) {
        Layer layer = _layers.get(renderId);
        if (layer == null) {
            return -1;
        }
        _layers.remove(renderId);
        synchronized (_orders) {
            _orders.remove(layer);
        }
        ZmfVideo.renderRemoveCallback(layer.handle);
        if (layer.effect_param != null && layer.effect_param.effect != null) {
            for (EffectFx fx : layer.effect_param.effect) {
                if (fx != null) {
                    fx.unref();
                }
            }
        }
        ZmfVideo.logInfo(String.format(Locale.US, "remove[%d]:%s", layer.handle, layer.renderId));
        return 0;
    }

    public int videoRenderRemoveAll() {
        synchronized (_orders) {
            _orders.clear();
        }
        for (Layer layer : _layers.values()) {
            ZmfVideo.renderRemoveCallback(layer.handle);
            if (layer.effect_param != null && layer.effect_param.effect != null) {
                for (EffectFx fx : layer.effect_param.effect) {
                    if (fx != null) {
                        fx.unref();
                    }
                }
            }
            ZmfVideo.logInfo(String.format(Locale.US, "remove[%d]:%s", layer.handle, layer.renderId));
        }
        _layers.clear();
        return 0;
    }

    /**
     * Takes a rectangle in view fractions, with top at 0. Example: left 0.5, right 1, top 0,
     * bottom 0.5 gives offsetX 0.5, offsetY 0.5 and radii 0.5, which is the top-right quarter.
     */
    public int videoRenderMove(String renderId,
                               float left,
                               float top,
                               float right,
                               float bottom) {
        Layer layer = _layers.get(renderId);
        if (layer == null) {
            return -1;
        }
        layer.offsetX =   left + right - 1.0f;
        layer.offsetY = - top  - bottom + 1.0f;
        layer.radiusX = right - left;
        layer.radiusY = bottom - top;
        requestRender();
        return 0;
    }

    public int videoRenderRotate(int angle) {
        // Remainder keeps the sign, so 450 becomes 90 and -90 stays -90. onDrawFrame treats only
        // 90 and 270 as swapping the canvas axes.
        angle %= 360;
        _orient = angle;
        requestRender();
        return 0;
    }

    public int videoRenderMirror(String renderId,
                                 int mirror) {
        Layer layer = _layers.get(renderId);
        if (layer == null) {
            return -1;
        }
        // Lasts only until a frame arrives with a different mirror value, because onFrame then
        // overwrites it.
        layer.mirror = mirror;
        requestRender();
        return 0;
    }

    /**
     * Requests no render; the flag takes effect when the next frame arrives.
     */
    public int videoRenderFreeze(String renderId, boolean freeze) {
        Layer layer = _layers.get(renderId);
        if (layer == null) {
            return -1;
        }
        layer.freeze = freeze;
        return 0;
    }

    /**
     * Smallest power of two that is not below i, and 1 for i of 1 or less. For example, 720 gives
     * 1024 and 1280 gives 2048.
     */
    private static int minPowerOf2(int i) {
        int n = 1;
        while (n < i) {
            n <<= 1;
        }
        return n;
    }

    /**
     * Scans from the end and inserts after the last layer whose zOrder is not greater. Example:
     * zOrders [0,1,1,3] with a new layer at 1 insert at index 3, before the 3. If none qualifies,
     * the layer goes first.
     */
    private void orderLayer(Layer layer) {
        int i = _orders.size() - 1;
        for (; i >= 0; i--) {
            if (_orders.get(i).zOrder <= layer.zOrder) {
                _orders.add(i + 1, layer);
                break;
            }
        }
        if (i < 0) {
            _orders.add(0, layer);
        }
    }

    /**
     * createId is true when a new frame was taken or allocateGL rebuilds. newSize is true when
     * texWidth or texHeight grew.
     */
    abstract void onLayerPrepare(Layer layer,
                                 boolean createId,
                                 boolean newSize);
    abstract void onLayerDraw(Layer layer);

    /**
     * Two passes over _orders. The first takes pending frames and prepares textures; the second
     * computes geometry and texture coordinates per layer and calls onLayerDraw.
     */
    public void onDrawFrame(GL10 gl) {
        {
            if (!_surfaceCreated || !_drawing) {
                return;
            }
            final int canvasWidth = getWidth();
            final int canvasHeight = getHeight();
            synchronized (_orders) { // prepare data
                for (Layer l : _orders) {
                    if (l.dirty) {
                        // Here 90 and 270 swap the reported size for every source type, not only
                        // SOURCE_CAPTURE as in onFrame.
                        boolean reOrder = l.angle == 90 || l.angle == 270;
                        // Non-zero width means a frame was already taken since add or start, so
                        // only a size change is reported. Otherwise this is the first frame and
                        // start is reported.
                        if (l.width != 0 && l.height != 0) {
                            if (l.width != l.bufWidth || l.height != l.bufHeight) {
                                ZmfVideo.onRenderDidResize(this,
                                        l.sourceType,
                                        l.renderId,
                                        reOrder ? l.bufHeight : l.bufWidth,
                                        reOrder ? l.bufWidth : l.bufHeight);
                            }
                        }
                        else {
                            ZmfVideo.onRenderDidStart(this,
                                    l.sourceType,
                                    l.renderId,
                                    reOrder ? l.bufHeight : l.bufWidth,
                                    reOrder ? l.bufWidth : l.bufHeight);
                        }

                        l.width = l.bufWidth;
                        l.height = l.bufHeight;
                        boolean newSize = false;
                        if (l.width > l.texWidth || l.height > l.texHeight) {
                            l.texWidth = minPowerOf2(l.width);
                            l.texHeight = minPowerOf2(l.height);
                            newSize = true;
                        }
                        onLayerPrepare(l, true, newSize);
                        // Clearing dirty only after onLayerPrepare lets onFrame overwrite yuvBuf
                        // again.
                        l.dirty = false;
                    }
                    else if (l.texWidth > 0 && l.texHeight > 0) {
                        onLayerPrepare(l, false, false);
                    }
                }
            }

            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // The 64-byte buffer is created once. Its contents are replaced for every layer with
            // glBufferSubData.
            if (_vbo[0] == 0) {
                GLES11.glGenBuffers(1, _vbo, 0);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, _vbo[0]);
                GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER,
                                    VBUF_SIZE,
                                    _vbuf.position(0),
                                    GLES11.GL_DYNAMIC_DRAW);
                GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);

                checkGlError("glBufferData");
            }

            synchronized (_orders) {
                for (Layer l : _orders) {
                    if (l.texId == null || l.texId[0] == 0) {
                        continue;
                    }

                    // Corners are written top-left, top-right, bottom-left, bottom-right as plus
                    // or minus radius; the centre offset comes from the transform.
                    _vbuf.position(0);
                    _vbuf.put(- l.radiusX);
                    _vbuf.put(  l.radiusY);
                    _vbuf.put(  l.radiusX);
                    _vbuf.put(  l.radiusY);
                    _vbuf.put(- l.radiusX);
                    _vbuf.put(- l.radiusY);
                    _vbuf.put(  l.radiusX);
                    _vbuf.put(- l.radiusY);

                    Matrix.setIdentityM(_transform, 0);
                    // Rotation is applied before translation in the product, so the layer's offset
                    // turns along with the display orientation.
                    Matrix.rotateM(_transform, 0, _orient, 0.0f, 0.0f, -1.0f);
                    Matrix.translateM(_transform, 0, l.offsetX, l.offsetY, 0.0f);
                    boolean reOrient = (_orient == 90 || _orient == 270);
                    final int texAngle = l.angle;
                    // Fraction of the texture covered up to the last texel. For example, width 640
                    // in a 1024 texture gives 639/1024, about 0.624.
                    final float txMax = (float)(l.width  - 1) / (float)l.texWidth;
                    final float tyMax = (float)(l.height - 1) / (float)l.texHeight;

                    final float wx = reOrient ? canvasHeight : canvasWidth;
                    final float wy = reOrient ? canvasWidth : canvasHeight;
                    // radius times the canvas size gives the quad's full pixel size, e.g. radiusX
                    // 1 covers the whole width.
                    float ww = l.radiusX * wx;
                    float wh = l.radiusY * wy;
                    float rw, rh;
                    // For frames at 90 or 270 the quad extents are swapped, so rw and rh are
                    // measured along the frame's own axes.
                    switch (texAngle) {
                    case 90:
                    case 270:
                        rw = wh;
                        rh = ww;
                        break;

                    case 0:
                    case 180:
                    default:
                        rw = ww;
                        rh = wh;
                        break;
                    }

                    // vr and hr are frame-to-quad ratios, and scale is the smaller one. reduce is
                    // the fraction of the frame cut off by cropping. Example: a 640x480 frame in a
                    // 1280x1080 quad gives vr 0.5, hr 0.444 and reduce about 0.111, so auto mode
                    // crops.
                    final float vr = l.width / rw;
                    final float hr = l.height / rh;
                    final float scale = (vr > hr) ? hr : vr;
                    float reduce = (vr > hr) ? (l.width - hr * rw) / l.width :
                            (l.height - vr * rh) / l.height;

                    int fullMode;
                    // RENDER_AUTO chooses crop-to-fill when under 30% of the frame would be cut,
                    // else fit with borders. Any value other than RENDER_FULL_CONTENT takes the
                    // crop path.
                    if (l.fullMode == ZmfVideo.RENDER_AUTO) {
                        if (reduce < 0.3) { // < 30%
                            fullMode = ZmfVideo.RENDER_FULL_SCREEN;
                        }
                        else {
                            fullMode = ZmfVideo.RENDER_FULL_CONTENT;
                        }
                    }
                    else {
                        fullMode = l.fullMode;
                    }
                    final float hoffset, voffset;
                    // Fit mode scales the quad down along the axis where the frame is relatively
                    // narrower. In the 640x480 into 1280x1080 example, sx 0.5 > sy 0.444, so the
                    // height is scaled by 0.889.
                    if (fullMode == ZmfVideo.RENDER_FULL_CONTENT) {
                        hoffset = voffset = 0;
                        final boolean swapped = (texAngle == 90 || texAngle == 270);
                        final float sx = swapped ? hr : vr;
                        final float sy = swapped ? vr : hr;
                        if (sx <= sy) {
                            Matrix.scaleM(_transform, 0, sx / sy, 1.0f, 1.0f);
                        }
                        else {
                            Matrix.scaleM(_transform, 0, 1.0f, sy / sx, 1.0f);
                        }
                    }
                    else {
                        // Crop mode gives the texture-coordinate margin trimmed from each side.
                        // Example: (640 - 0.444*1280)/2/1024 ≈ 0.035 horizontally, while voffset
                        // is 0 because height fits exactly.
                        hoffset = (l.width -  scale * rw) / 2.0f / l.texWidth;
                        voffset = (l.height - scale * rh) / 2.0f / l.texHeight;
                    }
                    // With these, s*texTrans[0] - texTrans[1] is 0 at s = hoffset and 1 at s =
                    // txMax - hoffset, and likewise for t.
                    l.texTrans[0] = 1.0f / (txMax - 2.0f * hoffset);
                    l.texTrans[1] = l.texTrans[0] * hoffset;
                    l.texTrans[2] = 1.0f / (tyMax - 2.0f * voffset);
                    l.texTrans[3] = l.texTrans[2] * voffset;

                    // vertices: 0 | 1
                    //           2 | 3
                    float[] texRect = new float[8];
                    // Each case assigns the frame's corners to the fixed screen corners so that
                    // the picture appears rotated by texAngle.
                    switch (texAngle) {
                    case 90:
                        texRect[0] = hoffset;
                        texRect[1] = tyMax - voffset;
                        texRect[2] = hoffset;
                        texRect[3] = voffset;
                        texRect[4] = txMax - hoffset;
                        texRect[5] = tyMax - voffset;
                        texRect[6] = txMax - hoffset;
                        texRect[7] = voffset;
                        break;

                    case 180:
                        texRect[0] = txMax - hoffset;
                        texRect[1] = tyMax - voffset;
                        texRect[2] = hoffset;
                        texRect[3] = tyMax - voffset;
                        texRect[4] = txMax - hoffset;
                        texRect[5] = voffset;
                        texRect[6] = hoffset;
                        texRect[7] = voffset;
                        break;

                    case 270:
                        texRect[0] = txMax - hoffset;
                        texRect[1] = voffset;
                        texRect[2] = txMax - hoffset;
                        texRect[3] = tyMax - voffset;
                        texRect[4] = hoffset;
                        texRect[5] = voffset;
                        texRect[6] = hoffset;
                        texRect[7] = tyMax - voffset;
                        break;

                    case 0:
                    default:
                        texRect[0] = hoffset;
                        texRect[1] = voffset;
                        texRect[2] = txMax - hoffset;
                        texRect[3] = voffset;
                        texRect[4] = hoffset;
                        texRect[5] = tyMax - voffset;
                        texRect[6] = txMax - hoffset;
                        texRect[7] = tyMax - voffset;
                        break;
                    }
                    // Mirroring applies only to SOURCE_CAPTURE. Horizontal swaps the left and right
                    // vertices' coordinates, and vertical swaps top and bottom.
                    if (l.sourceType == ZmfVideo.SOURCE_CAPTURE) {
                        switch (l.mirror) {
                        case ZmfVideo.MIRROR_HORIZONTAL:
                            swap(texRect, 0, 2);
                            swap(texRect, 1, 3);
                            swap(texRect, 4, 6);
                            swap(texRect, 5, 7);
                            break;

                        case ZmfVideo.MIRROR_VERTICAL:
                            swap(texRect, 0, 4);
                            swap(texRect, 1, 5);
                            swap(texRect, 2, 6);
                            swap(texRect, 3, 7);
                            break;
                        }
                    }

                    // The texture coordinates follow the eight position floats and fill floats 8
                    // to 15.
                    _vbuf.put(texRect);
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, _vbo[0]);
                    GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, VBUF_SIZE, _vbuf.position(0));

                    onLayerDraw(l);

                    // Unbound after the subclass has drawn, so no array buffer stays bound between
                    // layers.
                    GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
                }
            }
        }
    }

    private void swap(float[] array, int idx1, int idx2) {
        final float v = array[idx1];
        array[idx1] = array[idx2];
        array[idx2] = v;
    }

    /**
     * Calls glGetError until it returns 0, logging every pending error with the operation name.
     */
    protected void checkGlError(String op) {
        for (int error = GLES10.glGetError(); error != 0; error = GLES10.glGetError()) {
            ZmfVideo.logError(op + ": glError " + error);
        }
    }
}
