package com.rennevan.xfvpn.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 公共方法
 */
public class Common {
    /**
     * Timeout in milliseconds of the reachability check.
     */
    public static final int PING_TIMEOUT = 3 * 1000;
    /**
     * Name without the suffix; getVPNConfigFilePath adds ".ovpn" to it.
     */
    private static final String VPN_CONFIG_FILE_NAME = "vpnconfig";

    /**
     * Starts as not connected and changes only in getVPNStatus, under the class lock.
     */
    private static int vpnStatus = 2;//1-已连接 2-未连接 3-连接中 4-连接失败

    /**
     * Maps a state of the VPN library to 1 connected, 2 not connected, 3 connecting, 4 failed and
     * keeps it; a null level returns the kept status.
     */
    public static synchronized int getVPNStatus(VpnStatus.ConnectionStatus level) {
        if (level != null) {
            switch (level) {
                case LEVEL_CONNECTED:
                    vpnStatus = 1;
                    break;
                case LEVEL_NOTCONNECTED:
                case LEVEL_VPNPAUSED:
                    vpnStatus = 2;
                    break;
                case LEVEL_START:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_WAITING_FOR_USER_INPUT:
                    vpnStatus = 3;
                    break;
                // Every other level, such as LEVEL_AUTH_FAILED, counts as failed.
                default:
                    vpnStatus = 4;
                    break;
            }
        }
        return vpnStatus;
    }

    /**
     * Whether the server at the address ("host" or "host:port", port 443 by default, as the
     * requests use HTTPS) accepts a connection.
     */
    public static boolean pingIpAddress(String address) {
        String host = address;
        int port = 443;
        // The port is whatever follows the last colon, e.g. "vpn.example.net:8443" gives port
        // 8443; a non-numeric port throws NumberFormatException, which is not caught here.
        int index = address.lastIndexOf(':');
        if (index != -1) {
            host = address.substring(0, index);
            port = Integer.parseInt(address.substring(index + 1));
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), PING_TIMEOUT);
            return true;
        } catch (IOException e) {
            LogUtil.d("ping失败：" + address);
            return false;
        } finally {
            // Closed on both outcomes; an error on close is ignored because the result is already
            // decided.
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 打开应用市场
     */
    public static void goMarket(Context context, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        Intent chooser = Intent.createChooser(intent, title);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            LogUtil.e("Common-goMarket-e>", e);
        }
    }

    public static String getVPNConfigFileName() {
        return VPN_CONFIG_FILE_NAME;
    }

    /**
     * The file that DownLoadFileTask writes for getVPNConfigFileName() with the ".ovpn" suffix.
     */
    public static String getVPNConfigFilePath() {
        return DownLoadFileTask.getDefaultRootDir() + getVPNConfigFileName() + ".ovpn";
    }

    /**
     * Reusing the caller's toast replaces its text instead of queueing another; the caller keeps
     * the returned one.
     */
    public static Toast showMessage(Context context, Toast toast, String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
        return toast;
    }

    /**
     * Remaining seconds as HH:mm:ss.
     */
    public static String formatMiss(int seconds) {
        // For example, 3725 gives "01:02:05"; hours are not capped, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    public static HttpURLConnection setHttpURLConnection(HttpURLConnection connection, int timeout) {
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    /**
     * Whole percent of done in total; 0 when the total is unknown.
     */
    public static int getPercent(long done, long total) {
        if (total <= 0) {
            return 0;
        }
        // Multiplied in long, then truncated, e.g. 511 of 2048 gives 24.
        return (int) (done * 100 / total);
    }
}
