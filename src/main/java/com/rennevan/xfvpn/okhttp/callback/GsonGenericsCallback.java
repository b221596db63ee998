package com.rennevan.xfvpn.okhttp.callback;

import com.google.gson.Gson;
import com.rennevan.xfvpn.okhttp.utils.HttpException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;

/**
 * Parses the response body with Gson into T, the subclass's type argument; both methods run on the
 * main thread.
 */
public abstract class GsonGenericsCallback<T> {

    public T parseNetworkResponse(String body) throws Exception {
        // T is read from the direct superclass, so the callback must directly extend this class
        // with a concrete type argument, such as an anonymous subclass; otherwise this cast
        // throws.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        T data = new Gson().fromJson(body, type);
        // Gson returns null for an empty body.
        if (data == null) {
            throw new Exception("empty body");
        }
        return data;
    }

    public abstract void onError(Call call, HttpException e, int id);

    public abstract void onResponse(T response, int id);
}
