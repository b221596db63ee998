/*
 * Stand-in for the OpenVPN library de.blinkt.openvpn and its tunnel (a device, not rebuilt here):
 * it lets the app's code run, and makes no tunnel.
 */
package de.blinkt.openvpn.core;

public class PRNGFixes {

    /**
     * The random number fixes are for Android 4.3 and older; there is nothing to fix on the SDK
     * levels the app runs on.
     */
    public static void apply() {
    }
}
