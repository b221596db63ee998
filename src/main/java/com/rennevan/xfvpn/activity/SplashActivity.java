/*
 * Runs the launch screen: it checks the network, tries candidate servers until one answers a ping,
 * looks up the device's public address, checks for an app update, loads remote configuration and
 * fetches a VPN profile, then opens MainActivity. Each step starts the next one from its callback,
 * in the order pingIpAddress, getIP, getVersion, getConfig, downLoadVPNConfigFile, next. A failure
 * either retries with the next server, skips ahead to next, or calls error to close the screen.
 * The server queue ips and the flags ipAddress, getVersionRunning and getConfigRunning carry state
 * between these callbacks and onDestroy.
 */
package com.rennevan.xfvpn.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.gyf.barlibrary.BarHide;
import com.gyf.barlibrary.ImmersionBar;
import com.rennevan.xfvpn.App;
import com.rennevan.xfvpn.R;
import com.rennevan.xfvpn.common.Common;
import com.rennevan.xfvpn.common.DownLoadFileTask;
import com.rennevan.xfvpn.common.FileUtil;
import com.rennevan.xfvpn.common.LogUtil;
import com.rennevan.xfvpn.common.NetUtil;
import com.rennevan.xfvpn.common.PhoneUtil;
import com.rennevan.xfvpn.common.ThreadPool;
import com.rennevan.xfvpn.data.APIData;
import com.rennevan.xfvpn.data.Config;
import com.rennevan.xfvpn.entity.ConfigResponse;
import com.rennevan.xfvpn.entity.Result;
import com.rennevan.xfvpn.entity.VersionInfo;
import com.rennevan.xfvpn.entity.VersionResponse;
import com.rennevan.xfvpn.okhttp.OkHttpUtils;
import com.rennevan.xfvpn.okhttp.callback.GsonGenericsCallback;
import com.rennevan.xfvpn.okhttp.utils.HttpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Candidate servers in try order, copied from Config.WEB_SITES. Each attempt removes the head,
     * so a retry from getVersion resumes with the next untried server rather than starting over.
     */
    private List<String> ips = new ArrayList<String>();
    /**
     * Created in init on the thread that calls it. It runs the delayed finish from error and the
     * delayed start from next, and exit clears it so neither fires after a back press.
     */
    private Handler handler;
    /**
     * Set in init only when the network is available; next measures the elapsed splash time from
     * it.
     */
    private long startime;

    private DownLoadFileTask downLoadFileTask;
    /**
     * Becomes true once the lookup response contains a "cip" key. After that, a reachable server
     * goes straight to getVersion instead of repeating the lookup.
     */
    private boolean ipAddress;
    /**
     * This flag and getConfigRunning are true only while their request is in flight, so onDestroy
     * cancels a request by its tag only when it is still live.
     */
    private boolean getVersionRunning;
    private boolean getConfigRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When PhoneUtil.afterKITKAT() is false, the window is made fullscreen by flag before
        // super.onCreate runs. Otherwise, hiding the status bar is left to initImmersionBar.
        if (!PhoneUtil.afterKITKAT()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initBefore() {
        boolean runEnd = false;
        // The App-wide flag lets only the first SplashActivity proceed. Any later instance created
        // while the flag is set finishes at once and returns true.
        if (!App.getInstance().launchActivityCreate) {
            App.getInstance().launchActivityCreate = true;
        } else {
            runEnd = true;
            finish();
        }
        return runEnd;
    }

    @Override
    public void initImmersionBar() {
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_splash;
    }

    @Override
    public void init() {
        handler = new Handler();
        // Without a network the chain never starts: a toast is shown and the screen closes after
        // one second.
        if (!NetUtil.isAvailable(this)) {
            error(getString(R.string.error_unnet));
        } else {
            startime = System.currentTimeMillis();
            ips.addAll(Config.WEB_SITES);

            // The server that last passed the version check is moved to the front so it is tried
            // first. For example, sites [A, B, C] with a saved B become [B, A, C]. A saved value
            // at index 0 or not in the list leaves the order unchanged.
            String last_web_site = App.getPref("web_site", "");
            if (!TextUtils.isEmpty(last_web_site)) {
                for (int i = 0; i < ips.size(); i++) {
                    if (ips.get(i).equals(last_web_site)) {
                        if (i != 0) {
                            LogUtil.d("ip换位");
                            ips.remove(i);
                            ips.add(0, last_web_site);
                        }
                        break;
                    }
                }
            }
            pingIpAddress();
        }
    }


    private void pingIpAddress() {
        // Shown again on every call, including each retry after a failed ping or a failed version
        // request.
        showDialogByProgressDialog("");
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // no servers left to try
                if (ips.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissByProgressDialog();
                            next();
                        }
                    });
                    return;
                }
                // The head is removed before pinging, so this server is never tried again in this
                // launch whether it answers or not.
                final String ip = ips.get(0);
                ips.remove(0);
                if (Common.pingIpAddress(ip)) {
                    Config.WEB_SITE = ip;
                    if (!ipAddress) {
                        getIP();
                    } else {
                        getVersion();
                    }
                } else {
                    // A failed ping submits a fresh pool task for the next server instead of
                    // looping here. Once the list is exhausted, MainActivity opens without a
                    // version check or config.
                    if (ips.size() > 0) {
                        pingIpAddress();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissByProgressDialog();
                                next();
                            }
                        });
                    }
                }
            }
        });
    }

    private void getIP() {
        // Fetches Config.URL_IP directly through the shared OkHttp client. A network failure skips
        // the rest of the chain and goes to next.
        Request request = new Request.Builder().url(Config.URL_IP).get().build();
        Call call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dismissByProgressDialog();
                next();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String content = response.body().string();
                    // The body may wrap one JSON object in other text. The slice runs from the
                    // first '{' to the first '}', so a body such as x({"cip":"v"}); yields
                    // {"cip":"v"}.
                    int index = content.indexOf('{');
                    int t_index = content.indexOf('}');
                    if (index != -1 && t_index != -1) {
                        try {
                            JSONObject jo = new JSONObject(content.substring(index, t_index + 1));
                            if (jo.has("cip")) {
                                // The flag is set as soon as the key exists, even if its value is
                                // empty. An empty value still falls through to next below.
                                ipAddress = true;
                                String ip = jo.getString("cip");
                                if (!TextUtils.isEmpty(ip)) {
                                    ipAddress = true;
                                    App.savePref("ipaddress", ip);
                                    LogUtil.d("ip地址：" + ip);
                                    getVersion();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // A non-success status, missing braces, a parse error or an empty "cip" all end
                // the chain here and open MainActivity.
                dismissByProgressDialog();
                next();
            }
        });
    }

    private void getVersion() {
        getVersionRunning = true;
        // The tag "getVersionInfo" is the one onDestroy cancels.
        APIData.getVersionInfo(new GsonGenericsCallback<Result<VersionResponse>>() {
            @Override
            public void onError(Call call, HttpException e, int id) {
                getVersionRunning = false;
                // A failed version request treats this server as unusable and tries the next one.
                // Because ipAddress may already be true, that server goes straight back to
                // getVersion.
                pingIpAddress();
            }

            @Override
            public void onResponse(Result<VersionResponse> data, int id) {
                getVersionRunning = false;
                try {
                    if (data.isSuccess()) {
                        VersionInfo versionInfo = data.getData().getAndoid().getUserIds();
                        App.savePref("android_url", data.getData().getAndroid_url());
                        App.savePref("ios_url", data.getData().getIos_url());
                        // Both versions are parsed as floats and compared numerically; for
                        // example, server "1.3" against installed "1.2" gives 1.3 > 1.2, so the
                        // dialog is shown. A null or unparsable version throws into the catch
                        // below and a new server is tried.
                        float newVersion = Float.parseFloat(versionInfo.getVersion());
                        float oldVersion = Float.parseFloat(PhoneUtil.getAppVersion()[0]);
                        if (newVersion > oldVersion) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                                    .setTitle(getString(R.string.update))
                                    .setMessage(versionInfo.getInfo())
                                    .setCancelable(false);
                            // When update is "1", the non-cancelable dialog has only the update
                            // button, so the user cannot continue to getConfig. Any other value,
                            // including null, adds a cancel button that continues the chain.
                            if (versionInfo.getUpdate() != null && versionInfo.getUpdate().equals("1")) {
                                builder.setPositiveButton(getString(R.string.now_update), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissByProgressDialog();
                                        dialog.dismiss();
                                        Common.goMarket(SplashActivity.this, getString(R.string.update));
                                    }
                                });
                            } else {
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getConfig();
                                    }
                                });
                                builder.setPositiveButton(getString(R.string.now_update), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismissByProgressDialog();
                                        dialog.dismiss();
                                        Common.goMarket(SplashActivity.this, getString(R.string.update));
                                    }
                                });
                            }
                            builder.show();
                            LogUtil.d("初始化服务-版本更新-成功");
                        } else {
                            LogUtil.d("初始化服务-版本更新-无需更新");
                            getConfig();
                        }
                        // Saved once the version response succeeds, whether or not an update is
                        // offered, so init puts this server first on the next launch.
                        App.savePref("web_site", Config.WEB_SITE);
                        return;
                    }
                } catch (Exception e) {
                }
                // Reached when the result is not a success or its data throws, for example a null
                // field. Both cases move on to the next server.
                pingIpAddress();
            }
        }, "getVersionInfo");
    }

    private void getConfig() {
        getConfigRunning = true;
        // The tag "getConfigRunning" is the one onDestroy cancels.
        APIData.getConfigInfo(new GsonGenericsCallback<Result<ConfigResponse>>() {
            @Override
            public void onError(Call call, HttpException e, int id) {
                getConfigRunning = false;
                dismissByProgressDialog();
                error(getString(R.string.error_do));
            }

            @Override
            public void onResponse(Result<ConfigResponse> data, int id) {
                getConfigRunning = false;
                dismissByProgressDialog();
                try {
                    // Every level of the nested config must be non-null; otherwise the failure is
                    // passed to HttpErrorUtil and the screen closes via error.
                    if (data.isSuccess() && data.getData() != null && data.getData().getAndoid() != null && data.getData().getAndoid().getUserIds() != null) {
                        App.getInstance().setConfigInfo(data.getData().getAndoid().getUserIds());
                        // download_flag holds the URL of the last completed download, which
                        // onFinished saves. If it equals the current getPasswd() value and the
                        // profile file exists, the download is skipped; a changed URL or a missing
                        // file triggers a new download.
                        if (App.getPref("download_flag", "").equals(App.getInstance().getConfigInfo().getPasswd()) && FileUtil.isFileExit(Common.getVPNConfigFilePath())) {
                            dismissByProgressDialog();
                            next();
                        } else {
                            downLoadVPNConfigFile();
                        }
                        return;
                    } else {
                        HttpErrorUtil.handlerSuccessByFailure(App.getInstance(), data, "getConfig");
                    }
                } catch (Exception e) {
                    HttpErrorUtil.handlerSuccessByException(App.getInstance(), e, "getConfig");
                }
                dismissByProgressDialog();
                error(getString(R.string.error_do));
            }
        }, "getConfigRunning");
    }

    private void downLoadVPNConfigFile() {
        downLoadFileTask = new DownLoadFileTask();
        // The config's getPasswd() value is used as the download URL, and the file is saved with
        // the name from Common and a ".ovpn" suffix.
        downLoadFileTask.setDownloadUrl(App.getInstance().getConfigInfo().getPasswd());
        downLoadFileTask.setFileName(Common.getVPNConfigFileName());
        downLoadFileTask.setFileSuffix(".ovpn");
        downLoadFileTask.setDownLoadListener(new DownLoadFileTask.DownLoadListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onUpdate(int progress) {

            }

            @Override
            public void onFinished() {
                // Recording the URL only after a finished download lets a later launch skip the
                // download for the same URL.
                App.savePref("download_flag", downLoadFileTask.getDownloadUrl());
                dismissByProgressDialog();
                next();
                LogUtil.d("下载完成：" + downLoadFileTask.getDownloadFilePath());
            }

            @Override
            public void onError(int code) {
                dismissByProgressDialog();
                error(getString(R.string.error_do));
            }

            @Override
            public void onCancel() {

            }
        });
        downLoadFileTask.start();
    }

    private void error(String msg) {
        // The toast is made non-cancelable and the activity finishes after 1000 ms, which is the
        // terminal path for network, config and download failures.
        showMessageByRoundToast(msg);
        setCancelRoundToast(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1 * 1000L);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, not auto-repeats from a held key; it exits the whole
        // app instead of just closing the splash.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exit() {
        // Clearing the handler stops a pending delayed start from next or finish from error before
        // App.exit runs.
        handler.removeCallbacksAndMessages(null);
        App.getInstance().exit();
    }

    private void next() {
        // Keeps the splash visible for at least 1500 ms after init. For example, d = 400 posts the
        // start with a 1100 ms delay, while d = 2000 starts MainActivity immediately.
        long d = System.currentTimeMillis() - startime;
        if (d < 1500) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    startActivityByAnim(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }, 1500 - d);
        } else {
            startActivityByAnim(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests are cancelled by the same tags they were sent with, so their callbacks do not
        // continue the chain on a destroyed activity.
        if (getVersionRunning) {
            OkHttpUtils.getInstance().cancelTag("getVersionInfo");
        }
        if (getConfigRunning) {
            OkHttpUtils.getInstance().cancelTag("getConfigRunning");
        }
        // A running profile download is cancelled as well; a finished or never-started task is
        // left alone.
        if (downLoadFileTask != null && downLoadFileTask.isRunning()) {
            downLoadFileTask.cancel();
        }
    }

}
