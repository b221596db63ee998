/*
 * Static checks that decide whether an HTTP call's outcome should be processed further. They
 * return false when processing should stop, and they show error toasts when the context is a
 * BaseActivity.
 */
package com.rennevan.xfvpn.activity;

import android.content.Context;

import com.rennevan.xfvpn.R;
import com.rennevan.xfvpn.entity.Result;
import com.rennevan.xfvpn.okhttp.utils.HttpException;

import java.net.SocketTimeoutException;

public class HttpErrorUtil {

	/**
	 * Only null-checks: returns true whenever both the result and the context are present,
	 * whatever the result contains.
	 */
	public static boolean handlerSuccessByFailure(Context context, Result<?> rs, String tag) {
		if (rs == null || context == null) {
			return false;
		}
		return true;
	}

	public static boolean handlerSuccessByException(Context context, Exception e, String tag) {
		if (context == null) {
			return false;
		}
		return true;
	}

	public static boolean handlerFailure(Context context, HttpException e, String tag) {
		if(context == null) {
			return false;
		}
		/********单独处理需要单独处理的业务逻辑问题********/
		if (e != null){
			// Codes 1, 2 and 5 return false without showing any message.
			if(e.getCode() == 1 || e.getCode() == 2 || e.getCode() == 5) {
				return false;
			}
			// A timeout shows the timeout string and returns false.
			if (e.getException() !=null && e.getException() instanceof SocketTimeoutException){//timeout
				if (context instanceof BaseActivity) {
					((BaseActivity) context).showMessageByRoundToast(context.getString(R.string.error_timeout));
				}
				return false;
			}
		}

		if (context instanceof BaseActivity) {
			// A non-successful response shows the failure template filled with its status code,
			// for example "404"; any other case, including a null e, shows the generic error. The
			// method returns true even when the context is not a BaseActivity.
			if (e != null && e.getResponse() != null && !e.getResponse().isSuccessful()) {
				((BaseActivity) context).showMessageByRoundToast(String.format(context.getString(R.string.error_failed), "" + e.getResponse().code()));
			} else {
				((BaseActivity) context).showMessageByRoundToast(context.getString(R.string.error_do));
			}

		}
		return true;
	}

}
