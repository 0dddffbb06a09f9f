/*
 * Draws video layers with OpenGL ES 2.0, passing each layer's frame through a chain of shader
 * effects chosen per layer. Effect requests arrive through videoRenderEffect and are queued onto
 * the GL thread. There setupEffectFxList maps an effect type to a list of effect classes, and
 * fillEffectSlot fills that list from a shared pool of reference-counted instances. onLayerPrepare
 * uploads the frame's Y, U and V planes into three luminance textures and prepares each effect.
 * onLayerDraw then runs the chain, bouncing intermediate results between two view-sized
 * framebuffer textures before the last pass draws to the screen.
 */
package com.zenrimex.zmf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

class GLES2View extends GLView implements GLSurfaceView.Renderer {
    
    /**
     * Two view-sized color textures that effect passes alternately write and read; 0 means not
     * created yet, and prepareFramebuffer creates them on first use.
     */
    int _texEffect[] = new int[2];
    /**
     * Framebuffer objects paired by index with _texEffect; 0 means not created yet.
     */
    int _fboEffect[] = new int[2];
    private int _viewWidth;
    private int _viewHeight;
    
    /**
     * Pool of effect instances shared by all layers; a class appears at most once because
     * fillEffectSlot reuses an existing instance of that class before taking an empty slot.
     */
    EffectFx[] _effects = new EffectFx[10]; 
    
    public GLES2View(Context context) {
        super(context);
        // A translucent surface, together with the 8-bit alpha channel below and the transparent
        // clear color in onSurfaceChanged, lets content behind the view show through.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        
        // RGBA 8888 with no depth or stencil buffer, since effect passes only draw flat quads.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        
        setRenderer(this);
        // Frames are drawn only when requestRender is called, so a changed effect chain must
        // request a render to become visible.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    
    /**
     * Builds a new chain with one instance per requested class, in order, and swaps it into
     * effect_param. Returns false, leaving the old chain in place, when the pool has no free slot
     * or an instance cannot be created.
     */
    private boolean fillEffectSlot(EffectParam effect_param, Class<?>[] fxs) {
        boolean ok = false;
        EffectFx[] fx_need_store = new EffectFx[fxs.length];
        
        for (int i = 0; i < fxs.length; i++) {
            int storeSlot = -1;
            // Scans the whole pool: it stops at an instance of exactly this class, otherwise it
            // remembers the first empty slot seen.
            for (int j = 0; j < _effects.length; j++) {
                if (_effects[j] == null) {
                    if (storeSlot < 0) {
                        storeSlot = j;  
                    }
                } else {
                    if (_effects[j].getClass() == fxs[i]) {
                        fx_need_store[i] = _effects[j].ref();
                        break;
                    }
                }
            }
            
            if (fx_need_store[i] != null) {
                continue;
            }
            
            if (storeSlot < 0) {
                return ok;
            }
        
            try {
                // The class is created through its no-argument constructor; any exception aborts
                // the rebuild.
                _effects[storeSlot] = (EffectFx) fxs[i].newInstance();                                    
                fx_need_store[i] = _effects[storeSlot].ref();
            } catch (Exception e) {
                e.printStackTrace();
                return ok;
            }
        }
        
        // New references are taken before old ones are dropped, so an effect in both chains
        // (YuvRender when switching from the plain chain to blur) keeps a nonzero count and is not
        // released. Only effects whose unref reports the last reference are released.
        if (effect_param.effect != null) {
            for (EffectFx fx : effect_param.effect) {
                if (fx != null) {
                    if (fx.unref()) {
                        fx.release();
                    }
                }
            }
        }
        
        effect_param.effect = fx_need_store;
        ok = true;

        return ok;
    }
    
    @Override
    public int videoRenderEffect(final String name, final int type,
            final JSONObject json, final Object[] objects) {
        // Returns -1 at once when no layer has this name; otherwise 0, even though the change
        // happens later on the GL thread and may fail there.
        int ret = 0;
        final Layer layer = _layers.get(name);
        if (layer == null) {
            ret = -1;
        } else {
            // GL objects are only touched on the renderer thread, so the work is queued rather
            // than done here.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The chain is set up first, so a layer that has shown no frame yet has its
                    // effect_param to take the parameters.
                    setupEffectFxList(layer, type);
                    // With null JSON the previous parameters stay in effect.
                    if (json != null) {
                        EffectParam effect_param = layer.effect_param;
                        effect_param.objects = objects;
                        effect_param.argc = 0;
                        // Each key becomes a name and its numeric value the matching float, in
                        // iteration order; for example {"radius": 4} gives name ["radius"], value
                        // [4.0] and argc 1.
                        effect_param.name = new String[json.length()];
                        effect_param.value = new float[json.length()];

                        try {
                            Iterator< String> iterator = json.keys();
                            while(iterator.hasNext()){
                                String key = iterator.next();
                                
                                effect_param.name[effect_param.argc] = key;
                                effect_param.value[effect_param.argc] = (float) json.getDouble(key);

                                effect_param.argc++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ZmfVideo.logError("invalid: josn");
                            // A value that is not a number makes getDouble throw, and then all
                            // parameters are dropped while objects keeps the new array.
                            effect_param.name = null;
                            effect_param.value = null;
                            effect_param.argc = 0;
                        }
                    }
                }
            });
        }
        return ret;
    }
    
    /**
     * Switches the layer's chain to the given effect type and returns whether the layer now holds
     * that type's chain.
     */
    private boolean setupEffectFxList(Layer layer, int type) {
        boolean ok = false;
        
        // A fresh EffectParam starts with effectType -1, so the first request always builds a
        // chain, even for RENDER_EFFECT_NONE.
        if (layer.effect_param == null) {
            layer.effect_param = new EffectParam();
            layer.effectType = -1;
        }
        
        // Requesting the current type again changes nothing and reports success.
        if (layer.effectType != type) {
            Class<?>[] create_effect = null;
            
            switch (type) {
            case ZmfVideo.RENDER_EFFECT_NONE:
                create_effect = new Class<?>[] {YuvRender.class};
                break;
            case ZmfVideo.RENDER_EFFECT_BLUR:
                create_effect = new Class<?>[] {YuvRender.class, GaussianBlur.class};
                break;
            case ZmfVideo.RENDER_EFFECT_GREY:
                create_effect = new Class<?>[] {GreyRender.class};
                break;
            case ZmfVideo.RENDER_EFFECT_MASK:
                create_effect = new Class<?>[] {YuvMaskRender.class};
                break;
            default:
                // An unknown type returns false and leaves both the chain and effectType
                // unchanged.
                return ok;
            }
            
            // On failure effectType -1 makes onLayerDraw skip the layer until a later setup
            // succeeds.
            if (create_effect == null || fillEffectSlot(layer.effect_param, create_effect) == false) {
                layer.effectType = -1;
            } else {
                ok = true;
                layer.effectType = type;
                // Needed because the view renders only when dirty.
                requestRender();
            }
        } else {
            ok = true;
        }

        
        return ok;
    }
    
    /**
     * newTexture recreates the plane textures, hasYuv uploads a new frame, and then every effect
     * in the chain prepares for the layer.
     */
    @Override
    protected void onLayerPrepare(Layer layer, boolean hasYuv, boolean newTexture) {  
        if (newTexture) {
            if (layer.texId != null) {
                GLES10.glDeleteTextures(layer.texId.length, layer.texId, 0);
            }
            
            // Three textures on units 0 to 2 hold the Y, U and V planes.
            layer.texId = new int[3];
            GLES20.glGenTextures(3, layer.texId, 0);
            checkGlError("glGenTextures");

            for (int j = 0; j < 3; j++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + j);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layer.texId[j]);
                
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Otherwise the image would be displayed either all white
                // (for a constant value texture) or fully transparent
                // (for other values)
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // Use linear interpolation when an image gets
                // downsampled or minified
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                // Y plane at full size, U and V planes at half size
                if (j == 0) {
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, layer.texWidth, layer.texHeight, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
                } else {
                    // Chroma planes are half size in each direction, so a 640 by 480 texture gives
                    // 320 by 240 for U and V.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, layer.texWidth / 2, layer.texHeight / 2, 0, 
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
                }
            }
        }
        
        if (hasYuv) {
            // I420 needs one byte per pixel for Y plus a quarter of that each for U and V, so 640
            // by 480 needs 460800 bytes.
            int needLen = layer.bufWidth * layer.bufHeight * 3 / 2;

            // The direct buffer is kept between frames and reallocated only when it is too small.
            if (layer.texBuf == null || layer.texBuf.capacity() < needLen) {
                layer.texBuf = ByteBuffer.allocateDirect(needLen).order(ByteOrder.nativeOrder());
            }
            
            // A failed conversion returns before the upload and before the effects are prepared.
            if (ZmfVideo.convertFromI420(layer.texBuf, ZmfVideo.PIXEL_I420, layer.yuvBuf, layer.bufWidth, layer.bufHeight) != 0) {
                ZmfVideo.logError("convert failed");
                return ;
            }
            
            for (int j = 0; j < 3; j++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + j);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layer.texId[j]);
                if (j == 0) {
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, layer.width, layer.height, 
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, layer.texBuf.position(0));
                } else {
                    // Planes are packed one after another using layer.width and layer.height: U
                    // starts at width*height*4/4 and V at width*height*5/4, so for 640 by 480 the
                    // offsets are 307200 and 384000.
                    GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, layer.width / 2, layer.height / 2, 
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, layer.texBuf.position(layer.width * layer.height * (j + 3) / 4));
                }
            }
            checkGlError("glTexSubImage2D");
        }

        // A layer with no chain yet, or whose first setup failed, gets the plain chain before its
        // effects are prepared.
        if ((layer.effect_param == null || layer.effect_param.effect == null) && setupEffectFxList(layer, ZmfVideo.RENDER_EFFECT_NONE) == false) {
            ZmfVideo.logError("none effect fatel error, can't restore");
            layer.effectType = -1;
        } else {
            EffectParam effect_param = layer.effect_param;
            
            for (int i = 0; i < effect_param.effect.length; i++) {
                effect_param.effect[i].prepare(layer);
            }
        }
    }
    
    /**
     * Binds the framebuffer at outIndex as the render target, first creating it and its view-sized
     * texture when missing; the binding stays in effect for the following draw.
     */
    private void prepareFramebuffer(int outIndex){
        if (_fboEffect[outIndex] == 0) {
            GLES20.glGenFramebuffers(1, _fboEffect, outIndex);
        }
        
        // The texture is missing on first use and again after onSurfaceChanged deletes it for a
        // new size; the existing framebuffer object then gets the new texture attached here.
        if (_texEffect[outIndex] == 0) {
            GLES20.glGenTextures(1, _texEffect, outIndex);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _fboEffect[outIndex]);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texEffect[outIndex]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Otherwise the image would be displayed either all white
            // (for a constant value texture) or fully transparent
            // (for other values)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Use linear interpolation when an image gets
            // downsampled or minified
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // view-sized RGBA texture used as render target for the next effect pass
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _viewWidth, _viewHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _texEffect[outIndex], 0);
            // Completeness is checked only when the attachment is made.
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                ZmfVideo.logError("failed to make complete framebuffer object");
            }
        } else{
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _fboEffect[outIndex]);
        }
    }

    /**
     * The first effect reads the layer with source texture 0, each later pass reads the previous
     * output texture, and only the last pass draws to the default framebuffer.
     */
    @Override
    protected void onLayerDraw(Layer layer) {

        EffectParam effect_param = layer.effect_param;

        // Disabled layers (type -1) and layers without a chain are not drawn.
        if (layer.effectType < 0 || effect_param == null) {
            return;
        }

        // With a single effect its output is final and goes straight to the screen; otherwise it
        // goes to framebuffer 0.
        if (effect_param.effect.length > 1) {
            prepareFramebuffer(0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        
        // If the first effect cannot bind, the layer switches to the plain chain and retries;
        // setupEffectFxList replaces the array inside the same EffectParam, so effect_param sees
        // the new chain. If the plain chain itself fails, the layer is disabled.
        while (effect_param.effect[0].bind(0, 0, _transform, layer) == false) {
            if (layer.effectType == ZmfVideo.RENDER_EFFECT_NONE) {
                ZmfVideo.logError("none effect fatel error, can't restore");
                layer.effectType = -1;
                return;
            } else {
                setupEffectFxList(layer, ZmfVideo.RENDER_EFFECT_NONE);
                // The plain chain's single effect draws straight to the screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }
        }
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
        
        effect_param.effect[0].unbind();
        
        // outIndex names the texture holding the latest output, which the next pass reads.
        int eff = 1;
        int outIndex = 0;
        int pass;
        // The outer loop moves on after any effect that ran at least one pass; an effect whose
        // bind fails on pass 0 leaves pass at 0, and the layer falls back to the plain chain,
        // whose setup requests a new render.
        do {
            if (eff >= effect_param.effect.length) {
                return;
            }
            EffectFx fx = effect_param.effect[eff];
            
            pass = 0;
            // The inner loop ends only when bind returns false. Example with YuvRender then an
            // effect whose iterate() is 2: pass 0 reads texture 0 and writes texture 1; pass 1
            // reads texture 1, eff reaches the end, so it draws to the screen; bind with pass 2
            // ends the loop.
            while (fx.bind(pass, _texEffect[outIndex], _transform, layer)) {
                pass++;
                // eff moves on before the target is chosen, so the last pass of the last effect
                // goes to the screen; fx itself stays the same until the outer loop.
                if (pass == fx.iterate()) {
                    eff++;
                }
                
                if (eff == effect_param.effect.length) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                } else {
                    // The target flips after bind took the current texture as input, so a pass
                    // never reads and writes the same texture.
                    outIndex++;
                    outIndex %= 2;
                    prepareFramebuffer(outIndex);
                }
                    
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                checkGlError("glDrawArrays");
                
                fx.unbind();
            }
        } while (pass != 0);
        
        // an effect failed on its first pass, fall back to the plain render
        setupEffectFxList(layer, ZmfVideo.RENDER_EFFECT_NONE);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The view size is kept for the effect textures, and deleting the existing ones makes
        // prepareFramebuffer recreate them at the new size on next use.
        _viewWidth = width;
        _viewHeight = height;
        for (int i = 0; i < _texEffect.length; i++) {
            if (_texEffect[i] != 0){
                GLES10.glDeleteTextures(1, _texEffect, i);
                _texEffect[i] = 0;
                checkGlError("glDeleteTextures");
            }
        }
        
        allocateGL();
    }
    
    /**
     * Deletes the effect textures and framebuffers and releases every pooled effect regardless of
     * its reference count, then lets the base class release its own GL objects.
     */
    @Override
    protected void releaseGL() {
        for (int i = 0; i < _texEffect.length; i++) {
            if (_texEffect[i] != 0){
                GLES10.glDeleteTextures(1, _texEffect, i);
                _texEffect[i] = 0;
                checkGlError("glDeleteTextures");
            }
        }
        
        for (int i = 0; i < _fboEffect.length; i++) {
            if (_fboEffect[i] != 0){
                GLES20.glDeleteFramebuffers(1, _fboEffect, i);
                _fboEffect[i] = 0;
                checkGlError("glDeleteFramebuffers");
            }
        }
        
        for (int i = 0; i < _effects.length; i++) {
            if (_effects[i] != null) {
                _effects[i].release();
            }
        }
        super.releaseGL();
    }
    
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // A new surface comes with a new GL context in which the old texture, framebuffer and
        // effect names no longer refer to live objects, so they are dropped before the surface is
        // marked created.
        releaseGL();
        _surfaceCreated = true;
    }
}
