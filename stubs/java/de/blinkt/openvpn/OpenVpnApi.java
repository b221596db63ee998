/*
 * Stand-in for the OpenVPN library de.blinkt.openvpn and its tunnel (a device, not rebuilt here):
 * it lets the app's code run, and makes no tunnel.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

public class OpenVpnApi {

    /**
     * Keeps the config as the profile and starts OpenVPNService with it; a config with no remote
     * line is refused.
     */
    public static void startVpn(Context context, String inlineConfig, String userName, String password) throws RemoteException {
        boolean hasRemote = false;
        for (String line : inlineConfig.split("\n")) {
            if (line.trim().startsWith("remote ")) {
                hasRemote = true;
            }
        }
        if (!hasRemote) {
            throw new RemoteException("The config names no remote server");
        }
        ProfileManager.setConnectedVpnProfile(inlineConfig);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
