/*
 * Runs a one-shot alarm on behalf of native code. init stores the context, registers a receiver
 * for an action made unique by the suffix, and calls native doInit. start schedules a broadcast of
 * that action after a delay on the elapsed-realtime clock, and the receiver forwards each firing
 * to native active. All state is static, so init must run before start, stop or destroy. destroy
 * calls doDestroy, then unregisters the receiver and clears the fields. setWakeup chooses whether
 * later alarms wake the device.
 */
package com.zenrimex.avatar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

public class ZpandTimer {
    private static int sType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
    private static AlarmManager sAlarmManager;
    private static BroadcastReceiver sTimerReceiver = null;
    private static String sAction;
    static Context sContext;

    public static void init(Context context, String suffix) {
        sContext = context;
        // The suffix keeps the action, and so the receiver and the alarm, separate per caller; for
        // example, suffix "a" gives com.zenrimex.avatar.ACTION_TIMER.a.
        sAction = "com.zenrimex.avatar.ACTION_TIMER." + suffix;
        sTimerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                active();
            }
        };
        context.registerReceiver(sTimerReceiver,
                new IntentFilter(sAction));
        sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        doInit();
    }

    public static void destroy() {
        doDestroy();
        sAlarmManager = null;
        sContext.unregisterReceiver(sTimerReceiver);
        sTimerReceiver = null;
        sContext = null;
    }

    public static void setWakeup(boolean wakeup) {
        sType = wakeup ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
    }

    private static void start(long delay) {
        sAlarmManager.set(
                sType,
                SystemClock.elapsedRealtime()
                        + delay,
                timerOperation(sContext));
    }

    private static void stop() {
        sAlarmManager.cancel(timerOperation(sContext));
    }

    /**
     * The action and request code are the same on every call, so the cancel in stop matches the
     * pending intent that start scheduled; FLAG_UPDATE_CURRENT reuses that intent.
     */
    private static PendingIntent timerOperation(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(sAction),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static native void active();
    private static native void doInit();
    private static native void doDestroy();
}
