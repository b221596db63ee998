package com.rennevan.xfvpn.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main looper.
 */
public class WeakHandler extends Handler {

    public WeakHandler() {
        // Tied to the main looper, so it can be created on any thread.
        super(Looper.getMainLooper());
    }
}
