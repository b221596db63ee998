package com.rennevan.xfvpn.okhttp.utils;

import okhttp3.Response;

/**
 * A failed request: the cause (such as a timeout) and the HTTP response, where there was one.
 */
public class HttpException extends Exception {
    // HttpErrorUtil passes over codes 1, 2 and 5 silently; these failures are shown to the user.
    public static final int CODE_IO = 3;
    /**
     * The server answered with a non-2xx status; the response is set.
     */
    public static final int CODE_RESPONSE = 4;
    /**
     * Reading or parsing the body failed; the response is set and the exception holds the cause.
     */
    public static final int CODE_PARSE = 6;

    private final int code;
    private final Exception exception;
    private final Response response;

    public HttpException(int code, Exception exception, Response response) {
        // Passing the exception to super makes getCause() return the same value as getException().
        super(exception);
        this.code = code;
        this.exception = exception;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }

    public Response getResponse() {
        return response;
    }
}
