/*
 * Renders each layer with fixed-function GL ES 1.x. onLayerPrepare converts the layer's I420 frame
 * to RGBA on the CPU and uploads it into one texture, and onLayerDraw draws that texture on the
 * quad held in the bound VBO, with _transform as the modelview matrix. The surface callbacks set
 * the viewport and clear colour, and drop and rebuild GL resources through GLView's releaseGL and
 * allocateGL. Frames are drawn only on request, and every effect request is refused.
 */
package com.zenrimex.zmf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * The render view for GL ES 1.x: each layer's I420 frame is turned into one RGBA texture and drawn
 * as the VBO's quad. Without shaders there are no effects.
 */
class GLES1View extends GLView implements GLSurfaceView.Renderer {

    public GLES1View(Context context) {
        super(context);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // GLSurfaceView needs the config chooser before setRenderer and the render mode after it.
        // The 8-bit RGBA config has no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public int videoRenderEffect(String name, int type, JSONObject json, Object[] objects) {
        // There are no shaders here, so every effect name and type fails with -1.
        return -1;
    }

    @Override
    void onLayerPrepare(Layer layer, boolean hasYuv, boolean newTexture) {
        // A new texture replaces the old one, whose name is deleted first. Storage of texWidth x
        // texHeight is allocated with no data, and later frames are written into its top-left
        // corner.
        if (newTexture) {
            if (layer.texId != null) {
                GLES10.glDeleteTextures(layer.texId.length, layer.texId, 0);
            }
            layer.texId = new int[1];
            GLES10.glGenTextures(1, layer.texId, 0);
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, layer.texId[0]);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
            GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, layer.texWidth, layer.texHeight, 0,
                GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, null);
            checkGlError("glTexImage2D");
        }

        if (hasYuv) {
            // 4 bytes a pixel, e.g. 640x480 gives 1228800 bytes. The buffer only grows.
            int needLen = layer.bufWidth * layer.bufHeight * 4;
            if (layer.texBuf == null || layer.texBuf.capacity() < needLen) {
                layer.texBuf = ByteBuffer.allocateDirect(needLen).order(ByteOrder.nativeOrder());
            }
            // A non-zero result logs and returns before the upload, so the texture keeps its
            // previous frame.
            if (ZmfVideo.convertFromI420(layer.texBuf, ZmfVideo.PIXEL_ABGR, layer.yuvBuf, layer.bufWidth, layer.bufHeight) != 0) {
                ZmfVideo.logError("convert failed");
                return;
            }
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, layer.texId[0]);
            // Only layer.width x layer.height is copied, at offset 0, so the texture may be larger
            // than the frame. position(0) makes GL read from the buffer's start.
            GLES10.glTexSubImage2D(GLES10.GL_TEXTURE_2D, 0, 0, 0, layer.width, layer.height,
                GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, layer.texBuf.position(0));
            checkGlError("glTexSubImage2D");
        }
    }

    @Override
    void onLayerDraw(Layer layer) {
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        // _transform, kept by GLView, places the quad.
        GLES10.glLoadMatrixf(_transform, 0);
        GLES10.glEnable(GLES10.GL_TEXTURE_2D);
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, layer.texId[0]);
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        // The bound VBO holds 8 position floats, then 8 texture floats.
        GLES11.glVertexPointer(2, GLES10.GL_FLOAT, 0, 0);
        // The texture coordinates start 8 floats x 4 bytes = 32 bytes into the VBO.
        GLES11.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, 8 * 4);
        // Four vertices drawn as a triangle strip make the two triangles of one quad.
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
        GLES10.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
        GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);
        checkGlError("glDrawArrays");
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES10.glViewport(0, 0, width, height);
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Runs on every size change, after the viewport is set.
        allocateGL();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // A new context has none of the old GL names.
        releaseGL();
        // Set only after the old GL state has been dropped.
        _surfaceCreated = true;
    }
}
