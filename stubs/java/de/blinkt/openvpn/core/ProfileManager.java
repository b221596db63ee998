/*
 * Stand-in for the OpenVPN library de.blinkt.openvpn and its tunnel (a device, not rebuilt here):
 * it lets the app's code run, and makes no tunnel.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {
    /**
     * Held only in memory, unlike the library, which keeps it in preferences.
     */
    private static String connectedProfile;

    public static void setConnectedVpnProfile(String config) {
        connectedProfile = config;
    }

    public static String getConnectedVpnProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
