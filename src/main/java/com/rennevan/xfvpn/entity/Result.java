/*
 * Generic wrapper for a backend reply with its payload typed by T. Success means ret equals
 * Config.STATUS_SUCCESS, compared as strings.
 */
package com.rennevan.xfvpn.entity;

import com.rennevan.xfvpn.data.Config;

import java.io.Serializable;

/**
 * 后台返回结构 {"ret":200,"data":{...},"msg":""}
 */
public class Result<T> implements Serializable {
    private String ret;
    private T data;

    public boolean isSuccess() {
        return Config.STATUS_SUCCESS.equals(ret);
    }

    public T getData() {
        return data;
    }
}
