package com.rennevan.xfvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import backend.BackendServer;

import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.data.Config;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part, for the start and the tests: a Wi-Fi network, the backend replacement from
 * stubs/ on 127.0.0.1 named in Config, OpenVPNService run and bound as Android would, and the main
 * looper advanced.
 */
public class Host {
    public final App app = (App) RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final ServiceController<OpenVPNService> vpnService = Robolectric.buildService(OpenVPNService.class).create();

    /**
     * sites: the server addresses the splash tries, in order; null stands for this server.
     */
    public Host(File dataFile, String... sites) throws IOException {
        server = new BackendServer(dataFile);
        // Config fields are static and outlive a test, so each Host sets all of them again.
        Config.WEB_SITE = "";
        // Host(file) gives [this server's address]; Host(file, "a:1", null) gives ["a:1", this
        // server's address].
        Config.WEB_SITES = new ArrayList<String>(Arrays.asList(sites.length == 0 ? new String[]{null} : sites));
        Config.WEB_SITES.replaceAll(site -> site == null ? server.getAddress() : site);
        // The IP lookup also goes to the backend replacement.
        Config.URL_IP = "https://" + server.getAddress() + "/cityjson?ie=utf-8";
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // as in a new process: not connected, no VPN profile
        Common.getVPNStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ProfileManager.setConntectedVpnProfileDisconnected(app);
        // Binding to OpenVPNService hands the app the binder of the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(null));
    }

    /**
     * The active network; null for none.
     */
    public void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Starts the activity that the intent names and shows its window, as the window manager would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; the class is loaded by that name.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs the tasks posted while the activity was created and shown.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Starts the launcher activity that the manifest names.
     */
    public <T extends Activity> ActivityController<T> launcher() throws ClassNotFoundException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Advances the main looper in steps of 20 ms, running OpenVPNService for each start that the
     * app asks for, until the condition holds; false when it still does not after timeoutMs.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Checks every 20 ms, e.g. 151 checks for 3000 ms, then a final one.
        for (long waited = 0; waited <= timeoutMs; waited += 20) {
            Intent started = shadowOf(app).peekNextStartedService();
            if (started != null && OpenVPNService.class.getName().equals(started.getComponent().getClassName())) {
                // Only OpenVPNService starts are run here.
                vpnService.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Real time also passes, for work on background threads and the backend server.
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public void close() {
        // Stops the backend replacement.
        server.stop();
    }
}
