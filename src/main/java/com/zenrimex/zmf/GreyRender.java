package com.zenrimex.zmf;

/**
 * Draws the Y plane alone, as grey.
 */
class GreyRender extends YuvRender {
    @Override
    String fragmentShader() {
        return YUV_HEADER + "void main(){ gl_FragColor = vec4(vec3(texture2D(_texY, vTexCoord).r), 1.0); }";
    }
}
