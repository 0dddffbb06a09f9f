/*
 * Builds a separable Gaussian blur effect whose GLSL ES 2.0 shaders are generated to fit the
 * device's varying-vector limit, and supplies a step vector for each pass. compile reads
 * GL_MAX_VARYING_VECTORS and the layer's radius and sigma parameters, then retries buildShader
 * with smaller radii until load succeeds. It also sets default step sizes and three passes.
 * upload_param reads step and pass overrides when n is 0 and turns the step vector by
 * n·π/_iterate; manual_ptr returns that vector.
 */
package com.zenrimex.zmf;

import android.opengl.GLES20;

import java.util.Locale;

class GaussianBlur
        extends EffectFx
{
    float _hoffset;
    float _voffset;
    float[] _offset = new float[2];

    /**
     * Weights follow the Gaussian and are cut once one drops to 1e-4 or less. They are then
     * normalized so the centre plus twice each side sums to 1. Neighbouring taps are paired into
     * one sample at their weighted offset. The first n pairs get their coordinates as vertex
     * varyings, and any remaining pairs are computed in the fragment shader. Returns the result of
     * load.
     */
    private boolean buildShader(int radius, float sigma, int maxVaryings) {
        final StringBuilder vShader = new StringBuilder(1024);
        final StringBuilder fShader = new StringBuilder(1024);
        final float[] weight = new float[radius + 1];
        float sum = 0;
        for (int i = 0; i <= radius; i++) {
            weight[i] = (float)((1.0 / Math.sqrt(2 * Math.PI * sigma * sigma)) *
                    Math.exp(-i * i / (2 * sigma * sigma)));
            if (weight[i] <= 1e-4f) {
                radius = i - 1;
                break;
            }
            sum += (i == 0) ? weight[i] : 2 * weight[i];
        }
        for (int i = 0; i <= radius; i++) {
            weight[i] /= sum;
        }
        // k is the number of tap pairs, e.g. radius 4 gives 2. One varying is reserved for
        // blurCoordinates0, so at most maxVaryings - 1 pairs use varyings.
        final int k = (radius + 1) / 2;
        final int n = Math.min(k, maxVaryings - 1);
        vShader.append(String.format(Locale.US, "attribute vec4 aPosition;\n" +
                "uniform mat4 _mvp;\n" +
                "uniform mediump vec2 singleStepOffset;\n" +
                "varying vec2 blurCoordinates0;\n" +
                "varying vec4 blurCoordinates[%d];\n" +
                "void main(){\n" +
                "  gl_Position = _mvp*aPosition;\n" +
                "  blurCoordinates0 = gl_Position.xy*0.5+0.5;\n", n));
        fShader.append(String.format(Locale.US, "precision mediump float;\n" +
                "uniform sampler2D _tex;\n" +
                "uniform vec2 singleStepOffset;\n" +
                "varying vec2 blurCoordinates0;\n" +
                "varying vec4 blurCoordinates[%d];\n" +
                "void main(){\n" +
                "  gl_FragColor = texture2D(_tex, blurCoordinates0) * %f;\n", n, weight[0]));
        int j;
        for (j = 0; j < n; j++) {
            final float wi0 = weight[j * 2 + 1];
            final float wi1 = weight[j * 2 + 2];
            final float w = wi0 + wi1;
            // Example: weights w1 and w2 at taps 1 and 2 give one sample at (w1 + 2*w2)/(w1 + w2),
            // weighted by w1 + w2.
            final float offset = (wi0 * (j * 2 + 1) + wi1 * (j * 2 + 2)) / w;
            vShader.append(String.format(Locale.US, "  blurCoordinates[%d].xy = blurCoordinates0 + singleStepOffset * %f;\n" +
                    "  blurCoordinates[%d].wz = blurCoordinates0 - singleStepOffset * %f;\n", j, offset, j, offset));
            fShader.append(String.format(Locale.US, "  gl_FragColor += texture2D(_tex, blurCoordinates[%d].xy) * %f;\n" +
                    "  gl_FragColor += texture2D(_tex, blurCoordinates[%d].wz) * %f;\n", j, w, j, w));
        }
        vShader.append("}");
        for (; j < k; j++) {
            final float wi0 = weight[j * 2 + 1];
            final float wi1 = weight[j * 2 + 2];
            final float w = wi0 + wi1;
            final float offset = (wi0 * (j * 2 + 1) + wi1 * (j * 2 + 2)) / w;
            fShader.append(String.format(Locale.US, "  gl_FragColor += texture2D(_tex, blurCoordinates0 + singleStepOffset * %f) * %f;\n" +
                    "  gl_FragColor += texture2D(_tex, blurCoordinates0 - singleStepOffset * %f) * %f;\n",
                    offset, w, offset, w));
        }
        fShader.append("}");
        return load(vShader.toString(), fShader.toString());
    }

    @Override
    boolean compile(GLView.Layer layer) {
        boolean ok = false;
        int[] arg = new int[] { 0 };
        GLES20.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, arg, 0);
        if (arg[0] == 0) {
            return ok;
        }
        // The default radius is 16 with more than 8 varyings, otherwise (varyings - 1)*2; for
        // example, 8 varyings give 14. A radius parameter of 5 gives 10.
        int radius = (arg[0] > 8) ? 16 : (arg[0] - 1) * 2;
        float sigma = 19.f;
        final EffectParam param = layer.effect_param;
        for (int i = 0; i < param.argc; i++) {
            if (param.name[i].equals("radius")) {
                radius = (int)param.value[i] * 2;
            }
            else if (param.name[i].equals("sigma")) {
                sigma = param.value[i];
            }
        }
        // Each retry shrinks the radius by 2, down to 2. Radii below 2 are never tried, and ok
        // stays false.
        for (; radius >= 2; radius -= 2) {
            if ((ok = buildShader(radius, sigma, arg[0]))) {
                break;
            }
            ZmfVideo.logWarn("try gaussion radius2:" + (radius - 2));
        }
        if (!ok) {
            ZmfVideo.logError("can't load gaussion blur shader");
        }

        // Defaults to a 2-texel step. upload_param may override this and the three-pass count on
        // pass 0.
        _hoffset = 2.0f / layer.texWidth;
        _voffset = 2.0f / layer.texHeight;
        _iterate = 3;
        return ok;
    }

    @Override
    boolean upload_param(int n, GLView.Layer layer) {
        EffectParam param = layer.effect_param;
        if (n == 0) {
            for (int i = 0; i < param.argc; i++) {
                if (param.name[i].equals("hoffset")) {
                    // hoffset and voffset parameters are in texels and are converted to
                    // texture-coordinate steps.
                    _hoffset = param.value[i] / layer.texWidth;
                }
                else if (param.name[i].equals("voffset")) {
                    _voffset = param.value[i] / layer.texHeight;
                }
                else if (param.name[i].equals("iterate")) {
                    _iterate = (int)param.value[i];
                }
            }
        }
        // The step direction turns by π/_iterate per pass. With 3 passes: n=0 gives (h, 0), n=1
        // gives (0.5h, 0.866v), n=2 gives (-0.5h, 0.866v).
        _offset[0] = (float)(_hoffset * Math.cos(n * Math.PI / _iterate));
        _offset[1] = (float)(_voffset * Math.sin(n * Math.PI / _iterate));
        return true;
    }

    /**
     * Returns the same step array whatever name is asked for.
     */
    @Override
    float[] manual_ptr(String name) {
        return _offset;
    }
}
