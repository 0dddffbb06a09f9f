/*
 * Declares the control calls a render view answers. They start and stop it, add, replace, remove
 * and move render ids as z-ordered layers, and set per-id mirror, freeze and effects, plus a
 * rotation for the whole view.
 */
package com.zenrimex.zmf;

import org.json.JSONObject;

/**
 * The calls ZmfVideo makes on a render view; every SurfaceView that renderNew returns implements
 * it.
 */
interface Render {
    int videoRenderStart();

    int videoRenderStop();

    boolean isActive();

    boolean has(String renderId);

    int videoRenderAdd(String renderId, int zOrder, int fullMode);

    int videoRenderReplace(String oldId, String newId);

    int videoRenderRemove(String renderId);

    int videoRenderRemoveAll();

    int videoRenderMove(String renderId, float left, float top, float right, float bottom);

    int videoRenderEffect(String name, int type, JSONObject json, Object[] objects);

    int videoRenderMirror(String renderId, int mirror);

    int videoRenderFreeze(String renderId, boolean freeze);

    int videoRenderRotate(int angle);
}
