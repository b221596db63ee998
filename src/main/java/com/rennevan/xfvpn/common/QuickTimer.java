package com.rennevan.xfvpn.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener once on the main thread after the delay.
 */
public class QuickTimer {

    public void start(final OnTimeListener listener, long delayMs) {
        // Each call posts its own runnable with no handle to cancel it; the listener is held until
        // it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onTimer();
            }
        }, delayMs);
    }

    public interface OnTimeListener {
        void onTimer();
    }
}
