/*
 * get() or post() starts a RequestBuilder that gathers a tag, a url and ordered parameters.
 * build() turns these into an OkHttp Request wrapped in a RequestCall, and execute() enqueues it
 * on the one shared client. The shared Handler hands the parsed result or an HttpException to the
 * callback. cancelTag cancels calls on that client by tag, and a cancelled call delivers nothing.
 */
package com.rennevan.xfvpn.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.rennevan.xfvpn.okhttp.callback.GsonGenericsCallback;
import com.rennevan.xfvpn.okhttp.utils.HttpException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求：GET 参数拼接在网址的查询串中，POST 参数放在表单中；回调在主线程执行。
 */
public class OkHttpUtils {
    /**
     * Seconds, applied to connect, read and write alike.
     */
    public static final long TIMEOUT = 10;
    private static OkHttpUtils mInstance;
    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Lazily builds the single instance and its client. It is synchronized so that concurrent
     * first calls share one instance, which getInstance also returns.
     */
    public static synchronized OkHttpUtils init() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    public static OkHttpUtils getInstance() {
        return init();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Compares tags by equals against both the queued and the running calls of the shared client.
     * A reply that was already under way is held back by the isCanceled checks at delivery.
     */
    public void cancelTag(Object tag) {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    public static class RequestBuilder {
        private final boolean post;
        /**
         * Keeps insertion order in the query or form. Adding a key again replaces its value in
         * place rather than sending it twice.
         */
        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private Object tag;
        private String url;

        RequestBuilder(boolean post) {
            this.post = post;
        }

        public RequestBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestCall build() {
            // The tag goes on the Request so that cancelTag can find the call later.
            Request.Builder builder = new Request.Builder().tag(tag);
            if (post) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue());
                }
                builder.url(url).post(form.build());
            } else {
                // A malformed url throws IllegalArgumentException here for GET, and in
                // Request.Builder.url for POST, so build fails before any call is made.
                HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
                builder.url(urlBuilder.build()).get();
            }
            return new RequestCall(builder.build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final GsonGenericsCallback<T> callback) {
            // Both callbacks always receive this fixed id of 0.
            final int id = 0;
            getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection failures, timeouts and cancellation all arrive here as CODE_IO.
                    sendFailure(call, new HttpException(HttpException.CODE_IO, e, null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // A non-2xx status is reported as CODE_RESPONSE without reading the body.
                        if (!response.isSuccessful()) {
                            sendFailure(call, new HttpException(HttpException.CODE_RESPONSE, null, response));
                            return;
                        }
                        // Runs on an OkHttp worker thread. Any exception raised here, including an
                        // IOException while reading the body, is reported as CODE_PARSE, not
                        // CODE_IO.
                        final T data = callback.parseNetworkResponse(response.body().string());
                        getInstance().mDelivery.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the main thread, so a cancelTag that lands after the
                                // reply arrived but before delivery still suppresses onResponse.
                                if (!call.isCanceled()) {
                                    callback.onResponse(data, id);
                                }
                            }
                        });
                    } catch (Exception e) {
                        sendFailure(call, new HttpException(HttpException.CODE_PARSE, e, response));
                    } finally {
                        // Closes the response on every path. A CODE_RESPONSE error therefore
                        // carries a closed response: its status and headers stay readable, but its
                        // body does not.
                        response.close();
                    }
                }

                private void sendFailure(final Call call, final HttpException e) {
                    getInstance().mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!call.isCanceled()) {
                                callback.onError(call, e, id);
                            }
                        }
                    });
                }
            });
        }
    }
}
