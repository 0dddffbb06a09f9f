/*
 * Supplies the shaders of the basic layer program. The vertex shader multiplies each vertex by
 * _mvp and passes the texture coordinate through. The fragment shader is built on YUV_HEADER's
 * rgb() conversion. compile links the pair through load, and subclasses replace only
 * fragmentShader.
 */
package com.zenrimex.zmf;

/**
 * Draws the layer's I420 frame, held in three single-channel textures, in colour.
 */
class YuvRender extends EffectFx {
    static final String VERTEX_SHADER = "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 _mvp;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main(){\n" +
            "  gl_Position = _mvp*aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}";

    /**
     * rgb() centres U and V on zero by subtracting 0.5, then applies the BT.601 full-range
     * coefficients. The sampler names start with '_', so bind's manual uniform pass skips them.
     */
    static final String YUV_HEADER = "precision mediump float;\n" +
            "uniform sampler2D _texY;\n" +
            "uniform sampler2D _texU;\n" +
            "uniform sampler2D _texV;\n" +
            "varying vec2 vTexCoord;\n" +
            "vec3 rgb(){\n" +
            "  float y = texture2D(_texY, vTexCoord).r;\n" +
            "  float u = texture2D(_texU, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(_texV, vTexCoord).r - 0.5;\n" +
            "  return vec3(y + 1.402*v, y - 0.344*u - 0.714*v, y + 1.772*u);\n" +
            "}\n";

    /**
     * Overridden by each subclass. It must keep YUV_HEADER in front so that the samplers bind sets
     * exist.
     */
    String fragmentShader() {
        return YUV_HEADER + "void main(){ gl_FragColor = vec4(rgb(), 1.0); }";
    }

    @Override
    boolean compile(GLView.Layer layer) {
        return load(VERTEX_SHADER, fragmentShader());
    }
}
