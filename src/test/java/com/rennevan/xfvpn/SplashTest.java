/*
 * Robolectric tests of the start-up screen, SplashActivity, against a Host whose HTTPS backend
 * answers from a JSON data file. Each test writes a changed copy of stubs/backend.json with data()
 * and starts a Host on it, optionally with extra site addresses. It then launches the splash with
 * splash() and runs the Host until the splash has opened MainActivity, shown a dialog or toast, or
 * finished. Results are read back from App preferences, the VPN config file, the started intents
 * and the latest dialog or toast. start() keeps at most one Host alive, and tearDown restores
 * Config.URL_CONFIG because one test replaces it.
 */
package com.rennevan.xfvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennevan.xfvpn.activity.MainActivity;
import com.rennevan.xfvpn.activity.SplashActivity;
import com.rennevan.xfvpn.common.ActivityStack;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.data.Config;
import com.rennevan.xfvpn.entity.VPNEvent;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private BackendServer other;
    /**
     * Value of Config.URL_CONFIG before any test, put back in tearDown.
     */
    private final String rulesPath = Config.URL_CONFIG;

    @After
    public void tearDown() {
        Config.URL_CONFIG = rulesPath;
        host.close();
        if (other != null) {
            other.stop();
        }
    }

    /**
     * A copy of stubs/backend.json with the change applied.
     */
    private File data(Consumer<JsonObject> change) throws IOException {
        JsonObject json = JsonParser.parseString(read("stubs/backend.json")).getAsJsonObject();
        change.accept(json);
        // Each call writes a new temporary file, so a change made for one host never touches the
        // shared source file.
        File file = folder.newFile();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static JsonObject version(JsonObject json) {
        // Version entry of the update-info service; tests set its "version" and "update" fields.
        return json.getAsJsonObject("user.getAppUpdateInfo").getAsJsonObject("andoid").getAsJsonObject("userIds");
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static String deadAddress() throws IOException {
        // Port 0 makes the system pick a free port, and the socket closes when the try block ends,
        // so the returned address has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private void start(File data, String... sites) throws IOException {
        // The previous Host is closed before a new one is built on the given data and sites.
        if (host != null) {
            host.close();
        }
        host = new Host(data, sites);
    }

    /**
     * The splash as a new start of the app begins it, with no earlier started activity left.
     */
    private SplashActivity splash() throws Exception {
        host.app.launchActivityCreate = false;
        // getNextStartedActivity removes each queued intent, so the empty loop drains intents left
        // by earlier launches and later peeks see only this splash's.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
        }
        return host.<SplashActivity>launcher().get();
    }

    private boolean mainOpened(SplashActivity splash) {
        Intent next = shadowOf(splash).peekNextStartedActivity();
        // Counts as opened only when the splash is finishing and its next started intent targets
        // MainActivity.
        return splash.isFinishing() && next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    private AlertDialog updateDialog(Dialog before) throws InterruptedException {
        // Waits for an AlertDialog other than the one passed in, so a later launch is not
        // satisfied by the dialog an earlier launch left as the latest.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before, 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * EventBus subscriber that keeps only the latest VPNEvent.
     */
    public static class Events {
        VPNEvent last;

        @Subscribe
        public void on(VPNEvent event) {
            last = event;
        }
    }

    @Test
    public void appStartUpSavesDeviceIdOnceAndPostsVpnStates() throws Exception {
        start(data(json -> { }));
        SplashActivity splash = splash();
        // The launched splash is recorded as the last activity in ActivityStack.
        assertSame(splash, ActivityStack.getLastActivity());
        Events events = new Events();
        // Registered only around one state update, so events.last is the event that update posted;
        // CONNECTING_SERVER_REPLIED arrives as status 3.
        EventBus.getDefault().register(events);
        VpnStatus.updateStateString("WAIT", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        EventBus.getDefault().unregister(events);
        assertEquals(3, events.last.getStatus());
        assertTrue(host.runUntil(() -> !App.getPref("phone_uuid", "").isEmpty(), 5000));
        String deviceId = App.getPref("phone_uuid", "");
        // Running onCreate again and allowing 500 ms must leave the stored device id unchanged, so
        // an id once saved is not replaced.
        host.app.onCreate();
        host.runUntil(() -> false, 500);
        assertEquals(deviceId, App.getPref("phone_uuid", ""));
    }

    @Test
    public void noNetworkShowsMessageAndClosesAfterASecond() throws Exception {
        start(data(json -> { }));
        host.network(null);
        SplashActivity splash = splash();
        assertEquals(splash.getString(R.string.error_unnet), ShadowToast.getTextOfLatestToast());
        // At 900 ms the splash is still open, and within 300 ms more it must be finishing, which
        // places the close near one second; it opens no other activity.
        host.runUntil(() -> false, 900);
        assertFalse(splash.isFinishing());
        assertTrue(host.runUntil(splash::isFinishing, 300));
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void happyPathUsesFirstAnsweringServerThenLastWorkingOneAndDownloadsOnce() throws Exception {
        // The extra server's update info differs only in android_url, so a saved "other" shows
        // which server answered.
        other = new BackendServer(data(json -> json.getAsJsonObject("user.getAppUpdateInfo").addProperty("android_url", "other")));
        // The sites start with an address nobody listens on, then the extra server; the host's
        // rules set the session time to "900".
        start(data(json -> json.getAsJsonObject("user.getRules").getAsJsonObject("andoid").getAsJsonObject("userIds").addProperty("time", "900")),
                deadAddress(), other.getAddress(), null);
        long began = System.currentTimeMillis();
        SplashActivity first = splash();
        assertTrue(host.runUntil(() -> mainOpened(first), 10000));
        // At least 1500 ms pass between launch and MainActivity, even though every answer comes
        // from this machine.
        assertTrue(System.currentTimeMillis() - began >= 1500);
        assertEquals("other", App.getPref("android_url", ""));
        // The server that answered is saved as web_site.
        assertEquals(other.getAddress(), App.getPref("web_site", ""));

        // Saving the host's own server as web_site makes the second launch use it, so the values
        // checked next come from the host's data.
        App.savePref("web_site", host.server.getAddress());
        SplashActivity second = splash();
        assertTrue(host.runUntil(() -> mainOpened(second), 10000));
        assertEquals("https://download.example.com/xfvpn.apk", App.getPref("android_url", ""));
        assertEquals("https://apps.example.com/xfvpn", App.getPref("ios_url", ""));
        assertEquals("127.0.0.1", App.getPref("ipaddress", ""));
        assertEquals(900, host.app.VPNOverTime);
        // download_flag records the config URL the rules returned, the host's address plus
        // CONFIG_PATH, and the config file was fetched from that URL.
        assertEquals("https://" + host.server.getAddress() + BackendServer.CONFIG_PATH, App.getPref("download_flag", ""));
        assertTrue(read(Common.getVPNConfigFilePath()).contains("remote vpn.example.org 1194"));

        // Overwriting the config file and launching again checks that an existing config is not
        // fetched a second time.
        Files.write(Paths.get(Common.getVPNConfigFilePath()), "kept".getBytes(StandardCharsets.UTF_8));
        SplashActivity third = splash();
        assertTrue(host.runUntil(() -> mainOpened(third), 10000));
        assertEquals("kept", read(Common.getVPNConfigFilePath()));
    }

    @Test
    public void newerVersionPromptsOptionalOrForcedUpdate() throws Exception {
        // Raising the reported version to 9.9 makes the splash offer an update.
        File data = data(json -> version(json).addProperty("version", "9.9"));
        start(data);
        SplashActivity first = splash();
        AlertDialog dialog = updateDialog(null);
        assertEquals("Faster connections and fixes.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the update starts a chooser titled with R.string.update that wraps a market
        // intent for the app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> shadowOf(first).peekNextStartedActivity() != null, 2000));
        Intent chooser = shadowOf(first).getNextStartedActivity();
        assertEquals(first.getString(R.string.update), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("market://details?id=com.rennevan.xfvpn", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // A second launch shows the optional dialog again, and declining it continues to
        // MainActivity.
        SplashActivity second = splash();
        AlertDialog optional = updateDialog(dialog);
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> mainOpened(second), 10000));

        // The host's data file is rewritten in place rather than replaced by a new host, so the
        // same server now also marks the update as forced ("update" is "1").
        Files.write(data.toPath(), read(data(json -> {
            version(json).addProperty("version", "9.9");
            version(json).addProperty("update", "1");
        }).getPath()).getBytes(StandardCharsets.UTF_8));
        splash();
        AlertDialog forced = updateDialog(optional);
        // In the forced dialog only the positive button stays visible.
        assertEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void failuresGoOnToMainNextServerOrError() throws Exception {
        // Even with only an address nobody listens on, start-up still reaches MainActivity.
        start(data(json -> { }), deadAddress());
        SplashActivity noServer = splash();
        assertTrue(host.runUntil(() -> mainOpened(noServer), 10000));

        start(data(json -> json.remove("ovpn")));
        // Without "ovpn" the config path answers 404, so pointing Config.URL_IP there makes that
        // request fail; start-up still goes on to MainActivity.
        Config.URL_IP = "https://" + host.server.getAddress() + BackendServer.CONFIG_PATH;
        SplashActivity noIp = splash();
        assertTrue(host.runUntil(() -> mainOpened(noIp), 10000));

        other = new BackendServer(data(json -> json.remove("user.getAppUpdateInfo")));
        // The extra server lacks update info; the test expects the value from the host's data,
        // "next", to be saved.
        start(data(json -> json.getAsJsonObject("user.getAppUpdateInfo").addProperty("android_url", "next")), other.getAddress(), null);
        SplashActivity noVersion = splash();
        assertTrue(host.runUntil(() -> mainOpened(noVersion), 10000));
        assertEquals("next", App.getPref("android_url", ""));

        start(data(json -> json.remove("ovpn")));
        // A URL_CONFIG holding only a path makes the rules request fail, and the splash then shows
        // error_do, finishes and opens nothing.
        Config.URL_CONFIG = BackendServer.CONFIG_PATH;
        SplashActivity rulesHttpError = splash();
        assertTrue(host.runUntil(rulesHttpError::isFinishing, 10000));
        assertEquals(rulesHttpError.getString(R.string.error_do), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rulesHttpError).peekNextStartedActivity());
        // Put back so that the cases below fail only through their data.
        Config.URL_CONFIG = rulesPath;

        // A missing rules service or a missing config file is fatal: an error toast and a finish
        // without MainActivity.
        for (File data : new File[]{data(json -> json.remove("user.getRules")), data(json -> json.remove("ovpn"))}) {
            start(data);
            SplashActivity failed = splash();
            assertTrue(host.runUntil(failed::isFinishing, 10000));
            assertEquals(failed.getString(R.string.error_do), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(failed).peekNextStartedActivity());
        }
    }

    @Test
    public void backKeySchedulesTheExit() throws Exception {
        start(data(json -> { }));
        host.network(null);
        SplashActivity splash = splash();
        // Idling first runs the tasks the launch queued, so the next scheduled task checked below
        // is the one the back key adds.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The back key is consumed, and the exit is queued 200 ms ahead instead of finishing at
        // once.
        assertEquals(SystemClock.uptimeMillis() + 200, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        assertFalse(splash.isFinishing());
    }
}
