/*
 * Serializable holder for one ConfigInfo in the field userIds, nested inside ConfigResponse.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class ConfigAndroidInfo implements Serializable {
    private ConfigInfo userIds;

    public ConfigInfo getUserIds() {
        return userIds;
    }

    public void setUserIds(ConfigInfo userIds) {
        this.userIds = userIds;
    }
}
