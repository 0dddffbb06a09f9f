/*
 * Robolectric tests of the ZmfVideo render API on GLView surfaces. The first test checks which
 * view class renderNew picks and how a decoded frame reaches both Zmf observers and ZmfVideo
 * callbacks, and that a render view stays active until its last layer is removed. The second test
 * checks layer stacking, replacing and moving. The third test checks effect arguments and shader
 * support. Each test starts from the engine that Host.launch brings up in the @Before method.
 */
package com.zenrimex.zmf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;

import com.zenrimex.justvt.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    private Context context;

    @Before
    public void engine() throws Exception {
        // Runs before every test, so each test works against a launched engine and the application
        // context.
        Host.launch();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * An I420 frame takes one byte of luma per pixel plus two quarter-size chroma planes, so 64×48
     * needs 64*48*3/2 = 4608 bytes. The buffer is direct and left zeroed.
     */
    private static ByteBuffer frame(int width, int height) {
        return ByteBuffer.allocateDirect(width * height * 3 / 2);
    }

    @Test
    public void renderViewTakesEngineFramesAndCallbacksAndObserversHearOfThem() throws Exception {
        // Robolectric's device reports no GL ES 2.0.
        SurfaceView view = ZmfVideo.renderNew(context);
        assertTrue(view instanceof GLES1View);
        assertTrue(ZmfVideo.renderNew(context, 0x00020000) instanceof GLES2View);

        final List<String> heard = new ArrayList<String>();
        ZmfObserver observer = new ZmfObserver() {
            public void handleNotification(int name, JSONObject object) {
                heard.add("observer " + name + " " + object.optString(Zmf.Render) + " " + object.optInt(Zmf.Width));
            }
        };
        ZmfVideo.Callback callback = (ZmfVideo.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ZmfVideo.Callback.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Methods declared on Object, such as equals and hashCode, run on the
                        // handler itself, so the proxy behaves as an ordinary object when it is
                        // added and removed.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // The expected lists show that args[2] is the render id and args[3] the
                        // frame width, for example "renderDidReceive peer 64".
                        heard.add(method.getName() + " " + args[2] + " " + args[3]);
                        return null;
                    }
                });
        Zmf.addObserver(observer);
        ZmfVideo.addCallback(callback);
        try {
            assertEquals(0, ZmfVideo.renderStart(view));
            assertEquals(0, ZmfVideo.renderAdd(view, "peer", 0, 0));
            assertEquals(0, ZmfVideo.renderAdd(view, "other", 1, 0));
            ZmfVideo.onRender("peer", ZmfVideo.PIXEL_I420, 64, 48, 0, 0, frame(64, 48));
            // Lets anything posted to the main looper run before the list is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(asList("observer " + Zmf.VideoRenderDidReceive + " peer 64", "renderDidReceive peer 64"), heard);

            Zmf.removeObserver(observer);
            heard.clear();
            // After the observer is removed, only the callback is listening. Once "peer" is
            // removed from the view, its frame is not reported.
            ZmfVideo.onRender("other", ZmfVideo.PIXEL_I420, 32, 24, 0, 0, frame(32, 24));
            assertEquals(0, ZmfVideo.renderRemove(view, "peer"));
            ZmfVideo.onRender("peer", ZmfVideo.PIXEL_I420, 32, 24, 0, 0, frame(32, 24));
            ShadowLooper.idleMainLooper();
            assertEquals(asList("renderDidReceive other 32"), heard);
        } finally {
            Zmf.removeObserver(observer);
            ZmfVideo.removeCallback(callback);
        }

        // renderStop returns 0, but the view stays active while it still has layers. Only
        // renderRemoveAll makes it inactive, and after that a second stop fails with -1.
        assertEquals(0, ZmfVideo.renderStop(view));
        assertTrue(((Render) view).isActive());
        assertEquals(0, ZmfVideo.renderRemoveAll(view));
        assertFalse(((Render) view).isActive());
        assertEquals(-1, ZmfVideo.renderStop(view));
    }

    private static List<String> order(SurfaceView view) {
        List<String> ids = new ArrayList<String>();
        // Reads the private _orders list by reflection to get the drawing order, bottom first.
        for (GLView.Layer layer : ReflectionHelpers.<List<GLView.Layer>>getField(view, "_orders")) {
            ids.add(layer.renderId);
        }
        return ids;
    }

    @Test
    public void layersStackByZOrderAndMoveInViewFractions() {
        SurfaceView view = ZmfVideo.renderNew(context);
        ZmfVideo.renderAdd(view, "a", 1, 0);
        ZmfVideo.renderAdd(view, "b", 0, 0);
        ZmfVideo.renderAdd(view, "c", 1, 0);
        // A lower z draws first. For equal z, here "a" and "c", the earlier add stays below.
        assertEquals(asList("b", "a", "c"), order(view));
        // Adding an existing id again moves that layer to its new z instead of adding a second
        // entry.
        ZmfVideo.renderAdd(view, "b", 2, 0);
        assertEquals(asList("a", "c", "b"), order(view));
        // A replaced layer keeps its place in the stack under the new id, and the old id is gone.
        assertEquals(0, ZmfVideo.renderReplace(view, "a", "d"));
        assertEquals(asList("d", "c", "b"), order(view));
        assertFalse(((Render) view).has("a"));

        // The expected layer geometry is offsets 0.5, 0.5 and radii 0.5, 0.5.
        assertEquals(0, ZmfVideo.renderMove(view, "d", 0.5f, 0.0f, 1.0f, 0.5f));
        GLView.Layer layer = ((GLView) view)._layers.get("d");
        assertEquals(asList(0.5f, 0.5f, 0.5f, 0.5f), asList(layer.offsetX, layer.offsetY, layer.radiusX, layer.radiusY));

        // Every per-layer call on an id that is not in the view returns -1.
        assertEquals(-1, ZmfVideo.renderMove(view, "a", 0, 0, 1, 1));
        assertEquals(-1, ZmfVideo.renderMirror(view, "a", ZmfVideo.MIRROR_HORIZONTAL));
        assertEquals(-1, ZmfVideo.renderFreeze(view, "a", true));
        assertEquals(-1, ZmfVideo.renderRemove(view, "a"));
        ZmfVideo.renderRemoveAll(view);
    }

    @Test
    public void effectsTakeJsonObjectsOnlyAndNeedShaders() throws InterruptedException {
        SurfaceView gles2 = ZmfVideo.renderNew(context, 0x00020000);
        ZmfVideo.renderAdd(gles2, "peer", 0, 0);
        // The parameters must parse as a JSON object. Truncated JSON and a JSON array are both
        // rejected, and so is an unknown layer id.
        assertEquals(-1, ZmfVideo.renderEffect(gles2, "peer", ZmfVideo.RENDER_EFFECT_BLUR, "{\"radius\":", null));
        assertEquals(-1, ZmfVideo.renderEffect(gles2, "peer", ZmfVideo.RENDER_EFFECT_BLUR, "[4]", null));
        assertEquals(-1, ZmfVideo.renderEffect(gles2, "other", ZmfVideo.RENDER_EFFECT_GREY, null, null));
        // A layer that has shown no frame yet takes the chain and its parameters on the GL thread.
        assertEquals(0, ZmfVideo.renderEffect(gles2, "peer", ZmfVideo.RENDER_EFFECT_BLUR, "{\"radius\":4}", null));
        GLView.Layer layer = ((GLView) gles2)._layers.get("peer");
        // Polls every 10 ms for up to 5 seconds, until the GL thread has filled in the parameters.
        for (int i = 0; i < 500 && (layer.effect_param == null || layer.effect_param.argc == 0); i++) {
            Thread.sleep(10);
        }
        assertEquals(asList("radius", 4.0f), asList(layer.effect_param.name[0], layer.effect_param.value[0]));
        // The chain starts with the YUV render stage, followed by the requested blur.
        assertEquals(asList(YuvRender.class, GaussianBlur.class),
                asList(layer.effect_param.effect[0].getClass(), layer.effect_param.effect[1].getClass()));
        ZmfVideo.renderRemoveAll(gles2);

        SurfaceView gles1 = ZmfVideo.renderNew(context);
        ZmfVideo.renderAdd(gles1, "peer", 0, 0);
        // The view from the one-argument renderNew rejects effects, even with null parameters.
        assertEquals(-1, ZmfVideo.renderEffect(gles1, "peer", ZmfVideo.RENDER_EFFECT_GREY, null, null));
        ZmfVideo.renderRemoveAll(gles1);
    }
}
