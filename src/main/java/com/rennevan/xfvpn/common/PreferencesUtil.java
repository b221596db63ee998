/*
 * Returns the SharedPreferences file of the given name in private mode; each call with the same
 * name reads the same stored values.
 */
package com.rennevan.xfvpn.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {

    public static SharedPreferences getInstance(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
