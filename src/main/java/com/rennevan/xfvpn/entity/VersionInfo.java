/*
 * Read-only serializable version record with no setters or constructor arguments. Its three
 * strings are filled only by deserialisation or reflection.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class VersionInfo implements Serializable {
    private String version;
    private String info;
    // "1" 强制更新
    private String update;

    public String getVersion() {
        return version;
    }

    public String getInfo() {
        return info;
    }

    public String getUpdate() {
        return update;
    }
}
