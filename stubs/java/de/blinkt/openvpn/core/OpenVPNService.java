/*
 * Stand-in for the OpenVPN library de.blinkt.openvpn and its tunnel (a device, not rebuilt here):
 * it lets the app's code run, and makes no tunnel.
 * Once started with a kept profile it reports LEVEL_START, a connecting level and LEVEL_CONNECTED to
 * every VpnStatus listener; its management stops it with LEVEL_NOTCONNECTED. As from the tunnel's
 * own thread, the states arrive later on the main thread.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class OpenVPNService extends Service {
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProfileManager.getConnectedVpnProfile() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        management = new OpenVPNManagement() {
            @Override
            public boolean stopVPN(boolean replaceConnection) {
                management = null;
                report("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                stopSelf();
                return true;
            }
        };
        report("START", VpnStatus.ConnectionStatus.LEVEL_START);
        report("WAIT", VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        report("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private void report(final String state, final VpnStatus.ConnectionStatus level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString(state, "", 0, level);
            }
        });
    }

    public OpenVPNManagement getManagement() {
        return management;
    }
}
