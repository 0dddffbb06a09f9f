package com.zenrimex.zmf;

import android.opengl.GLES20;

/**
 * One GL program of an effect chain, shared between layers and counted with ref/unref. The
 * program is built on the GL thread by the first prepare; release frees it so that the next
 * prepare builds it again.
 */
abstract class EffectFx {
    private int _ref = 0;
    private int _program = 0;
    private boolean _prepared = false;
    private int _aPosition = -1;
    private int _aTexCoord = -1;
    /**
     * Passes drawn per frame; bind refuses a pass at or past it.
     */
    int _iterate = 1;

    static final String[] TEX_YUV = { "_texY", "_texU", "_texV" };

    EffectFx ref() {
        _ref++;
        return this;
    }

    /**
     * True when the last reference is gone.
     */
    boolean unref() {
        return --_ref == 0;
    }

    void release() {
        if (_program != 0) {
            GLES20.glDeleteProgram(_program);
            _program = 0;
        }
        _prepared = false;
    }

    void prepare(GLView.Layer layer) {
        if (!_prepared) {
            _prepared = true;
            compile(layer);
        }
    }

    int iterate() {
        return _iterate;
    }

    /**
     * Texture 0 means the layer's own Y, U and V textures; any other texture is sampled as _tex.
     * The VBO that GLView bound holds 8 position floats, then 8 texture floats.
     */
    boolean bind(int pass, int texture, float[] transform, GLView.Layer layer) {
        if (pass >= iterate() || _program == 0) {
            return false;
        }
        GLES20.glUseProgram(_program);
        GLES20.glUniformMatrix4fv(uniform("_mvp"), 1, false, transform, 0);
        if (texture == 0) {
            for (int i = 0; i < TEX_YUV.length; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layer.texId[i]);
                GLES20.glUniform1i(uniform(TEX_YUV[i]), i);
            }
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(uniform("_tex"), 0);
        }
        if (!upload_param(pass, layer)) {
            return false;
        }
        // Uniforms not named with a leading '_' take their values from manual_ptr.
        int[] count = new int[1];
        int[] size = new int[1];
        int[] type = new int[1];
        GLES20.glGetProgramiv(_program, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        for (int i = 0; i < count[0]; i++) {
            String name = GLES20.glGetActiveUniform(_program, i, size, 0, type, 0);
            float[] value = name.startsWith("_") ? null : manual_ptr(name);
            if (value == null) {
                continue;
            }
            int location = uniform(name);
            switch (type[0]) {
            case GLES20.GL_FLOAT_VEC2:
                GLES20.glUniform2fv(location, 1, value, 0);
                break;
            case GLES20.GL_FLOAT_VEC3:
                GLES20.glUniform3fv(location, 1, value, 0);
                break;
            case GLES20.GL_FLOAT_VEC4:
                GLES20.glUniform4fv(location, 1, value, 0);
                break;
            default:
                GLES20.glUniform1fv(location, 1, value, 0);
                break;
            }
        }
        GLES20.glEnableVertexAttribArray(_aPosition);
        GLES20.glVertexAttribPointer(_aPosition, 2, GLES20.GL_FLOAT, false, 0, 0);
        if (_aTexCoord >= 0) {
            GLES20.glEnableVertexAttribArray(_aTexCoord);
            GLES20.glVertexAttribPointer(_aTexCoord, 2, GLES20.GL_FLOAT, false, 0, 8 * 4);
        }
        return true;
    }

    void unbind() {
        GLES20.glDisableVertexAttribArray(_aPosition);
        if (_aTexCoord >= 0) {
            GLES20.glDisableVertexAttribArray(_aTexCoord);
        }
        GLES20.glUseProgram(0);
    }

    /**
     * Builds the program from the two shaders; false, with nothing kept, when either fails.
     */
    boolean load(String vertexShader, String fragmentShader) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = 0;
        if (vs != 0 && fs != 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                ZmfVideo.logError("link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (program == 0) {
            return false;
        }
        release();
        _prepared = true;
        _program = program;
        _aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        _aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        return true;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            ZmfVideo.logError("compile shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    int uniform(String name) {
        return GLES20.glGetUniformLocation(_program, name);
    }

    abstract boolean compile(GLView.Layer layer);

    /**
     * Sets this pass's own uniforms; false refuses the pass.
     */
    boolean upload_param(int pass, GLView.Layer layer) {
        return true;
    }

    /**
     * The value of a uniform that the effect leaves to the caller, or null to leave it unset.
     */
    float[] manual_ptr(String name) {
        return null;
    }
}
