package com.rennevan.xfvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rennevan.xfvpn.activity.MainActivity;
import com.rennevan.xfvpn.common.Common;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new Host(new File("stubs/backend.json"));
        main = host.<MainActivity>launch(new Intent(host.app, MainActivity.class)).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private TextView view(int id) {
        return main.findViewById(id);
    }

    @Test
    public void connectShowsHintOnceThenConnectedAndCountdown() throws Exception {
        view(R.id.tv_action).performClick();
        assertEquals(main.getString(R.string.first_runapp), ShadowToast.getTextOfLatestToast());
        assertEquals("1", App.getPref("first_open", ""));
        assertEquals(main.getString(R.string.connecting), view(R.id.tv_action).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_loading).getVisibility());
        assertTrue(host.runUntil(() -> view(R.id.tv_action).getText().toString().equals(main.getString(R.string.connected)), 3000));
        assertTrue(ProfileManager.getConnectedVpnProfile().contains("remote vpn.example.net"));
        assertEquals(R.drawable.bg_connection_success, shadowOf(view(R.id.tv_action).getBackground()).getCreatedFromResId());
        host.runUntil(() -> false, 2100);
        assertEquals(View.VISIBLE, view(R.id.tv_time).getVisibility());
        assertEquals(View.GONE, view(R.id.tv_temp_time).getVisibility());
        assertEquals(Common.formatMiss(host.app.VPNOverTime - 2), view(R.id.tv_time).getText().toString());
    }
}
