/*
 * Application subclass that sets up process-wide services at start and then acts as a shared hub
 * for the app. onCreate stores the singleton and package name and sets up logging, the VPN status
 * cache and listener, ads, preferences and the HTTP client. It then registers itself for activity
 * lifecycle callbacks, so created activities are pushed onto ActivityStack and destroyed ones are
 * removed. The static preference helpers use the store opened in onCreate, so they cannot be
 * called before it runs. VPN state changes arrive in updateState and are re-posted on the default
 * EventBus as VPNEvent objects.
 */
package com.rennevan.xfvpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import butterknife.ButterKnife;

import com.google.android.gms.ads.MobileAds;
import com.orhanobut.logger.Logger;
import com.rennevan.xfvpn.common.ActivityStack;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.common.LogUtil;
import com.rennevan.xfvpn.common.PhoneUtil;
import com.rennevan.xfvpn.common.PreferencesUtil;
import com.rennevan.xfvpn.common.QuickTimer;
import com.rennevan.xfvpn.common.ThreadPool;
import com.rennevan.xfvpn.entity.ConfigInfo;
import com.rennevan.xfvpn.entity.VPNEvent;
import com.rennevan.xfvpn.okhttp.OkHttpUtils;

import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.VpnStatus;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class App extends Application implements VpnStatus.StateListener, Application.ActivityLifecycleCallbacks {

    private static App instance; //全局application对象
    private static String pagename; //包名
    private static SharedPreferences mPreferences;//系统缓存
    /**
     * Built lazily from preferences in getConfigInfo, or replaced as a whole by setConfigInfo.
     */
    private ConfigInfo configInfo;
    public boolean launchActivityCreate;
    /**
     * Defaults to 60 * 30 = 1800; setConfigInfo replaces it with the parsed config time.
     */
    public int VPNOverTime = 60 * 30;

    public ConfigInfo getConfigInfo() {
        // The first call reads the saved password and time; later calls return the cached object,
        // so preferences saved afterward are not seen unless setConfigInfo replaces it.
        if (configInfo == null) {
            configInfo = new ConfigInfo();
            configInfo.setPasswd(getPref("config_pwd", ""));
            configInfo.setTime(getPref("config_time", ""));
        }
        return configInfo;
    }

    public void setConfigInfo(ConfigInfo configInfo) {
        this.configInfo = configInfo;
        // A null or non-numeric time such as "" or "30m" throws and is ignored, which leaves
        // VPNOverTime at its previous value; a null configInfo also throws inside the try and is
        // ignored the same way.
        try {
            VPNOverTime = Integer.parseInt(configInfo.getTime());
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing the secondary dex files here makes their classes available before onCreate
        // and everything it starts.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance returns this object for anything started below.
        instance = this;
        pagename = getPackageName();//获取包名
        Timber.plant(new Timber.DebugTree());

        Logger.init("XFMain");
        PRNGFixes.apply();
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
        // Registers this object so that each VPN state change is delivered to updateState.
        VpnStatus.addStateListener(this);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        ButterKnife.setDebug(false);

        // This must come before any getPref or savePref call, including the background task below.
        mPreferences = PreferencesUtil.getInstance(this, "systemcache_name"); //初始化系统缓存
        // Generates and saves a device UUID off the main thread, only when no non-empty value is
        // stored yet.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (getPref("phone_uuid", "").equals("")) {
                    savePref("phone_uuid", PhoneUtil.getUUID());
                }
            }
        });

        OkHttpUtils.init();

        // From here on, onActivityCreated and onActivityDestroyed keep ActivityStack in step with
        // the live activities.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * 从系统缓存读取值
     */

    public static String getPref(String key, String defValue) {
        // Throws NullPointerException if called before onCreate has opened mPreferences.
        return mPreferences.getString(key, defValue);
    }

    public static void savePref(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted by the time the method returns.
        editor.commit();
    }

    /**
     * 删除系统preference中的值
     */
    public static void removePref(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 得到全局application对象
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * 得到包名
     */
    public static String getPagename() {
        return pagename;
    }

    public void exit() {
        // The process ends about 200 ms after the call, from QuickTimer's callback, after the exit
        // is logged.
        new QuickTimer().start(new QuickTimer.OnTimeListener() {
            @Override
            public void onTimer() {
                LogUtil.i("App-退出");
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 200);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        // A null level is ignored entirely; for the levels matched below, the branches only log
        // the level name.
        if (level != null) {
            if (level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL) {
                LogUtil.d("VpnStatus.ConnectionStatus.UNKNOWN_LEVEL");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_CONNECTED");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_NONETWORK) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_NONETWORK");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_START) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_START");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED");

            } else if (level == VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT) {
                LogUtil.d("VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT");

            }
            // Posts for every non-null level, including levels not matched above; subscribers
            // receive whatever Common.getVPNStatus maps the level to.
            EventBus.getDefault().post(new VPNEvent(Common.getVPNStatus(level)));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Pairs with removeActivity in onActivityDestroyed.
        ActivityStack.addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityStack.removeActivity(activity);
    }
}
