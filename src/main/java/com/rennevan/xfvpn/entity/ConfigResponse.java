/*
 * Payload type of getConfigInfo's Result; its single andoid field holds the ConfigAndroidInfo,
 * null until set.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class ConfigResponse implements Serializable {
    private ConfigAndroidInfo andoid;

    public ConfigAndroidInfo getAndoid() {
        return andoid;
    }

    public void setAndoid(ConfigAndroidInfo andoid) {
        this.andoid = andoid;
    }
}
