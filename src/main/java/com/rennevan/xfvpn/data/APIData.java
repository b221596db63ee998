/*
 * Builds the app's three remote requests with OkHttpUtils, tags each with the caller's tag and
 * hands the result to the given Gson callback. The public-IP lookup uses a fixed URL. The version
 * and config requests send the platform and the stored device UUID to the host held in
 * Config.WEB_SITE, so that field must be set before they are called.
 */
package com.rennevan.xfvpn.data;

import com.rennevan.xfvpn.App;
import com.rennevan.xfvpn.entity.ConfigResponse;
import com.rennevan.xfvpn.entity.Result;
import com.rennevan.xfvpn.entity.ResultIPInfo;
import com.rennevan.xfvpn.entity.VersionResponse;
import com.rennevan.xfvpn.okhttp.OkHttpUtils;
import com.rennevan.xfvpn.okhttp.callback.GsonGenericsCallback;

public class APIData {
    /**
     * 获取IP地址
     */
    public static void getIPInfo(GsonGenericsCallback<ResultIPInfo> c, String tag){
        OkHttpUtils
                .get()
                .tag(tag)
                .url("http://ip.taobao.com/service/getIpInfo.php?ip=myip")
                .build()
                .execute(c);
    }

    /**
     * 获取最新版本信息
     * https://host/phalapi/Public/super/?service=user.getAppUpdateInfo&platform=android&deviceId=xxxxxxx
     *
     */
    public static void getVersionInfo(GsonGenericsCallback<Result<VersionResponse>> c, String tag){
        OkHttpUtils
                .get()
                .tag(tag)
                .addParams("platform", "android")
                .addParams("deviceId", App.getPref(Config.KEY_PHONE_UUID, ""))
                .url("https://" + Config.WEB_SITE + Config.URL_UPDATEVERSION)
                .build()
                .execute(c);
    }

    /**
     * 获取配置信息
     * https://host/phalapi/Public/super/?service=user.getRules&platform=android&deviceId=xxxxxxx
     *
     */
    public static void getConfigInfo(GsonGenericsCallback<Result<ConfigResponse>> c, String tag){
        OkHttpUtils
                .post()
                .tag(tag)
                .addParams("platform", "android")
                .addParams("deviceId", App.getPref(Config.KEY_PHONE_UUID, ""))
                .url("https://" + Config.WEB_SITE + Config.URL_CONFIG)
                .build()
                .execute(c);
    }
}
