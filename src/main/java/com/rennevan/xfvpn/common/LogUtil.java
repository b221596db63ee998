package com.rennevan.xfvpn.common;

import com.orhanobut.logger.Logger;

/**
 * 日志工具, through the Logger that App initialises; the message is passed as an argument, since
 * Logger reads its message as a format.
 */
public class LogUtil {

    public static void d(String msg) {
        Logger.d("%s", msg);
    }

    public static void i(String msg) {
        Logger.i("%s", msg);
    }

    /**
     * Logger.e takes the throwable before the format.
     */
    public static void e(String msg, Throwable throwable) {
        Logger.e(throwable, "%s", msg);
    }
}
