/*
 * Finds a channel tag stored in the installed APK as the name of a META-INF entry and returns the
 * text after the prefix. initConfig runs this lookup on the application's own package with the
 * prefix "channel-".
 */
package com.rennevan.xfvpn.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.rennevan.xfvpn.App;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {
    public static void initConfig() {
        String channel = getChannelFromApk(App.getInstance(), "channel-");
        if (TextUtils.isEmpty(channel)) {
        }
    }

    private static String getChannelFromApk(Context context, String channelPrefix) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String key = "META-INF/" + channelPrefix;
        String ret = "";
        ZipFile zipFile = null;
        try {
            // The APK at sourceDir is read as a zip archive, and only the first entry whose name
            // starts with the key is taken.
            zipFile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e1) {
            LogUtil.e("ChannelUtil-getChannelFromApk-e1>", e1);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e2) {
                    LogUtil.e("ChannelUtil-getChannelFromApk-e2>", e2);
                }
            }
        }
        // With no match, ret stays empty and split yields one element, giving "". For example,
        // "META-INF/channel-abc" splits into "META-INF/" and "abc", so the text after the key is
        // "abc". An entry named exactly "META-INF/channel-" splits into one element and also
        // yields "".
        String[] split = ret.split(channelPrefix);
        String channel = "";
        if (split != null && split.length >= 2) {
            channel = ret.substring(key.length());
        }
        return channel;
    }
}
