/*
 * Serializable holder for two values, both kept as strings with setters. A caller that reads the
 * time as a number must parse it, and either value may be null.
 */
package com.rennevan.xfvpn.entity;

import java.io.Serializable;

public class ConfigInfo implements Serializable {
    // VPN配置文件下载地址
    private String passwd;
    // 可连接时长(秒)
    private String time;

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
