/*
 * Runs the app's single VPN screen: one action button starts or stops an OpenVPN connection, and
 * the screen follows a four-value status field. That field changes on user taps and on VPNEvent
 * messages delivered on the main thread. While resumed, the activity binds to OpenVPNService so
 * the local binder can stop the tunnel. A banner and an interstitial ad load with one-second
 * retries through a shared WeakHandler, and the interstitial is shown when the user returns after
 * leaving the app. A chronometer counts down the allowed session time and forces a disconnect when
 * it runs out.
 */
package com.rennevan.xfvpn.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.gyf.barlibrary.ImmersionBar;
import com.rennevan.xfvpn.App;
import com.rennevan.xfvpn.R;
import com.rennevan.xfvpn.common.ActivityStack;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.common.FileUtil;
import com.rennevan.xfvpn.common.LogUtil;
import com.rennevan.xfvpn.common.NetUtil;
import com.rennevan.xfvpn.common.WeakHandler;
import com.rennevan.xfvpn.entity.VPNEvent;
import com.rennevan.xfvpn.view.SmoothRoundProgressBar;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements Chronometer.OnChronometerTickListener {

    @BindView(R.id.tv_action)
    TextView tv_action;
    @BindView(R.id.av_banner)
    AdView av_banner;
    @BindView(R.id.pb_loading)
    SmoothRoundProgressBar pb_loading;
    @BindView(R.id.iv_more)
    ImageView iv_more;
    @BindView(R.id.vg_container_more)
    ViewGroup vg_container_more;
    @BindView(R.id.tv_time)
    Chronometer tv_time;
    @BindView(R.id.tv_temp_time)
    TextView tv_temp_time;

    /**
     * Time of the last accepted tap on the action button; doVPN ignores taps that come less than
     * 1500 ms after it.
     */
    private long lastClickTime;


    private InterstitialAd mInterstitialAd;
    /**
     * When true, the next successful interstitial load shows the ad at once. It starts true, so
     * the first load made in init is displayed, and it is cleared after showing so later preloads
     * stay hidden.
     */
    private boolean isLoadedAndShow = true;
    /**
     * False while an interstitial shown from onAdLoaded is on screen; showAd does nothing until
     * onAdClosed sets it back.
     */
    private boolean isAdClosed = true;
    /**
     * Set by homeBackRunnable when the app was left with this activity on top; onResume consumes
     * it to show an ad.
     */
    private boolean homeBack;


    /**
     * Each connection* method compares this with its own code first, so repeated events with the
     * same status don't restart the animation or reset the timer.
     */
    private int status = 2;//1-已连接 2-未连接 3-连接中 4-连接失败
    /**
     * Assigned from the local binder once the bind made in onResume connects; stopVPN checks it
     * for null before use.
     */
    protected OpenVPNService mService;
    /**
     * Once a counter reaches MAX_RETRYCOUNT no more retries are scheduled. Neither counter is ever
     * reset, and both the failure listener and the reload runnable add to it.
     */
    private int retrycount_banner, retrycount_fullscreen;
    private int MAX_RETRYCOUNT = 100;
    /**
     * Built in init and reused as the body of both the share intent and the feedback mail.
     */
    private static String SHARE_CONTENT;

    /**
     * Created in initBefore; every delayed task in this class is posted here, and onDestroy clears
     * all of them.
     */
    private WeakHandler handler;

    private long startTime;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        refreshVPNStatus(Common.getVPNStatus(null));

        //标记前台；按过home键后返回时展示广告
        background = false;
        // A resume within 500 ms of onPause cancels the pending check, so a brief pause is not
        // treated as leaving the app.
        handler.removeCallbacks(homeBackRunnable);
        if (homeBack) {
            homeBack = false;
            showAd();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
        handler.removeCallbacks(homeBackRunnable);
        // Half a second after pausing, checks whether this activity is still on top of
        // ActivityStack, which means the whole app went to the background rather than to another
        // of its screens.
        handler.postDelayed(homeBackRunnable, 500);
    }

    @Override
    public boolean initBefore() {
        // Created before init, which posts delayed work to it.
        handler = new WeakHandler();
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_main;
    }


    @Override
    public void init() {
        SHARE_CONTENT = String.format(getString(R.string.share_content),
                App.getPref("android_url", "http://203.0.113.10/app/app.apk"),
                App.getPref("ios_url", "https://itunes.apple.com/us/app/id0000000000"));
        tv_time.setOnChronometerTickListener(this);
        av_banner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                LogUtil.e("广告-加载失败-bannner-" + i, null);
                // Counts the failure and queues one reload a second later through retryADByBanner.
                retrycount_banner++;
                retryADByBanner();
            }
        });
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Shows only when a show was requested, so the preload started in onAdClosed stays
                // hidden until showAd asks for it.
                if (isLoadedAndShow) {
                    mInterstitialAd.show();
                    isAdClosed = false;
                    isLoadedAndShow = false;
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preloads the next interstitial so showAd can display it without waiting.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                isAdClosed = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                LogUtil.e("广告-加载失败-fullscreen-" + i, null);
                retrycount_fullscreen++;
                retryADByFullscreen();
            }
        });
        if (NetUtil.isAvailable(this)) {
            av_banner.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // 偶数日随机决定是否延时引导去应用市场评价
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        boolean goMarket = false;
        // Inside one hard-coded month only even days from the 28th qualify; in any other month
        // every even day does.
        if (year == 2017 && month == Calendar.OCTOBER) {
            if (day >= 28) {
                if (day % 2 == 0) {
                    goMarket = true;
                } else {
                    goMarket = false;
                }
            }
        } else {
            if (day % 2 == 0) {
                goMarket = true;
            } else {
                goMarket = false;
            }
        }
        // nextInt(2) returns 0 or 1, so an even day gives a one-in-two chance. For example, on the
        // 14th goMarket becomes true and then survives only if the draw is 1.
        if (goMarket) {
            Random random = new Random();
            if (random.nextInt(2) == 1) {
                goMarket = true;
            } else {
                goMarket = false;
            }
        }
        LogUtil.d("日期：" + year + "," + month + "," + day + "," + goMarket);
        if (goMarket) {
            // The delay is 1000*60*6 = 360000 ms, six minutes; onDestroy clears the handler, so
            // the prompt cannot fire after the activity is gone.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Common.goMarket(getCurrentContext(), getString(R.string.comment));
                }
            }, 1000 * 60 * 6);

        }

    }


    private void retryADByBanner() {
        // Removing the pending runnable before posting keeps at most one retry queued, spaced one
        // second apart.
        if (retrycount_banner < MAX_RETRYCOUNT) {
            handler.removeCallbacks(loadAdByBannerRunnable);
            handler.postDelayed(loadAdByBannerRunnable, 1000);
        }
    }

    private void retryADByFullscreen() {
        if (retrycount_fullscreen < MAX_RETRYCOUNT) {
            handler.removeCallbacks(loadAdByFullscreenRunnable);
            handler.postDelayed(loadAdByFullscreenRunnable, 1000);
        }
    }

    /**
     * Set true when the back key sends the task to the back, and false again in onResume.
     */
    public boolean background;
    private Runnable homeBackRunnable = new Runnable() {
        @Override
        public void run() {
            Activity aty = ActivityStack.getLastActivity();
            // Compares class names so that only this activity being on top marks a return from
            // outside the app.
            if (aty != null && aty.getClass().getName().equals(MainActivity.this.getClass().getName())) {
                homeBack = true;
            }
        }
    };

    private Runnable loadAdByBannerRunnable = new Runnable() {
        @Override
        public void run() {
            // While offline this reschedules without counting, so it polls every second for as
            // long as the network is down; only real load attempts use up the limit.
            if (NetUtil.isAvailable(MainActivity.this)) {
                retrycount_banner++;
                av_banner.loadAd(new AdRequest.Builder().build());
            } else {
                retryADByBanner();
            }
        }
    };

    private Runnable loadAdByFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (NetUtil.isAvailable(MainActivity.this)) {
                retrycount_fullscreen++;
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            } else {
                retryADByFullscreen();
            }
        }
    };

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true, 0.2f).init();
    }

    /**
     * The "more" icon toggles the menu and a tap on the menu container hides it. Share and
     * feedback also close the menu after starting their chooser.
     */
    @OnClick({R.id.iv_more, R.id.vg_container_more, R.id.tv_action, R.id.tv_share, R.id.tv_email})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_more:
                vg_container_more.setVisibility(vg_container_more.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.vg_container_more:
                vg_container_more.setVisibility(View.GONE);
                break;
            case R.id.tv_action:
                doVPN();
                break;
            case R.id.tv_share:
                Intent textIntent = new Intent(Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(Intent.EXTRA_TEXT, SHARE_CONTENT);
                // A chooser lets the user pick any app that accepts plain text.
                startActivity(Intent.createChooser(textIntent, getString(R.string.more_share)));
                vg_container_more.setVisibility(View.GONE);
                break;
            case R.id.tv_email:
                sendMail();
                vg_container_more.setVisibility(View.GONE);
                break;
        }
    }

    private void showAd() {
        // Nothing happens while an interstitial is still on screen. If an ad is ready it is shown
        // now; otherwise the show is deferred to onAdLoaded and a load starts unless one is
        // already running.
        if (isAdClosed) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                isLoadedAndShow = true;
                if (!mInterstitialAd.isLoading()) {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        }
    }


    private void doVPN() {
        // Debounce example: taps at 0 ms and 1000 ms, so the second is ignored; a tap at 1600 ms
        // is accepted and becomes the new reference.
        if (lastClickTime == 0 || System.currentTimeMillis() - lastClickTime >= 1500) {
            lastClickTime = System.currentTimeMillis();
            // The first-run toast appears once; after that the stored flag is "1".
            boolean firstOpen = App.getPref("first_open", "0").equals("1");
            if (!firstOpen) {
                showMessageByRoundToast(getString(R.string.first_runapp));
                App.savePref("first_open", "1");
            }

            // Status 2 or 4 starts a connection; 1 or 3 disconnects, so tapping while connecting
            // cancels the attempt.
            if (status == 2 || status == 4) {
                // The loading state is set before startVpn so that a failure there can still
                // switch the UI to the failed state afterwards.
                connectedVPNByLoading();
                startVpn();
            } else {
                disConnectionVPN();
            }
        }

    }

    /**
     * Maps status codes 1 to 4 to their UI methods; any other value leaves the screen unchanged.
     */
    private void refreshVPNStatus(int vpnStatus) {

        if (vpnStatus == 1) {
            connectionVPNBySuccess();
        } else if (vpnStatus == 3) {
            connectedVPNByLoading();
        } else if (vpnStatus == 4) {
            connectionVPNByFaild();
        } else if (vpnStatus == 2) {
            connectionVPNByDefault();
        }
    }


    /**
     * Must run on the main thread because every path below touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VPNEvent vpnEvent) {
        refreshVPNStatus(vpnEvent.getStatus());
    }


    /**
     * The gradient depends on the state being left. status is not changed here; it moves when a
     * later event or refresh reports the new state.
     */
    private void disConnectionVPN() {
        pb_loading.setVisibility(View.VISIBLE);
        if (status == 1) {
            pb_loading.setStartColor(getResources().getColor(R.color.pb_start_2));
            pb_loading.setEndColor(getResources().getColor(R.color.pb_end_2));
        } else if (status == 3) {
            pb_loading.setStartColor(getResources().getColor(R.color.pb_start_1));
            pb_loading.setEndColor(getResources().getColor(R.color.pb_end_1));
        }
        pb_loading.startAnim();
        tv_action.setText(getString(R.string.disconnecting));
        stopVPN();
    }

    private void connectionVPNByDefault() {
        // Stopping the chronometer and hiding it ends the countdown display until the next
        // connection.
        if (status != 2) {
            pb_loading.stopAnim();
            pb_loading.setVisibility(View.GONE);
            tv_action.setText(getString(R.string.not_connected));
            tv_action.setBackgroundResource(R.drawable.bg_connection_no);
            status = 2;
            tv_time.stop();
            tv_time.setVisibility(View.GONE);
        }
    }

    private void connectionVPNBySuccess() {
        if (status != 1) {
            pb_loading.stopAnim();
            pb_loading.setVisibility(View.GONE);
            tv_action.setText(getString(R.string.connected));
            tv_action.setBackgroundResource(R.drawable.bg_connection_success);
            status = 1;
            // The base is reset only when moving into the connected state, so each new connection
            // restarts the countdown from the full allowance.
            startTime = SystemClock.elapsedRealtime();
            tv_time.setBase(startTime);
            tv_time.start();
        }
    }

    private void connectionVPNByFaild() {
        if (status != 4) {
            pb_loading.stopAnim();
            pb_loading.setVisibility(View.GONE);
            tv_action.setText(getString(R.string.connection_failed));
            tv_action.setBackgroundResource(R.drawable.bg_connection_failed);
            status = 4;
            tv_time.stop();
            tv_time.setVisibility(View.GONE);
        }
    }

    private void connectedVPNByLoading() {
        if (status != 3) {
            tv_action.setText(getString(R.string.connecting));
            pb_loading.setVisibility(View.VISIBLE);
            // The gradient shows where the attempt came from: not connected and failed use
            // different colours, and other states keep the current ones.
            if (status == 2) {
                pb_loading.setStartColor(getResources().getColor(R.color.pb_start_1));
                pb_loading.setEndColor(getResources().getColor(R.color.pb_end_1));
            } else if (status == 4) {
                pb_loading.setStartColor(getResources().getColor(R.color.pb_start_3));
                pb_loading.setEndColor(getResources().getColor(R.color.pb_end_3));
            }
            pb_loading.startAnim();
            status = 3;
        }
    }


    /**
     * Uses the config file at the common path if it exists, otherwise the bundled common.ovpn
     * asset. Lines are joined with "\n" and passed with empty username and password; a read or
     * remote failure switches the UI to failed.
     */
    private void startVpn() {
        try {
            String line;
            InputStream conf;
            String vpnFilePath = Common.getVPNConfigFilePath();
            if (FileUtil.isFileExit(vpnFilePath)) {
                conf = new FileInputStream(new File(vpnFilePath));
            } else {
                conf = this.getAssets().open("common.ovpn");
            }
            InputStreamReader isr = new InputStreamReader(conf);
            BufferedReader br = new BufferedReader(isr);
            String config = "";
            while ((line = br.readLine()) != null) {
                config += line + "\n";
            }
            // Closing the reader also closes the wrapped stream.
            br.close();
            OpenVpnApi.startVpn(this, config, "", "");
        } catch (IOException | RemoteException e) {
            e.printStackTrace();
            connectionVPNByFaild();
        }
    }

    /**
     * 关闭VPN
     */
    private void stopVPN() {
        // The profile is marked disconnected first; if the service is not bound or has no
        // management interface, that is the only step taken.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null && mService.getManagement() != null) {
            mService.getManagement().stopVPN(false);
        }
    }

    private void sendMail() {
        // SENDTO with a mailto URI limits the chooser to mail apps; the body reuses the share
        // text.
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setType("message/rfc822");
        email.setData(Uri.parse("mailto:" + "feedback@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.feedback));
        email.putExtra(Intent.EXTRA_TEXT, SHARE_CONTENT);
        startActivity(Intent.createChooser(email, this.getString(R.string.feedback)));
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the task to the back instead of finishing, so the activity and its running
        // countdown survive. Repeated key events fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            background = true;
            LogUtil.d("APP-切换到前台-按返回键");
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
                LogUtil.e("MainActivity-onKeyDown-e>", e);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending runnable: ad retries, the home-back check and the market prompt.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // The float division truncates on the int cast, so 1999 ms elapsed counts as 1 second.
        int timeSeconds = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000F);
        // Shows remaining rather than elapsed seconds; with an allowance of 600 and 65 s elapsed,
        // 535 is formatted.
        chronometer.setText(Common.formatMiss(App.getInstance().VPNOverTime - timeSeconds));
        // Fires once timeSeconds reaches the allowance; with 600, the tick at 600 s stops the
        // timer and disconnects.
        if (timeSeconds > App.getInstance().VPNOverTime - 1) {
            chronometer.stop(); // 停止计时器
            disConnectionVPN();
        }
        // The chronometer starts hidden after a new connection; its first tick swaps it in for the
        // placeholder text.
        if (tv_time.getVisibility() == View.GONE) {
            tv_temp_time.setVisibility(View.GONE);
            tv_time.setVisibility(View.VISIBLE);
        }
    }


}
