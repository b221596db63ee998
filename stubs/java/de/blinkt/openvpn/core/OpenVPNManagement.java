/*
 * Stand-in for the OpenVPN library de.blinkt.openvpn and its tunnel (a device, not rebuilt here):
 * it lets the app's code run, and makes no tunnel.
 */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    boolean stopVPN(boolean replaceConnection);
}
