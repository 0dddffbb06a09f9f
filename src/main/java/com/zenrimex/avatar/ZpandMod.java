/*
 * Lets native code have driveMsg run on the main thread: postDrv queues one shared runnable on a
 * main-looper handler, and the runnable calls native driveMsg.
 */
package com.zenrimex.avatar;

import android.os.Handler;
import android.os.Looper;

public class ZpandMod {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static final Runnable sDriveMsgRunnable = new Runnable() {
        public void run() {
            driveMsg();
        }
    };

    private static void postDrv() {
        sHandler.post(sDriveMsgRunnable);
    }

    private static native void driveMsg();
}
