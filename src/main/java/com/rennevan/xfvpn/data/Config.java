/*
 * Holds app-wide constants: storage paths, preference keys, default download links, and the server
 * host and request paths. WEB_SITE and WEB_SITES are mutable statics rather than constants, so a
 * host stored in WEB_SITE is seen by every request that reads it, such as those in APIData. The
 * URL fields are also non-final and can be reassigned at runtime.
 */
package com.rennevan.xfvpn.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * APP 静态变量配置
 */
public class Config {
    // 是否从本地读取配置
    public static final boolean USERLOCALCONFIG = false;
    //********************文件路径***********************
    public final static String FILE_ROOT_DIR = "supervpn-xf" + File.separator;
    /**
     * Both directory paths end in File.separator, so a file name can be appended directly.
     */
    public final static String FILE_DOWNLOAD_DIR = FILE_ROOT_DIR + "download" + File.separator;
    public final static String SUFFIX_DATA = ".data";
    public final static String SUFFIX_TEMP = ".temp";

    //********************后台数据变量名***********************
    //返回状态(字符串)
    public static final String STATUS_SUCCESS        = "200";
    // 站点地址
    public static final String KEY_WEB_SITE               = "web_site";
    /**
     * Preference keys; KEY_PHONE_UUID, for example, is the key APIData reads through App.getPref
     * to fill deviceId.
     */
    public static final String KEY_ANDROID_DOWNLOAD_URL = "android_url";
    public static final String KEY_IOS_DOWNLOAD_URL          = "ios_url";
    public static final String KEY_IP                                 = "ipaddress";
    public static final String KEY_CONFIG_TIME                  = "config_time";
    public static final String KEY_CONFIG_PWD                   = "config_pwd";
    public static final String KEY_FIRST_OPEN                   = "first_open";
    public static final String KEY_DOWNLOAD_FLAG              = "download_flag";
    public static final String KEY_PHONE_UUID                   = "phone_uuid";
    public static final String KEY_SYSTEMCACHE_NAME               = "systemcache_name";

    //********************请求网址***********************
    public static final String DEF_ANDROID_DOWNLOAD_URL = "http://203.0.113.10/app/supervpn.apk";
    public static final String DEF_IOS_DOWNLOAD_URL          = "https://itunes.apple.com/us/app/id0000000000";
    // 默认值，在获取到后台配置之后可以修改
    public static String WEB_SITE                = "";
    // 依次尝试的服务器地址 (host 或 host:port)
    public static List<String> WEB_SITES = new ArrayList<String>(Arrays.asList(
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4"));
    // 查询本机公网IP
    public static String URL_IP                    = "http://pv.sohu.com/cityjson?ie=utf-8";
    public static String URL_UPDATEVERSION        = "/phalapi/Public/super/?service=user.getAppUpdateInfo";
    public static String URL_CONFIG                = "/phalapi/Public/super/?service=user.getRules";
}
