/*
 * Immutable carrier of one status code fixed at construction, using the same codes as
 * Common.getVPNStatus.
 */
package com.rennevan.xfvpn.entity;

/**
 * VPN状态变化事件：1-已连接 2-未连接 3-连接中 4-连接失败
 */
public class VPNEvent {
    private int status;

    public VPNEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
