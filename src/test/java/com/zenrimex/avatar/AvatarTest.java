/*
 * Checks under Robolectric that ZpandTimer registers a receiver for its timer action, named with
 * the tag given to init, and removes it on destroy. It also checks that ZpandNet reports the
 * shadowed Wi-Fi connection's address as dotted text.
 */
package com.zenrimex.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrimex.justvt.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    @Test
    public void timerHearsItsAlarmUntilDestroyedAndNetGivesTheWifiAddress() throws Exception {
        // Launches the app through Host first, so its settings, cameras and background work are in
        // place.
        Host.launch();
        Application app = RuntimeEnvironment.getApplication();
        // The action is the timer prefix plus the tag "Test" passed to init.
        Intent alarm = new Intent("com.zenrimex.avatar.ACTION_TIMER.Test");
        ZpandTimer.init(app, "Test");
        assertTrue(shadowOf(app).hasReceiverForIntent(alarm));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        // The Wi-Fi manager's shadow returns this info, so getLocalIP is checked against a known
        // address.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.23", ZpandNet.getLocalIP());

        ZpandTimer.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(alarm));
    }
}
