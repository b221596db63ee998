/*
 * Robolectric tests that drive MainActivity against the backend replacement that Host starts, with
 * a fresh Host and activity for each test. They act through real clicks and key events. They read
 * results from view texts and backgrounds, from private fields by reflection, and from started
 * intents, toasts and the connected VPN profile. VPN state moves either through Host.runUntil,
 * which also runs OpenVPNService, or through a direct VpnStatus report that leaves the service
 * unrun.
 */
package com.rennevan.xfvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.google.android.gms.ads.InterstitialAd;
import com.rennevan.xfvpn.activity.MainActivity;
import com.rennevan.xfvpn.common.ActivityStack;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.common.NetUtil;
import com.rennevan.xfvpn.entity.ConfigInfo;
import com.rennevan.xfvpn.view.SmoothRoundProgressBar;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new Host for each test points Config at this test's server and resets the kept VPN
        // status and the connected profile.
        host = new Host(new File("stubs/backend.json"));
        // ButterKnife takes clicks again from a task on the main looper, which an earlier test's
        // reset looper may have dropped.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // A known android_url, so that the share text in the more-menu test can be built here.
        App.savePref("android_url", "http://a.example/app.apk");
        open();
    }

    @After
    public void tearDown() {
        // Stops this test's backend server; the next setUp starts another.
        host.close();
    }

    private void open() throws Exception {
        // launch runs the lifecycle through resume, shows the window and idles the looper, so the
        // views are ready on return.
        controller = host.launch(new Intent(host.app, MainActivity.class));
        main = controller.get();
    }

    private TextView view(int id) {
        return main.findViewById(id);
    }

    private String action() {
        return view(R.id.tv_action).getText().toString();
    }

    /**
     * A tap on the view once ButterKnife takes clicks again.
     */
    private void tap(int id) {
        // Idling first runs the posted task that lets ButterKnife take clicks again; without it a
        // repeated click would be dropped.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(id).performClick();
    }

    private boolean shows(int text) throws InterruptedException {
        // Polls for up to 3 s while Host runs any OpenVPNService start, so that a connect or
        // disconnect can complete.
        return host.runUntil(() -> action().equals(main.getString(text)), 3000);
    }

    private void assertRing(int start, int end) {
        SmoothRoundProgressBar ring = main.findViewById(R.id.pb_loading);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // Reads the ring's private colour fields and compares them with the resolved colour
        // resources.
        assertEquals(main.getColor(start), (int) ReflectionHelpers.getField(ring, "startColor"));
        assertEquals(main.getColor(end), (int) ReflectionHelpers.getField(ring, "endColor"));
    }

    private void assertButton(int text, int background) {
        assertEquals(main.getString(text), action());
        // Compares the resource that the background drawable was created from.
        assertEquals(background, shadowOf(view(R.id.tv_action).getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectShowsHintOnceThenConnectedAndCountdown() throws Exception {
        // Puts a config file at the download path. Its remote differs from vpn.example.net, which
        // the test without such a file expects, so the connected profile shows which config was
        // used.
        new File(Common.getVPNConfigFilePath()).getParentFile().mkdirs();
        Files.write(Paths.get(Common.getVPNConfigFilePath()), "client\nremote downloaded.example 1194\n".getBytes(StandardCharsets.UTF_8));
        tap(R.id.tv_action);
        // The first tap is expected to show the first-run hint and to store first_open as "1".
        assertEquals(main.getString(R.string.first_runapp), ShadowToast.getTextOfLatestToast());
        assertEquals("1", App.getPref("first_open", ""));
        assertEquals(main.getString(R.string.connecting), action());
        assertTrue(shows(R.string.connected));
        assertTrue(ProfileManager.getConnectedVpnProfile().contains("remote downloaded.example 1194"));
        // Just over 2 s, so the countdown has ticked twice: with a VPNOverTime of 3600 the timer
        // would read 00:59:58.
        host.runUntil(() -> false, 2100);
        assertEquals(View.VISIBLE, view(R.id.tv_time).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_temp_time).getVisibility());
        assertEquals(Common.formatMiss(host.app.VPNOverTime - 2), view(R.id.tv_time).getText().toString());
        tap(R.id.tv_action);
        // Still one toast in all, so the second tap must show neither the hint nor any other
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void disconnectIgnoresQuickTapsAndReconnectsAfterFailure() throws Exception {
        tap(R.id.tv_action);
        assertTrue(shows(R.string.connected));
        assertTrue(ProfileManager.getConnectedVpnProfile().contains("remote vpn.example.net 1194"));
        // An immediate second tap is expected to be ignored, leaving the connection up.
        tap(R.id.tv_action);
        assertEquals(main.getString(R.string.connected), action());
        // After 1.5 s the next tap is taken and disconnects.
        host.runUntil(() -> false, 1500);
        tap(R.id.tv_action);
        assertEquals(main.getString(R.string.disconnecting), action());
        assertTrue(shows(R.string.not_connected));
        assertNull(ProfileManager.getConnectedVpnProfile());

        // Reported straight to the library, and Common.getVPNStatus maps LEVEL_AUTH_FAILED to 4.
        // The button is checked without stepping the looper, so the update must reach it
        // synchronously.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        assertEquals(main.getString(R.string.connection_failed), action());
        host.runUntil(() -> false, 1500);
        tap(R.id.tv_action);
        assertTrue(shows(R.string.connected));
    }

    @Test
    public void countdownEndStopsAndDisconnects() throws Exception {
        ConfigInfo rules = new ConfigInfo();
        // Allows 3 s. After about 2 s the timer reads 00:00:01, and at zero the VPN is expected to
        // disconnect and the timer to be hidden.
        rules.setTime("3");
        host.app.setConfigInfo(rules);
        tap(R.id.tv_action);
        assertTrue(shows(R.string.connected));
        host.runUntil(() -> false, 2100);
        assertEquals("00:00:01", view(R.id.tv_time).getText().toString());
        assertTrue(shows(R.string.not_connected));
        assertEquals("00:00:00", view(R.id.tv_time).getText().toString());
        assertEquals(View.GONE, view(R.id.tv_time).getVisibility());
    }

    @Test
    public void moreMenuTogglesAndSharesOrSendsFeedback() throws Exception {
        // Tapping iv_more toggles this container. A tap on the container itself, on share or on
        // email closes it.
        View menu = main.findViewById(R.id.vg_container_more);
        tap(R.id.iv_more);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(R.id.iv_more);
        assertEquals(View.GONE, menu.getVisibility());
        tap(R.id.iv_more);
        tap(R.id.vg_container_more);
        assertEquals(View.GONE, menu.getVisibility());

        tap(R.id.iv_more);
        tap(R.id.tv_share);
        assertEquals(View.GONE, menu.getVisibility());
        // Share and feedback each start a chooser; the test checks its title and reads the wrapped
        // intent from EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.more_share), share.getStringExtra(Intent.EXTRA_TITLE));
        String text = main.getString(R.string.share_content, "http://a.example/app.apk", "https://itunes.apple.com/us/app/id0000000000");
        assertEquals(text, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(R.id.iv_more);
        tap(R.id.tv_email);
        assertEquals(View.GONE, menu.getVisibility());
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getString(R.string.feedback), feedback.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("mailto", ((Intent) feedback.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
    }

    @Test
    public void adRetriesStopAtTheirBoundAndReturnFromHomeAsksAgain() throws Exception {
        // Two minutes of looper time let the banner and full-screen ad retries run up to their
        // bound, expected as 101 for each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(101, (int) ReflectionHelpers.getField(main, "retrycount_banner"));
        assertEquals(101, (int) ReflectionHelpers.getField(main, "retrycount_fullscreen"));
        InterstitialAd interstitial = ReflectionHelpers.getField(main, "mInterstitialAd");
        assertFalse(interstitial.isLoading());
        controller.pause().stop();
        // Leaving and coming back, as through the home screen, is expected to start loading the
        // interstitial again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        controller.restart().resume();
        assertTrue(interstitial.isLoading());
    }

    @Test
    public void ratingPromptOpensStoreAfterSixMinutesOnEvenDaysOnly() throws Exception {
        // Twenty fresh activities each wait 359 s with no start, then 2 s more, past six minutes,
        // when a store chooser titled comment may start.
        int opened = 0;
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(359));
            assertNull(shadowOf(main).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent market = shadowOf(main).getNextStartedActivity();
            if (market != null) {
                assertEquals(main.getString(R.string.comment), market.getStringExtra(Intent.EXTRA_TITLE));
                opened++;
            }
            controller.pause().stop().destroy();
            open();
        }
        // On odd days of the month no prompt is expected. On even days it is expected in some, but
        // not all, of the twenty runs.
        if (Calendar.getInstance().get(Calendar.DATE) % 2 == 1) {
            assertEquals(0, opened);
        } else {
            assertTrue(opened > 0 && opened < 20);
        }
    }

    @Test
    public void backKeyKeepsActivityAndResumeShowsKeptStatus() throws Exception {
        // Back returns true and the activity stays open.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        controller.pause().stop();
        // A report made while stopped must not change the button; on resume the button must show
        // the status that Common.getVPNStatus kept.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(main.getString(R.string.not_connected), action());
        controller.restart().resume();
        assertButton(R.string.connected, R.drawable.bg_connection_success);
    }

    /**
     * The library reports the level: the button shows it with the ring gone; then a tap once taps
     * are taken again, with the host's VPN service left unrun.
     */
    private void reportThenTap(VpnStatus.ConnectionStatus level, int text, int background) throws InterruptedException {
        VpnStatus.updateStateString(level.name(), "", 0, level);
        assertButton(text, background);
        assertEquals(View.GONE, main.findViewById(R.id.pb_loading).getVisibility());
        // Real time passes, as between the other taps, so that this tap is not ignored.
        Thread.sleep(1500);
        tap(R.id.tv_action);
    }

    @Test
    public void buttonAndRingFollowEachStateWithItsColours() throws Exception {
        assertButton(R.string.not_connected, R.drawable.bg_connection_no);
        // The first tap connects with the first colour pair. The second, 1.5 s later, disconnects
        // with the same ring and the not-connected background.
        tap(R.id.tv_action);
        assertRing(R.color.pb_start_1, R.color.pb_end_1);
        Thread.sleep(1500);
        tap(R.id.tv_action);
        assertButton(R.string.disconnecting, R.drawable.bg_connection_no);
        assertRing(R.color.pb_start_1, R.color.pb_end_1);

        reportThenTap(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, R.string.connected, R.drawable.bg_connection_success);
        // A tap from the connected state uses the second colour pair.
        assertRing(R.color.pb_start_2, R.color.pb_end_2);

        reportThenTap(VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED, R.string.connection_failed, R.drawable.bg_connection_failed);
        // A tap from the failed state shows connecting on the failed background, with the third
        // colour pair.
        assertButton(R.string.connecting, R.drawable.bg_connection_failed);
        assertRing(R.color.pb_start_3, R.color.pb_end_3);
    }

    @Test
    public void activityStackFollowsCreationAndDestruction() throws Exception {
        ActivityController<MainActivity> first = controller;
        // A second activity is opened. The stack's last entry must be the newest and, once that is
        // destroyed, the first again, with the count one lower.
        open();
        int count = ActivityStack.getActivityCount();
        assertSame(main, ActivityStack.getLastActivity());
        controller.pause().stop().destroy();
        assertEquals(count - 1, ActivityStack.getActivityCount());
        assertSame(first.get(), ActivityStack.getLastActivity());
    }

    private int netType(int type, int subType, String subName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED);
        // The subtype name is set by reflection because ShadowNetworkInfo.newInstance takes none.
        // getNetType is then read with this network active.
        ReflectionHelpers.setField(info, "mSubtypeName", subName);
        host.network(info);
        return NetUtil.getNetType(main);
    }

    @Test
    public void netUtilTellsNetworkTypes() {
        assertEquals(NetUtil.NETTYPE_WIFI, netType(ConnectivityManager.TYPE_WIFI, 0, ""));
        assertEquals(NetUtil.NETTYPE_2G, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, ""));
        assertEquals(NetUtil.NETTYPE_3G, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP, ""));
        assertEquals(NetUtil.NETTYPE_4G, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, ""));
        // For NR the subtype name decides: "WCDMA" is expected as 3G and "NR" as the generic
        // mobile type.
        assertEquals(NetUtil.NETTYPE_3G, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "WCDMA"));
        assertEquals(NetUtil.NETTYPE_MOBILE, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        // Ethernet is expected as unknown, and with no active network isAvailable is false.
        assertEquals(NetUtil.NETTYPE_UNKNOW, netType(ConnectivityManager.TYPE_ETHERNET, 0, ""));
        host.network(null);
        assertFalse(NetUtil.isAvailable(main));
    }
}
