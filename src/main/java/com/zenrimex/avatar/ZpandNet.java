/*
 * Finds a local IP address as a string. It first asks the Wi-Fi service for the current
 * connection's address. If that is missing or zero, it walks every network interface and returns
 * the first address that is neither loopback nor link-local. If nothing qualifies or enumeration
 * fails, it returns an empty string. ZpandTimer.init must have set ZpandTimer.sContext first,
 * because the Wi-Fi lookup goes through it.
 */
package com.zenrimex.avatar;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ZpandNet {
    public static String getLocalIP() {
        // 优先通过WifiManager来获得IP
        WifiInfo wifiInfo = ((WifiManager)ZpandTimer.sContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (wifiInfo != null) {
            int ipAddress = wifiInfo.getIpAddress();
            // Zero means Wi-Fi has no address assigned, so the search falls through to the
            // interface scan.
            if (ipAddress != 0) {
                return Formatter.formatIpAddress(ipAddress);
            }
        }
        // 如果连WIFI都不可用，则通过NetworkInterface获得IP
        try {
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
