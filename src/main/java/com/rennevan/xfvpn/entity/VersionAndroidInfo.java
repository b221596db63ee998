/*
 * Serializable holder for one VersionInfo in the field userIds, with a plain getter and setter.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class VersionAndroidInfo implements Serializable {
    private VersionInfo userIds;

    public VersionInfo getUserIds() {
        return userIds;
    }

    public void setUserIds(VersionInfo userIds) {
        this.userIds = userIds;
    }
}
