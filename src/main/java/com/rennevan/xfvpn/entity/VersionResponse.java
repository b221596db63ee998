/*
 * Read-only holder for an Android version record and the Android and iOS links. With no setters,
 * its values arrive only by deserialisation or reflection.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class VersionResponse implements Serializable {
    private VersionAndroidInfo andoid;
    private String android_url;
    private String ios_url;

    public VersionAndroidInfo getAndoid() {
        return andoid;
    }

    public String getAndroid_url() {
        return android_url;
    }

    public String getIos_url() {
        return ios_url;
    }
}
