/*
 * Draws the layer in colour through an extra mask texture. upload_param takes the Bitmap from the
 * layer's effect objects, uploads it only when a different Bitmap arrives, and sets the mask
 * sampler and the _texTrans vector that maps frame coordinates onto the mask. release deletes the
 * mask texture and then the program.
 */
package com.zenrimex.zmf;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Draws the layer in colour with the alpha of the Bitmap in effect_param.objects[0], stretched over
 * the part of the frame that is shown (layer.texTrans).
 */
class YuvMaskRender extends YuvRender {
    /**
     * Names the mask texture on unit 3. It is 0 until the first upload_param and again after
     * release.
     */
    private int[] _maskTex = new int[1];
    private Bitmap _mask;

    @Override
    String fragmentShader() {
        // The mask coordinate is vTexCoord scaled by _texTrans.x and .z and shifted by .y and .w.
        // For example, x=2 and y=0.5 map frame x 0.25..0.75 onto mask x 0..1.
        return YUV_HEADER + "uniform sampler2D _mask;\n" +
                "uniform vec4 _texTrans;\n" +
                "void main(){\n" +
                "  vec2 m = vec2(vTexCoord.x*_texTrans.x - _texTrans.y, vTexCoord.y*_texTrans.z - _texTrans.w);\n" +
                "  gl_FragColor = vec4(rgb(), texture2D(_mask, m).a);\n" +
                "}";
    }

    @Override
    boolean upload_param(int pass, GLView.Layer layer) {
        Object[] objects = layer.effect_param.objects;
        // Without a Bitmap in objects[0] the pass is refused, so bind returns false.
        if (objects == null || objects.length == 0 || !(objects[0] instanceof Bitmap)) {
            return false;
        }
        // Unit 3 lies past units 0 to 2, which bind uses for the Y, U and V textures.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        if (_maskTex[0] == 0) {
            GLES20.glGenTextures(1, _maskTex, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _maskTex[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // A fresh texture holds no image, so clearing _mask forces the upload below.
            _mask = null;
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _maskTex[0]);
        }
        // The bitmap is uploaded again only when another one is passed.
        if (_mask != objects[0]) {
            _mask = (Bitmap) objects[0];
            // Uploads into the texture bound on unit 3, using the Bitmap's own size and format.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, _mask, 0);
        }
        GLES20.glUniform1i(uniform("_mask"), 3);
        GLES20.glUniform4fv(uniform("_texTrans"), 1, layer.texTrans, 0);
        return true;
    }

    @Override
    void release() {
        // Zeroing the name makes the next upload_param make a new texture and upload the Bitmap
        // again, even if it is the same one.
        if (_maskTex[0] != 0) {
            GLES20.glDeleteTextures(1, _maskTex, 0);
            _maskTex[0] = 0;
        }
        super.release();
    }
}
