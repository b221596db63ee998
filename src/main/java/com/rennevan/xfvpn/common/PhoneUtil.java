/*
 * Gathers device and app facts for the rest of the app: carrier type from the SIM, cached app
 * version strings, a device identifier, build details and the signing certificate's SHA1
 * fingerprint. getUUID tries three sources in order and returns the first usable one: telephony
 * IDs, then the Wi-Fi MAC, then a random UUID kept in a file by getRandomUUID. The only shared
 * state is the static versions array, filled by the first getAppVersion call. Most failures are
 * logged and answered with a default rather than thrown.
 */
package com.rennevan.xfvpn.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.rennevan.xfvpn.App;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * 获取手机信息的工具类
 */
public class PhoneUtil {
	/**
	 * Codes returned by getProviderType; UNKNOW is the answer when there is no service, no ID or
	 * no matching prefix.
	 */
	public final static int PROVIDER_TYPE_UNKNOW = 0;
	public final static int PROVIDER_TYPE_CMCC = 1;
	public final static int PROVIDER_TYPE_CU = 2;
	public final static int PROVIDER_TYPE_CT = 3;
	private static final String UUID_FILENAME = "INSTALLATION";
	/**
	 * Null until the first getAppVersion call, then shared by every later caller.
	 */
	private static String[] versions;

	public PhoneUtil() {
	}

	//获取当前使用的运营商
	public int getProviderType() {
        int rs = PROVIDER_TYPE_UNKNOW;

        // Stays null if the service lookup throws, and the method then returns UNKNOW.
        TelephonyManager telephonyManager = null;
        try {
            telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            LogUtil.e("PhoneUtil-getProviderType-e->", e);
        }

        if (telephonyManager != null) {
            // The subscriber ID is preferred; the SIM operator code stands in only when that ID is
            // null and the SIM reports ready.
            String str = telephonyManager.getSubscriberId();
            if (str == null && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
                str = telephonyManager.getSimOperator();
            }
            if (!TextUtils.isEmpty(str)) {
                // Each branch checks three leading-digit prefixes; an empty string or one matching
                // none leaves rs at PROVIDER_TYPE_UNKNOW.
                if (str.startsWith("46000") || str.startsWith("46002") || str.startsWith("46007")) {
                    rs = PROVIDER_TYPE_CMCC;
                } else if (str.startsWith("46001") || str.startsWith("46006") || str.startsWith("46009")) {
                    rs = PROVIDER_TYPE_CU;
                } else if (str.startsWith("46003") || str.startsWith("46005") || str.startsWith("46011")) {
                    rs = PROVIDER_TYPE_CT;
                }
            }
        }
        return rs;
    }
	//获取版本号 version code versionName
	public static String[] getAppVersion() {
        // Defaults of "0","0" are set first, so a failed package lookup still yields {"0","0"} and
        // is not retried, because versions is then non-null. Callers get the shared array itself,
        // so writing into it changes what later calls return.
        if (versions == null) {
            versions = new String[] {"0", "0"};
            try {
                PackageManager packageManager = App.getInstance().getPackageManager();
                PackageInfo pi = packageManager.getPackageInfo(App.getPagename(), 0);
                versions[0] = pi.versionName;        //这里获取的是VersionName
                versions[1] = "" + pi.versionCode;    //这里获取的是VersionCode

            } catch (Exception e) {
                LogUtil.e("PhoneUtil-getAppVersion-Exception-e>", e);
            }
        }
        return versions;
    }
	
    //取UUID
    public static String getUUID() {
        String uuidStr = null;
        try{
            // IMEI
            TelephonyManager tm = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null){
                // Concatenating with "" turns a null ID into the text "null", so hashCode always
                // has a string to work on.
                String tmDevice = "" + tm.getDeviceId();
                String tmSerial = "" + tm.getSimSerialNumber();
                String androidId = "" + Settings.Secure.getString(App.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The ANDROID_ID hash becomes the most significant bits; the device ID hash is
                // shifted into the upper half of the least significant bits and combined with the
                // SIM serial hash by OR.
                UUID deviceUuid = new UUID(androidId.hashCode(),
                        ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                uuidStr = deviceUuid.toString();
                //防止 格式不对
                if (!TextUtils.isEmpty(uuidStr)) {
                    // Removing the four dashes leaves 32 hex characters.
                    uuidStr = uuidStr.replace("-", "");
                    LogUtil.d("手机uuid->IMEI、SN序列号："+uuidStr);
                    return uuidStr;
                }
            }
        } catch (Exception e) {
            LogUtil.e("PhoneUtil-getUUID-e1->", e);
        }
        // Reached only when telephony is unavailable or threw; the MAC is returned as-is with its
        // colons, so IDs from this path differ in format from the telephony path.
        try{
            // Wif-fi
            WifiManager wm = (WifiManager) App.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wm != null){
                WifiInfo info = wm.getConnectionInfo();
                if(info != null){
                    uuidStr = info.getMacAddress();
                    // This fixed address is treated as no address, letting the file-based fallback
                    // run.
                    if("02:00:00:00:00:00".equals(uuidStr)){
                        uuidStr = null;
                    }
                    if(!TextUtils.isEmpty(uuidStr)){
                        LogUtil.d("手机uuid->Wifi Mac地址:"+uuidStr);
                        return uuidStr;
                    }
                }
            }
        } catch (Exception e){
            LogUtil.e("PhoneUtil-getUUID-e2->", e);
        }

        // Last resort, used when neither earlier source produced a value.
        uuidStr = getRandomUUID();
        return uuidStr;
    }
    //保存从唯一识别码文件中读取或生成的UUID
    public static String getRandomUUID(){
        // The result is whatever was assigned before any exception: "" if nothing was, or a
        // generated UUID that may not have been saved if saving throws.
        String uuid = "";
        String uuidFilePath = FileUtil.getDataRootDir(false) + File.separator + "system";
        FileUtil.createDir(uuidFilePath);
        File file = new File(uuidFilePath + UUID_FILENAME);
        try {
            //UUID文件不存在时生成并保存，否则读取已有的UUID
            if (!file.exists()) {
                uuid = UUID.randomUUID().toString();
                FileUtil.saveFile(file, uuid, false);
            } else {
                uuid = FileUtil.inputStreamTocontent(new FileInputStream(file));
            }
            LogUtil.d("手机uuid->随机uuid:"+uuid);
        } catch (Exception e) {
            LogUtil.e("PhoneUtil-getRandomUUID-Exception-e>", e);
        }
        return uuid;
    }
    // guid
    public static String getGuid() {
        // Unlike getRandomUUID, this produces a fresh 32-character value on every call and stores
        // nothing.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    //获取Android系统版本
    public static final String getOsInfo() {
        return Build.VERSION.RELEASE;
    }
    //获取手机型号
    public static final String getPhoneModelWithManufacturer() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    /**
     * Model only, without the manufacturer prefix that getPhoneModelWithManufacturer adds.
     */
    public static final String getPhoneMode() {
        return Build.MODEL;
    }
    //获取应用签名的SHA1
    public static String getSHA1(Context context){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is fingerprinted.
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // Masking with 0xFF stops a negative byte from expanding to eight hex digits, and
                // a one-digit result is padded with a leading zero, so 0x0A gives "0A".
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                // Each byte adds three characters, so the 20 SHA1 bytes give 60 and cutting the
                // trailing colon leaves 59.
                hexString.append(":");
            }
            String result = hexString.toString();
            return result.substring(0, result.length()-1);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("PhoneUtil-getSHA1-e1->", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e("PhoneUtil-getSHA1-e2->", e);
        }
        // Reached when the package or the SHA1 algorithm is not found, so callers must handle
        // null.
        return null;
    }
    //是否为Android4.4及以上
    public static boolean afterKITKAT(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    //是否为Android6.0及以上
    public static boolean afterM(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
