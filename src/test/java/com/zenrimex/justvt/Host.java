package com.zenrimex.justvt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrimex.mdm.R;
import com.zenrimex.zmf.Zmf;
import com.zenrimex.zmf.ZmfObserver;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.RankServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone would do it: the servers' stand-in, the settings that point the app
 * at it, two cameras (back 0 mounted at 90, front 1 at 270), and waiting for background work.
 */
public class Host {
    private static HttpServer server;

    /** Keeps the VideoRenderDidReceive notifications while added with Zmf.addObserver. */
    public static class Frames implements ZmfObserver {
        public final List<JSONObject> received = new ArrayList<JSONObject>();

        public void handleNotification(int name, JSONObject object) {
            if (name == Zmf.VideoRenderDidReceive) {
                received.add(object);
            }
        }
    }

    /** The stand-in server on the data file of stubs/, started once a JVM; its port. */
    public static synchronized int serverPort() throws IOException {
        if (server == null) {
            server = RankServer.start(0, Paths.get(RankServer.DATA));
        }
        return server.getAddress().getPort();
    }

    /** A stand-in server on a data file that holds the given lines, for one test. */
    public static HttpServer serve(String... lines) throws IOException {
        Path data = Files.createTempFile("ranks", ".txt");
        Files.write(data, Arrays.asList(lines));
        return RankServer.start(0, data);
    }

    /** Points the app's "SP" settings at a server on this machine. */
    public static void pointAt(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("RankServer", "127.0.0.1")
                .putInt("RankPort", port)
                .putString("VersionCheckUrl", "http://127.0.0.1:" + port + "/versioncheck/")
                .commit();
    }

    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Cameras, settings and MainActivity up with its pages filled in. */
    public static MainActivity launch() throws Exception {
        return launch(serverPort());
    }

    public static MainActivity launch(int port) throws Exception {
        addCameras();
        pointAt(port);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Start on the Test page, and the test's result handed back as a finished test hands it. */
    public static void deliverResult(MainActivity main, int videoTh1) throws InterruptedException {
        main.findViewById(R.id.start).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(MainActivity.VIDEO_TH1, videoTh1));
        settle();
    }

    /** The text of a TextView found in view by id. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the score bars in a rank list. */
    public static List<String> bars(int listId) {
        ViewGroup list = (ViewGroup) MainActivity.rankView.findViewById(listId);
        List<String> bars = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView bar = (TextView) list.getChildAt(i).findViewById(R.id.rank_score);
            bars.add(bar == null ? ((TextView) list.getChildAt(i)).getText().toString() : bar.getText().toString().trim());
        }
        return bars;
    }

    /**
     * Waits for the AsyncTasks queued so far (they run one after another), then runs what they
     * posted to the main looper; twice, for tasks that those posts start.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(20, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }
}
