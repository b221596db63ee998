/*
 * Sorts the device's active network connection into one of the integer constants below.
 * getNetworkInfo fetches the active NetworkInfo from the ConnectivityManager, and getNetType maps
 * its transport type and mobile subtype to a constant. isAvailable and getNetTypeString build on
 * getNetType and query the system on every call, with no cached state.
 */
package com.rennevan.xfvpn.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtil {
	/** No network connection **/
	public static final int NETTYPE_NONE = 0;

	/** WiFi network connection **/
	public static final int NETTYPE_WIFI = 1;

	/** 2G **/
	public static final int NETTYPE_2G = 2;

	/** 3G and wireless network types 4G other **/
	public static final int NETTYPE_3G = 3;

	/** 4G Network **/
	public static final int NETTYPE_4G = 4;

	/** Mobile data network **/
	public static final int NETTYPE_MOBILE = 5;

	/** Unknown network types **/
	public static final int NETTYPE_UNKNOW = 6;

	/**
	 * Returns true for any result other than none, including the unknown type for connections that
	 * are neither Wi-Fi nor mobile.
	 */
	public static boolean isAvailable(Context context) {
		return getNetType(context) != NETTYPE_NONE;
	}

	/**
	 * Acquisition network information
	 */
	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager conManager = null;
		NetworkInfo networkInfo = null;
		// An exception from getSystemService is logged and leaves conManager null, so the method
		// returns null, which getNetType treats as no network.
		try {
			conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
			LogUtil.e("NetUtil-getNetworkInfo-Exception-e>", e);
		}
		if (conManager != null) {
			networkInfo = conManager.getActiveNetworkInfo();
		}
		return networkInfo;
	}

	/**
	 * Access to a network connection type
	 * 
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_CDMA
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_EDGE
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_GPRS
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_HSPA
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA
	 * @see android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
	 * @see ConnectivityManager.TYPE_MOBILE
	 * @see ConnectivityManager.TYPE_WIFI
	 */
	public static int getNetType(Context context) {
		int netType = NETTYPE_NONE;
		NetworkInfo networkInfo = getNetworkInfo(context);
		// A missing or unavailable active network returns NETTYPE_NONE before its type is read.
		if (networkInfo == null || !networkInfo.isAvailable()) {
			return netType;
		}
		int nType = networkInfo.getType();
		// WIFI
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NETTYPE_WIFI;
		}
		// MOBILE
		else if (nType == ConnectivityManager.TYPE_MOBILE) {
			// Mobile subtypes are grouped by generation; for example NETWORK_TYPE_HSPA maps to
			// NETTYPE_3G and NETWORK_TYPE_LTE to NETTYPE_4G.
			int nSubType = networkInfo.getSubtype();
			switch (nSubType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				netType = NETTYPE_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				netType = NETTYPE_3G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				netType = NETTYPE_4G;
				break;
			default:
				// For subtypes not listed above, the subtype name is compared case-insensitively,
				// so "wcdma" gives NETTYPE_3G and any other name gives the generic NETTYPE_MOBILE.
				String subName = networkInfo.getSubtypeName();
				if (subName.equalsIgnoreCase("TD-SCDMA") || subName.equalsIgnoreCase("WCDMA") || subName.equalsIgnoreCase("CDMA2000")) {
					netType = NETTYPE_3G;
				} else {
					netType = NETTYPE_MOBILE;
				}
				break;
			}
		} else {
			// Any transport other than Wi-Fi or mobile, such as Ethernet, lands here.
			netType = NETTYPE_UNKNOW;
		}
		return netType;
	}

	public static String getNetTypeString(Context context) {
		// This initial label is kept for NETTYPE_NONE, which has no case of its own, so "no
		// connection" and "unknown type" return the same string.
		String netTypeStr = "未知";
		int netType = getNetType(context);
		switch (netType) {
		case NETTYPE_WIFI:
			netTypeStr = "WIFI";
			break;
		case NETTYPE_2G:
			netTypeStr = "2G";
			break;
		case NETTYPE_3G:
			netTypeStr = "3G";
			break;
		case NETTYPE_4G:
			netTypeStr = "4G";
			break;
		case NETTYPE_MOBILE:
			netTypeStr = "移动网络";
			break;
		case NETTYPE_UNKNOW:
			netTypeStr = "未知";
			break;
		default:
			break;
		}
		return netTypeStr;
	}
}
