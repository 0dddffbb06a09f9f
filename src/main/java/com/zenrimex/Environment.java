/*
 * Declares native calls that set up and tear down video and voice support, each returning an int.
 */
package com.zenrimex;

import android.content.Context;

public class Environment {
    public static native int initVideo(Context context);

    public static native int initVoice(Context context);

    public static native int termVideo();

    public static native int termVoice();
}
